/*
 * Shows the user's fuel price per litre with the direction and size of its latest change, and lets
 * them delete the current price or record a new one. FuelPriceCard keeps price points and fuel
 * purchases in Compose state, filled by reload, which runs once per userId and again after every
 * save or delete. FuelPriceTrend turns the points into the current price, direction and delta that
 * DirectionBadge and the monthly line render. precioDelLitro cleans each keystroke of the price
 * field, and a save is stored against the effective date from FuelPriceSchedule. A single saving
 * flag disables both the delete and save buttons while either request runs.
 */
package com.zenlara.app.ui.fuel

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.local.DatabaseProvider
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.data.repository.ExpenseRepository
import com.zenlara.app.data.repository.FuelPriceRepository
import com.zenlara.app.format.DateText
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.fuel.FuelConsumption
import com.zenlara.app.fuel.FuelPriceDirection
import com.zenlara.app.fuel.FuelPricePoint
import com.zenlara.app.fuel.FuelPriceSchedule
import com.zenlara.app.fuel.FuelPriceTrend
import com.zenlara.app.fuel.FuelPurchase
import com.zenlara.app.fuel.FuelPurchases
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.components.ToastOnError
import com.zenlara.app.ui.theme.MoneyLogPrimaryDeep
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.util.Locale
import kotlin.math.abs

/**
 * Log tag shared by every failure logged in this file.
 */
private const val TAG = "MoneyLog"

/**
 * Used for a rising price in DirectionBadge, while GreenColor marks a falling one.
 */
private val RoseColor = Color(0xFFC62828)

private val GreenColor = Color(0xFF2E7D32)

