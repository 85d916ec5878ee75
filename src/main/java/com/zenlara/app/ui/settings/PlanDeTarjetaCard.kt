/*
 * Shows the payoff plan for a credit card in debt. It builds a `PlanDeTarjeta` model from the
 * account and today's balance, derives its state, and draws nothing once the card is paid. A
 * slider moves the monthly payment between the model's minimum and maximum, and each move re-runs
 * the simulation. Tapping the summary row opens or closes the picker. "Usar este plan" passes the
 * chosen amount to `onUsarPlan` and closes it. `resultado` turns a simulation into payoff text,
 * and `reparto` splits the payment across the pay schedule.
 */
package com.zenlara.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zenlara.app.accounts.PlanDeTarjeta
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.format.DateText
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.i18n.localStrings
import com.zenlara.app.recurring.PaydaySlotShares
import com.zenlara.app.ui.components.MoneyLogFormCard
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.theme.moneyLogPrimaryDeep

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.abs

/**
 * Used for the status line in any state other than `CON_DEUDA`, and for the warning about monthly
 * surplus.
 */
private val Rojo = Color(0xFFC62828)

/**
 * Always uses Spanish month names, whatever locale `localStrings` provides.
 */
private val PlanMonthFormat = DateTimeFormatter.ofPattern("MMMM yyyy", Locale("es"))

/**
 * El plan de pago de una tarjeta con deuda: con la cuota elegida muestra
 * cuándo se cierra la deuda y cuánto se paga en intereses y cargos.
 */
