/*
 * Loads the shared accounts of one group and every expense recorded against them, then shows them
 * filtered by month, type, person and account, with totals and one card per movement. A single
 * LaunchedEffect keyed on groupId fills three remembered states: movements, account names and
 * usernames. The filter states are separate, and the filtered list and its totals are recomputed
 * through remember whenever either side changes. Filter rows and totals appear only after loading
 * finishes with at least one movement, and the closing when block picks the loading, error, empty,
 * list or no-match view.
 */
package com.zenlara.app.ui.joint

import android.util.Log
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenlara.app.accounts.TransferPrivacy
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.repository.AuthRepository
import com.zenlara.app.data.repository.ProfileRepository
import com.zenlara.app.format.DateText
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.i18n.localStrings
import com.zenlara.app.joint.FiltroDeMovimientos
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.profile.UsernameGenerator
import com.zenlara.app.ui.components.MoneyLogCard
import com.zenlara.app.ui.components.MoneyLogCardColors
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.ToastOnError
import io.github.jan.supabase.postgrest.postgrest
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs

/**
 * Movimientos de las cuentas compartidas del grupo, con filtros por mes, tipo, persona y cuenta.
 */
@Composable
fun GroupMovementsScreen(groupId: String) {
    val postgrest = SupabaseClientProvider.client.postgrest
    // Falls back to an empty string when no user is signed in; it is only handed to
    // TransferPrivacy.descriptionFor when each card is built.
    val yo = remember { AuthRepository().currentUserId().orEmpty() }

    var movimientos by remember { mutableStateOf<List<Expense>>(emptyList()) }
    var nombresCuenta by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var nombresUsuario by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var cargando by remember { mutableStateOf(true) }
    var mes by remember { mutableStateOf<YearMonth?>(YearMonth.now()) }
    var persona by remember { mutableStateOf<String?>(null) }
    var cuenta by remember { mutableStateOf<String?>(null) }
    var tipo by remember { mutableStateOf(FiltroDeMovimientos.Tipo.TODOS) }
    var error by remember { mutableStateOf<String?>(null) }

    ToastOnError(error)

    // Keyed on groupId, so a new group cancels any running load and starts another, while the
    // filter selections are kept as they were.
    LaunchedEffect(groupId) {
        cargando = true
        error = null
        try {
            val cuentas = postgrest.from("moneylog_accounts").select {
                filter { eq("group_id", groupId) }
            }.decodeList<Account>()
            nombresCuenta = cuentas.associate { it.id.orEmpty() to it.name }
            // Accounts without an id are dropped here, and an empty id list skips the expenses
            // query instead of sending an empty isIn filter.
            val idsCuentas = cuentas.mapNotNull { it.id }
            movimientos = if (idsCuentas.isEmpty()) {
                emptyList()
            } else {
                // The list is sorted newest first by occurredAt, and both the cards and the
                // filters see this order.
                postgrest.from("moneylog_expenses").select {
                    filter { isIn("account_id", idsCuentas) }
                }.decodeList<Expense>().sortedByDescending { it.occurredAt }
            }
            // Usernames are fetched once per distinct author of the loaded movements, not per
            // group member.
            nombresUsuario = ProfileRepository().getUsernames(movimientos.map { it.userId }.distinct())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("MoneyLog", "No se pudieron cargar los movimientos del grupo", LogSafe.of(e))
            // This message feeds both ToastOnError and the inline text at the top of the column.
            error = "No se pudieron cargar los movimientos."
        } finally {
            // Runs on success, failure and cancellation, so the screen never stays in the loading
            // state.
            cargando = false
        }
    }

    // All five inputs are keys, so filtering reruns only when the data or one of the filters
    // changes.
    val filtrados = remember(movimientos, mes, persona, cuenta, tipo) {
        FiltroDeMovimientos.filtrar(movimientos, mes, persona, cuenta, tipo)
    }
    val totales = remember(filtrados) { FiltroDeMovimientos.totales(filtrados) }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        error?.let { Text(text = it, modifier = Modifier.padding(bottom = 8.dp)) }

        // While loading, or when nothing was loaded, the filter controls are not composed at all,
        // so the filters cannot change then.
        if (!cargando && movimientos.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // minusMonths crosses year boundaries: January 2024 becomes December 2023.
                IconButton(
                    onClick = { mes = mes?.minusMonths(1) },
                    enabled = mes != null,
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
                Text(
                    text = mes?.let {
                        // Builds the Spanish month name with its first letter capitalised plus the
                        // year, e.g. March 2024 becomes "Marzo 2024".
                        it.month.getDisplayName(TextStyle.FULL, Locale("es"))
                            .replaceFirstChar { c -> c.uppercase() } + " " + it.year
                    } ?: "Todos los meses",
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Forward is allowed only while the selected month is earlier than the current
                // one, e.g. with the current month March 2024, February allows it and March does
                // not.
                IconButton(
                    onClick = { mes = mes?.plusMonths(1) },
                    enabled = mes?.let { it < YearMonth.now() } ?: false,
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null)
                }
            }

            Fila {
                Chip("Todos los meses", mes == null) { mes = null }
                Chip("Gastos e ingresos", tipo == FiltroDeMovimientos.Tipo.TODOS) {
                    tipo = FiltroDeMovimientos.Tipo.TODOS
                }
                Chip("Gastos", tipo == FiltroDeMovimientos.Tipo.GASTOS) {
                    tipo = FiltroDeMovimientos.Tipo.GASTOS
                }
                Chip("Ingresos", tipo == FiltroDeMovimientos.Tipo.INGRESOS) {
                    tipo = FiltroDeMovimientos.Tipo.INGRESOS
                }
            }

            // Las personas se derivan de los movimientos cargados, no de los miembros
            // del grupo: quien nunca registró nada no genera filtro.
            val personas = movimientos.map { it.userId }.distinct()
            // With a single author the person row would hold only one choice, so it is left out.
            if (personas.size > 1) {
                Fila {
                    Chip("Todas las personas", persona == null) { persona = null }
                    for (p in personas) Chip(nombre(nombresUsuario, p), persona == p) { persona = p }
                }
            }

            // Account chips follow the insertion order of nombresCuenta, which is the order the
            // accounts query returned.
            if (nombresCuenta.size > 1) {
                Fila {
                    Chip("Todas las cuentas", cuenta == null) { cuenta = null }
                    for ((id, nombre) in nombresCuenta) {
                        Chip(nombre, cuenta == id) { cuenta = id }
                    }
                }
            }

            MoneyLogFormCard(Modifier.padding(vertical = 8.dp), 16.dp) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Total("Gastos", totales.gastos, Color(0xFFC62828), Modifier.weight(1f))
                    Total("Ingresos", totales.ingresos, Color(0xFF2E7D32), Modifier.weight(1f))
                    // A negative net takes the expense color; zero or positive takes the income
                    // color.
                    Total(
                        "Neto",
                        totales.neto,
                        if (totales.neto < 0) Color(0xFFC62828) else Color(0xFF2E7D32),
                        Modifier.weight(1f),
                    )
                }
                // Lists authors by amount spent, highest first; only the names are shown, not the
                // amounts.
                if (totales.gastoPorPersona.size > 1) {
                    Text(
                        text = "Gastó: " + totales.gastoPorPersona.entries
                            .sortedByDescending { it.value }
                            .joinToString(" · ") { nombre(nombresUsuario, it.key) },
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The singular is used only for exactly one movement; zero reads "0 movimientos".
                Text(
                    text = "${filtrados.size} " + if (filtrados.size == 1) "movimiento" else "movimientos",
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }

        when {
            // Checked first, so during a reload for a new group the previous group's movements are
            // not listed.
            cargando -> Text("Cargando…")
            // When the load failed with nothing loaded, the error text above is the only message,
            // so nothing is added here.
            error != null && movimientos.isEmpty() -> Unit
            movimientos.isEmpty() -> Text(
                "Sin movimientos todavía en las cuentas compartidas de este grupo.",
            )
            filtrados.isNotEmpty() -> filtrados.forEachIndexed { i, m ->
                val esIngreso = m.type == "income"
                val color = if (esIngreso) Color(0xFF2E7D32) else Color(0xFFC62828)
                MoneyLogCard(
                    modifier = Modifier.padding(vertical = 4.dp),
                    stripeColor = MoneyLogCardColors.stripeColorForIndex(i),
                ) {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        val monto = MoneyFormat.signed(m.amount)
                        // When descriptionFor returns null, the card falls back to a generic label
                        // for the movement type.
                        val desc = TransferPrivacy.descriptionFor(m, yo)
                            ?: if (esIngreso) "Ingreso" else "Gasto"
                        Text(text = "$monto — $desc", color = color, fontWeight = FontWeight.Bold)
                        val cuentaNombre = nombresCuenta[m.accountId].orEmpty()
                        // Unlike nombre(), an unknown author shows the raw userId instead of
                        // "Alguien".
                        val quien = nombresUsuario[m.userId]?.let { UsernameGenerator.forDisplay(it) }
                            ?: m.userId
                        // The stored timestamp is converted to a calendar date in the device's
                        // time zone before formatting.
                        val fecha = Timestamps.parse(m.occurredAt)
                            .atZone(ZoneId.systemDefault())
                            .toLocalDate()
                        Text(
                            text = "$cuentaNombre · $quien · ${DateText.of(fecha, localStrings.current.locale)}",
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            else -> Text("No hay movimientos con estos filtros.")
        }
    }
}

/** Fila de filtros con desplazamiento horizontal. */
@Composable
private fun Fila(content: @Composable () -> Unit) {
    // Horizontal scrolling lets a row hold more chips than fit across the screen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        content()
    }
}

/**
 * Wraps FilterChip with a 4dp end gap, so consecutive chips in a Fila stay apart.
 */
@Composable
private fun Chip(texto: String, elegido: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = elegido,
        onClick = onClick,
        label = { Text(texto) },
        modifier = Modifier.padding(end = 4.dp),
    )
}

/**
 * The sign is added here and MoneyFormat.signed receives the absolute value, e.g. -12.5 is shown
 * as "-" followed by signed(12.5).
 */
@Composable
private fun Total(titulo: String, monto: Double, color: Color, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(titulo, style = MaterialTheme.typography.labelSmall)
        Text(
            text = (if (monto < 0) "-" else "") + MoneyFormat.signed(abs(monto)),
            color = color,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Looks the id up in the loaded usernames and formats it with UsernameGenerator.forDisplay; ids
 * with no username show "Alguien".
 */
private fun nombre(usernames: Map<String, String>, userId: String): String =
    usernames[userId]?.let { UsernameGenerator.forDisplay(it) } ?: "Alguien"