@Composable
fun FuelPriceCard(userId: String, modifier: Modifier = Modifier) {
    // remember keeps one repository instance across recompositions of this card instead of
    // building a new one each time.
    val repository = remember { FuelPriceRepository() }

    val scope = rememberCoroutineScope()

    val locale = LocalStrings.current.locale

    var points by remember { mutableStateOf<List<FuelPricePoint>>(emptyList()) }
    var purchases by remember { mutableStateOf<List<FuelPurchase>>(emptyList()) }
    var priceText by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }

    // Stays false until the first load ends, successfully or not, so the card shows a dash instead
    // of the empty-state hint while data is in flight.
    var loaded by remember { mutableStateOf(false) }
    // Holds the user-facing message of the last failed save or delete; a failed initial load only
    // logs and leaves it unchanged.
    var error by remember { mutableStateOf<String?>(null) }
    ToastOnError(error)

    val ctx = LocalContext.current

    // Loads prices, categories and expenses in parallel and keeps only the purchases in fuel categories.
    suspend fun reload() {
        // coroutineScope waits for all three async calls and, if any throws, cancels the others
        // and rethrows to the caller, which decides whether to log or show the error.
        coroutineScope {
            val pointsJob = async { repository.points(userId) }
            val categoriesJob = async { CategoryRepository().getAll(userId) }
            val expensesJob = async { ExpenseRepository(DatabaseProvider.get(ctx)).getAll() }

            // Points are published before the category and expense results are awaited, so a later
            // failure there still leaves the new points on screen.
            points = pointsJob.await()

            // mapNotNull drops categories without an id, and duplicate ids collapse in the set.
            val fuelCategoryIds = categoriesJob.await()
                .filter { it.isFuel }
                .mapNotNull { it.id }
                .toSet()

            purchases = FuelPurchases.from(expensesJob.await(), fuelCategoryIds)
        }
    }

    // A failed load is only logged; cancellation passes through the first catch instead.
    suspend fun reloadOrLog() {
        try {
            reload()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo leer el precio del combustible", LogSafe.of(e))
        }
    }

    // Keyed on userId, so switching users cancels a running load and starts a new one.
    LaunchedEffect(userId) {
        try {
            reloadOrLog()
        } finally {

            // In finally so a failed load still ends the dash placeholder.
            loaded = true
        }
    }

    // Recomputed on every recomposition from the current points; a null result selects the hint
    // text below.
    val trend = FuelPriceTrend.of(points)

    MoneyLogFormCard(modifier = modifier) {

        Text("Precio del combustible", fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))

        when {

            !loaded -> Text("—", style = MaterialTheme.typography.bodySmall)

            trend == null -> Text(
                "Anota el precio del litro cuando tanquees y la app te dice si subió o bajó " +
                    "en el próximo cambio.",
                style = MaterialTheme.typography.bodySmall,
            )
            else -> {

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Locale.US keeps the decimal point a dot with exactly three decimals whatever
                    // the device locale, so 1.5 shows as "$1.500 / litro".
                    Text(
                        "\$${String.format(Locale.US, "%.3f", trend.current.pricePerLiter)} / litro",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    DirectionBadge(trend)
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Vigente desde el ${DateText.of(trend.current.effectiveOn, locale)}",
                        style = MaterialTheme.typography.bodySmall,
                    )

                    // Deletes the price recorded for the current effective date, then reloads so
                    // the trend is rebuilt from the remaining points.
                    TextButton(
                        onClick = {
                            scope.launch {
                                saving = true
                                try {
                                    repository.deleteByDate(userId, trend.current.effectiveOn)
                                    reload()
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    Log.e(TAG, "No se pudo borrar el precio del combustible", LogSafe.of(e))
                                    error = "No se pudo borrar el precio."
                                } finally {
                                    saving = false
                                }
                            }
                        },
                        enabled = !saving,
                    ) { Text("Borrar") }
                }

                // Null when the trend has no delta, in which case no consumption line appears.
                val litres = trend.delta?.let { delta ->
                    FuelConsumption.monthlyImpact(purchases, delta, LocalDate.now())
                }

                // Amounts under one cent in either direction are hidden. Example: 0.004 is
                // skipped, 2.5 shows "más", and -2.5 is negated so the text reads the positive
                // amount with "menos".
                if (litres != null && abs(litres) >= 0.01) {
                    val line = if (litres > 0) {
                        "Para tu consumo, son unos ${MoneyFormat.signed(litres)} más al mes."
                    } else {
                        "Para tu consumo, son unos ${MoneyFormat.signed(-litres)} menos al mes."
                    }
                    Text(line, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // Read on each recomposition, so the label and the date a save uses follow the schedule
        // for the current day.
        val today = FuelPriceSchedule.currentEffectiveDate(LocalDate.now())

        // Rebuilding the value with the selection at the end keeps the cursor after the text even
        // when precioDelLitro inserts a decimal point.
        OutlinedTextField(
            value = TextFieldValue(priceText, TextRange(priceText.length)),
            onValueChange = { priceText = precioDelLitro(it.text) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Precio por litro") },
            placeholder = { Text("0.000") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
        )

        Text(
            "Se guarda como el precio vigente desde el ${DateText.of(today, locale)}, " +
                "que es el último cambio.",
            style = MaterialTheme.typography.bodySmall,
        )

        // Parsed on every recomposition; both the button's enabled state and its click handler
        // accept only values above zero.
        val entered = priceText.trim().replace(',', '.').toDoubleOrNull()

        Spacer(Modifier.height(8.dp))

        MoneyLogPrimaryButton(
            text = if (saving) "Guardando…" else "Guardar precio",
            onClick = {
                if (entered != null && entered > 0.0) {
                    scope.launch {
                        saving = true
                        // Clears any earlier message before the new attempt.
                        error = null
                        try {
                            // Keyed by today's effective date, so saving twice on the same
                            // schedule date writes to that same date rather than to a new one.
                            repository.record(userId, today, entered)
                            // The field is emptied only after the save succeeds, so a failed save
                            // keeps what the user typed.
                            priceText = ""
                            // The price is stored, so a failed reload is only logged.
                            reloadOrLog()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            Log.e(TAG, "No se pudo guardar el precio del combustible", LogSafe.of(e))
                            error = "No se pudo guardar el precio."
                        } finally {
                            saving = false
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),

            enabled = !saving && entered != null && entered > 0,
        )
    }
}

@Composable
private fun DirectionBadge(trend: FuelPriceTrend.Result) {
    // The when yields the badge's symbol, colour and word as a Triple; the null branch renders its
    // own text and returns from the composable, so it never reaches the Triple.
    val symbolAndColor = when (trend.direction) {

        null -> {
            Text(
                "primer registro",
                style = MaterialTheme.typography.bodySmall,
            )
            return
        }

        // A rise uses the rose colour and a fall the green one.
        FuelPriceDirection.UP -> Triple("▲", RoseColor, "subió")

        FuelPriceDirection.DOWN -> Triple("▼", GreenColor, "bajó")

        FuelPriceDirection.SAME -> Triple("=", MoneyLogPrimaryDeep, "igual")
    }

    // An unchanged price shows no amount.
    val amount = trend.delta
        ?.takeIf { trend.direction != FuelPriceDirection.SAME }
        ?.let { " ${MoneyFormat.signed(it)}" } ?: ""

    // Example: direction DOWN with delta d renders "▼ bajó" followed by MoneyFormat.signed(d);
    // SAME renders just "= igual".
    Text(
        text = "${symbolAndColor.first} ${symbolAndColor.third}$amount",
        color = symbolAndColor.second,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Keeps only digits and separators, uses '.' as the decimal point and allows at most three decimals.
 * Without a separator, a point is placed after the first digit.
 */
fun precioDelLitro(escrito: String): String {

    // Every character except digits, '.' and ',' is dropped, and commas become points, so "1,5 L"
    // becomes "1.5".
    val soloPrecio = escrito.filter { it.isDigit() || it == '.' || it == ',' }.replace(',', '.')

    val decimal = soloPrecio.indexOf('.')

    return if (decimal < 0) {

        // A lone digit is left as is; from two digits on, the first becomes the integer part, so
        // "1234" gives "1.234" and "12345" is cut to "1.234".
        if (soloPrecio.length > 1) {
            soloPrecio.take(1) + "." + soloPrecio.drop(1).take(3)
        } else {
            soloPrecio
        }
    } else {
        // Extra points after the first are removed and only three decimals are kept, so "1.2.3456"
        // gives "1.234" and ".5" stays ".5".
        val decimales = soloPrecio.drop(decimal + 1).replace(".", "")
        soloPrecio.take(decimal + 1) + decimales.take(3)
    }
}