@Composable
fun PlanDeTarjetaCard(
    account: Account,
    saldoHoy: Double,
    schedule: PaymentSchedule?,
    shares: PaydaySlotShares.Shares,
    excedenteMensual: Double?,
    onUsarPlan: (cuotaMensual: Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    val strings = localStrings.current
    // Rebuilt only when the account or today's balance changes. `estado` is recomputed on every
    // recomposition.
    val tarjeta = remember(account, saldoHoy) { PlanDeTarjeta.de(account, saldoHoy) }
    val estado = PlanDeTarjeta.estado(tarjeta)
    if (estado == PlanDeTarjeta.Estado.PAGADA) return

    val cuotaMin = PlanDeTarjeta.cuotaMinima(tarjeta)
    val cuotaMax = PlanDeTarjeta.cuotaMaxima(tarjeta)
    // Null means no plan has been saved. This choice picks between the "Tu plan" row and the "Arma
    // tu plan" row.
    val cuotaGuardada = account.planMonthlyPayment

    // Punto inicial: lo guardado; o un plan de ~1 año, redondeado a múltiplos de 5.
    val inicial = (cuotaGuardada ?: (tarjeta.debe / 12.0)).coerceIn(cuotaMin, cuotaMax)
    // Keyed on the account, the saved payment and both bounds, so a change to any of them resets
    // the slider. A saved payment is only clamped. Otherwise debt/12 is rounded to a multiple of 5
    // and clamped again. For example, a debt of 1000 gives 83.33, then 16.67 rounds to 17, giving
    // 85.
    var cuota by remember(account.id, cuotaGuardada, cuotaMin, cuotaMax) {
        mutableFloatStateOf((if (cuotaGuardada != null) inicial else (Math.round(inicial / 5.0) * 5.0).coerceIn(cuotaMin, cuotaMax)).toFloat())
    }
    // The picker starts closed and resets only when the account changes.
    var abierto by remember(account.id) { mutableStateOf(false) }

    // `cuota` is a key, so every slider move produces a new simulation.
    val plan = remember(tarjeta, cuota) { PlanDeTarjeta.simular(tarjeta, cuota.toDouble()) }

    MoneyLogFormCard(modifier = modifier) {
        // La línea de estado: cuánto se debe, o cuánto falta o sobra respecto al límite.
        Text(
            text = when (estado) {
                // A missing limit counts as 0, so the whole debt shows as over the limit.
                PlanDeTarjeta.Estado.SOBREGIRADA ->
                    "Sobregirada: debes ${MoneyFormat.signed(tarjeta.debe - (tarjeta.limite ?: 0.0))} por encima del límite"
                PlanDeTarjeta.Estado.A_TOPE ->
                    "A tope: te quedan ${MoneyFormat.signed((tarjeta.limite ?: 0.0) - tarjeta.debe)} de límite"
                else -> "Debes ${MoneyFormat.signed(tarjeta.debe)}"
            },
            color = if (estado == PlanDeTarjeta.Estado.CON_DEUDA) moneyLogPrimaryDeep else Rojo,
            fontWeight = FontWeight.Bold,
        )

        // Si hay un pago urgente antes del corte, se muestra primero.
        val urgente = PlanDeTarjeta.pasoUrgente(tarjeta, LocalDate.now())
        // The first letter of the weekday text is lowercased because it sits mid-sentence. The
        // savings clause appears only when `ahorro` is positive.
        if (urgente != null) {
            Text(
                "Primero: paga ${MoneyFormat.signed(urgente.monto)} antes del corte " +
                    "del ${DateText.withWeekday(urgente.antesDe, strings.locale).replaceFirstChar { it.lowercase() }}" +
                    " para salir del sobregiro" +
                    (if (urgente.ahorro > 0) ". Te ahorras ${MoneyFormat.signed(urgente.ahorro)} de cobro." else "."),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        // A tope: la próxima compra pasa del límite y cobra el castigo.
        if (estado == PlanDeTarjeta.Estado.A_TOPE && tarjeta.castigoSobregiro > 0) {
            Text(
                "Una compra de más te pasa del límite y te cobran ${MoneyFormat.signed(tarjeta.castigoSobregiro)}.",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        // The plan is still simulated without a rate. This note only warns that interest is left
        // out.
        if (account.monthlyRate == null) {
            Text(
                "Sin la tasa de interés no cuento intereses: toca la tarjeta y ponla (viene en tu estado de cuenta).",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        // El plan guardado, o la fila que abre el selector de cuota.
        Text(
            text = when {
                // Simulates the saved amount on its own, so this row stays fixed while the slider
                // moves.
                cuotaGuardada != null -> {
                    // A null result, meaning the debt never gets paid off, leaves just the amount
                    // with no suffix.
                    val resultado = resultado(PlanDeTarjeta.simular(tarjeta, cuotaGuardada))
                    "Tu plan: ${MoneyFormat.signed(cuotaGuardada)} al mes" +
                        (resultado?.let { " · $it" } ?: "")
                }
                else -> if (abierto) "Elige cuánto pagar al mes" else "Arma tu plan de pago ▾"
            },
            color = moneyLogPrimaryDeep,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier
                .padding(top = 8.dp)
                .clickable { abierto = !abierto },
        )

        // When the picker is closed, the card ends after the summary row.
        if (!abierto) return@MoneyLogFormCard

        Text(
            text = "${MoneyFormat.signed(cuota.toDouble())} al mes${reparto(cuota.toDouble(), schedule, shares)}",
            color = moneyLogPrimaryDeep,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp),
        )
        // Steps are intermediate stops spaced about 5 apart. For a range of 20 to 500: 480/5 = 96,
        // minus 1 gives 95 steps. Truncation widens the spacing when the range isn't a multiple of
        // 5, and ranges under 10 get no steps.
        Slider(
            value = cuota,
            onValueChange = { cuota = it },
            valueRange = cuotaMin.toFloat()..cuotaMax.toFloat(),
            steps = (((cuotaMax - cuotaMin) / 5.0).toInt() - 1).coerceAtLeast(0),
            modifier = Modifier.fillMaxWidth(),
        )
        // A null month count, meaning the debt never goes down, shows the fallback text.
        Text(resultado(plan) ?: "Con esa cuota la deuda no baja: los intereses y cargos se la comen.",
            style = MaterialTheme.typography.bodyMedium)

        // With a surplus of 300, any payment above 150 triggers the red warning.
        if (excedenteMensual != null && cuota > excedenteMensual / 2) {
            Text(
                "Es más de la mitad de lo que te sobra al mes (${MoneyFormat.signed(excedenteMensual)}): te va a apretar.",
                color = Rojo,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        Text(
            "Si sigues usando la tarjeta, cada compra mueve el plan: se calcula siempre con lo que debes hoy.",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp),
        )

        // The half-cent tolerance absorbs float rounding between the slider value and the saved
        // Double. Without it, the button could show even while the saved amount is selected.
        if (cuotaGuardada == null || abs(cuotaGuardada - cuota) > 0.005) {
            MoneyLogPrimaryButton(
                text = "Usar este plan",
                onClick = { onUsarPlan(cuota.toDouble()); abierto = false },
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}

/**
 * The payoff month is the first day of the current month plus `meses`. With one month, that is
 * next month, and the text uses the singular "mes". `cargos` is the simulation's total interest
 * and charges.
 */
private fun resultado(plan: PlanDeTarjeta.Simulacion): String? = plan.meses?.let { meses ->
    val mesPagado = YearMonth.now().plusMonths(meses.toLong()).atDay(1)
        .format(PlanMonthFormat)
    "terminas en $mesPagado ($meses ${if (meses == 1) "mes" else "meses"}) " +
        "y pagas ${MoneyFormat.signed(plan.cargos)} en intereses y cargos"
}

/** Cómo se parte la cuota entre los pagos del período. */
private fun reparto(
    cuota: Double,
    schedule: PaymentSchedule?,
    shares: PaydaySlotShares.Shares,
): String {
    // No schedule means no split suffix after the amount.
    if (schedule == null) return ""
    // For "monthly", the whole amount falls on `dayOfMonth1`. For "biweekly", the amount is
    // multiplied by each share; with shares of 0.5/0.5, a payment of 100 shows 50 on each day, and
    // a missing day drops the suffix. "Flexible" shows nothing. Any other type shows an
    // approximate amount per payment, based on `shares.first`.
    return when (schedule.type) {
        "flexible" -> ""
        "monthly" -> schedule.dayOfMonth1?.let { " = todo el $it" }.orEmpty()
        "biweekly" -> if (schedule.dayOfMonth1 != null && schedule.dayOfMonth2 != null) {
            " = ${MoneyFormat.signed(cuota * shares.first)} el ${schedule.dayOfMonth1}" +
                " y ${MoneyFormat.signed(cuota * shares.second)} el ${schedule.dayOfMonth2}"
        } else ""
        else -> " = ~${MoneyFormat.signed(cuota * shares.first)} por pago"
    }
}
