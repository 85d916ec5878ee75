/*
 * Renders the savings-goal card in one of three states: an invitation when no percent is set, an
 * edit form, or a progress view. All state, including the raw percent text and the averaging
 * window, is held by the caller. The card only reads it and reports changes through the callbacks,
 * so saving, cancelling and disabling happen outside. The progress view reads its money figures
 * from the passed plan and obligations breakdown, and formats percents through trimmedPercent. It
 * draws those figures with the private ObligationRow and ProgressBar helpers.
 */
package com.zenlara.app.ui.savings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.i18n.LocalStrings
import com.zenlara.app.planning.MonthlyObligations
import com.zenlara.app.savings.PercentSavingsGoal
import com.zenlara.app.ui.components.MoneyLogDayPicker
import com.zenlara.app.ui.components.MoneyLogPrimaryButton
import com.zenlara.app.ui.theme.MoneyLogPrimary
import com.zenlara.app.ui.theme.MoneyLogPrimaryDeep
import com.zenlara.app.ui.theme.MoneyLogPrimaryLight
import com.zenlara.app.ui.theme.MoneyLogWhite

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Card that shows the percent-of-income savings goal: how much the user has
 * saved this month against a target derived from their recent-average income,
 * the remaining gap, and any carry-forward for over-earning last month.
 */
@Composable
@Suppress("LongParameterList")
fun PercentGoalCard(
    percent: Double?,
    windowMonths: Int,
    plan: PercentSavingsGoal.Plan,
    savedThisMonth: Double,
    hasAnyIncome: Boolean,
    savingsAccountName: String?,
    obligations: MonthlyObligations.Breakdown?,
    isEditing: Boolean,
    percentInput: String,
    onPercentInputChange: (String) -> Unit,
    onStartEdit: () -> Unit,
    onCancelEdit: () -> Unit,
    onWindowMonthsChange: (Int) -> Unit,
    onSave: () -> Unit,
    onDisable: () -> Unit,
    /** Renders the savings-account picker. */
    accountPicker: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the obligations breakdown text reads from these localized strings; every other label is
    // a literal.
    val strings = LocalStrings.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MoneyLogPrimaryLight)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Branch order matters. With percent null and isEditing true, the edit branch runs, so a
        // first-time setup shows the form. The last branch is reached only when percent is
        // non-null and not editing, and its null check lets percent be used as a Double.
        if (percent == null && !isEditing) {
            // Not configured yet — offer to turn the goal on.
            Text(
                "Meta por porcentaje",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MoneyLogPrimaryDeep,
            )
            Text(
                "Fija cuánto quieres guardar de cada ingreso, por ejemplo el 10%. " +
                    "Como todavía no sabes cuánto vas a ganar este mes, la meta se " +
                    "calcula sobre tu promedio de los últimos meses.",
                style = MaterialTheme.typography.bodyMedium,
            )
            MoneyLogPrimaryButton(text = "Poner una meta por porcentaje", onClick = onStartEdit)
        } else if (isEditing) {
            Text(
                "Meta por porcentaje",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MoneyLogPrimaryDeep,
            )
            // The field shows percentInput as raw text and passes every keystroke up unchanged.
            // The card itself neither parses nor validates it.
            OutlinedTextField(
                value = percentInput,
                onValueChange = onPercentInputChange,
                label = { Text("Porcentaje que quieres guardar") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
            // Offers windows of 1 to 12 months. A null selection from the picker is replaced by
            // DEFAULT_WINDOW_MONTHS, so the callback always receives an Int.
            MoneyLogDayPicker(
                label = "Meses para promediar",
                selectedDay = windowMonths,
                onDaySelected = { months -> onWindowMonthsChange(months ?: DEFAULT_WINDOW_MONTHS) },
                dayRange = 1..12,
            )
            // The caller supplies the account chooser, so the card does not depend on how accounts
            // are loaded.
            accountPicker()
            Text(
                "La cuenta es a donde va la plata del ahorro en el día de pago. " +
                    "Lo ahorrado del mes es lo que marques como ahorro en esa lista, " +
                    "no todo lo que entre a la cuenta.",
                style = MaterialTheme.typography.bodySmall,
            )
            // Save takes the remaining row width through its weight, while Cancel keeps only its
            // natural size.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                MoneyLogPrimaryButton(
                    text = "Guardar",
                    onClick = onSave,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onCancelEdit) {
                    Text("Cancelar", fontWeight = FontWeight.Bold)
                }
            }
            // The remove action appears only while editing an existing goal. A first-time setup
            // has nothing to disable.
            if (percent != null) {
                TextButton(onClick = onDisable) {
                    Text("Quitar la meta por porcentaje", fontWeight = FontWeight.Bold)
                }
            }
        } else if (percent != null) {
            // Configured: progress view.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Tu meta: ${trimmedPercent(percent)}% de lo que ganes",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    color = MoneyLogPrimaryDeep,
                )
                TextButton(onClick = onStartEdit) { Text("Cambiar", fontWeight = FontWeight.Bold) }
            }
            // The large figure is what was marked as saved this month, not the account balance.
            Text(
                "${MoneyFormat.signed(savedThisMonth)}",
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                color = MoneyLogPrimaryDeep,
            )
            Text(
                "ahorrado este mes · meta \$${MoneyFormat.full(plan.target)} · " +
                    "lo que marcaste como ahorro en el día de pago",
                style = MaterialTheme.typography.bodySmall,
            )
            // A zero or negative target gives 0f instead of dividing. For example, 150 saved
            // against a 100 target gives 1.5, which ProgressBar clamps to a full bar.
            ProgressBar(
                fraction = if (plan.target > 0) (savedThisMonth / plan.target).toFloat() else 0f,
            )
            // An average of zero or less means there is no money target yet. hasAnyIncome then
            // chooses between the first-month message and the no-income message.
            if (plan.averageIncome <= 0) {
                Text(
                    if (hasAnyIncome) {
                        "Este es tu primer mes, así que todavía no hay un mes cerrado para " +
                            "promediar. Tu meta en plata aparece el mes que viene; mientras " +
                            "tanto, lo que guardes ya cuenta."
                    } else {
                        "Todavía no hay ingresos registrados para sacar un promedio. La meta " +
                            "va a aparecer en cuanto registres tu primer mes."
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // Shows the base calculation, before any carry-in from last month is added.
                Text(
                    "${trimmedPercent(percent)}% de tu promedio de " +
                        "${MoneyFormat.signed(plan.averageIncome)} (últimos $windowMonths " +
                        "meses) = ${MoneyFormat.signed(plan.baseTarget)}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The obligations panel is drawn only when a breakdown exists and its total is
            // positive; a zero total hides it entirely.
            obligations?.takeIf { it.total > 0 }?.let { obligation ->
                val hasIncome = plan.averageIncome > 0
                // Both derived values come from the average income and the obligations total. They
                // are computed even without income, but displayed only when hasIncome is true.
                val realisticPct = MonthlyObligations.achievablePercent(
                    plan.averageIncome,
                    obligation.total,
                )
                val disposable = MonthlyObligations.disposable(
                    plan.averageIncome,
                    obligation.total,
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(MoneyLogWhite)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // The total is negated so ObligationRow renders it with a leading minus, as an
                    // outflow.
                    ObligationRow(
                        label = "Tus compromisos del mes",
                        amount = -obligation.total,
                        bold = true,
                    )
                    // The localized template receives four amounts in a fixed order: recurring,
                    // debts, dated goals, loans. Its placeholders must follow that order.
                    Text(
                        String.format(
                            strings.savingsObligationsBreakdown,
                            MoneyFormat.signed(obligation.recurring).toString(),
                            MoneyFormat.signed(obligation.debts).toString(),
                            MoneyFormat.signed(obligation.datedGoals).toString(),
                            MoneyFormat.signed(obligation.loans).toString(),
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Without a positive average there is no free amount to show, so a hint
                    // replaces the realistic row.
                    if (hasIncome) {
                        ObligationRow(
                            label = "Realista este mes: ${trimmedPercent(realisticPct)}%",
                            amount = disposable,
                            bold = true,
                        )
                    } else {
                        Text(
                            "Cuando tengas un mes cerrado vas a ver cuánto te queda libre " +
                                "después de esto.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Only meaningful when there's actual income to compare against.
                    if (hasIncome && realisticPct + ACHIEVABLE_SLACK < percent) {
                        Text(
                            "Este mes tus compromisos aprietan, así que llegar al " +
                                "${trimmedPercent(percent)}% sería cuesta arriba. Lo que guardes " +
                                "igual cuenta.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MoneyLogPrimaryDeep,
                        )
                    }
                }
            }
            // Carry-in is mentioned only when positive; zero or negative values show nothing.
            if (plan.carryIn > 0) {
                Text(
                    "+ ${MoneyFormat.signed(plan.carryIn)} del mes pasado: ganaste más que " +
                        "tu promedio, así que ese ${trimmedPercent(percent)}% de más quedó pendiente.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MoneyLogPrimaryDeep,
                )
            }
            // The gap is the target minus what was saved. With a 500 target and 320 saved, it
            // reads "faltan 180". With 600 saved the gap is -100, and a gap of exactly 0 also
            // counts as reaching the goal.
            val gap = plan.target - savedThisMonth
            // With no money target there is nothing to compare against, so neither the gap line
            // nor the reached line is shown.
            if (plan.target > 0) {
                Text(
                    if (gap > 0) "Te faltan ${MoneyFormat.signed(gap)} para llegar."
                    else "Ya llegaste a tu meta de este mes.",
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                    color = MoneyLogPrimary,
                )
            }
        }
    }
}

/**
 * Lays out a label on the left and a dollar amount on the right of a full-width row. The sign is
 * written before the dollar symbol using the absolute value, so -1200.0 becomes "-$" followed by
 * MoneyFormat.full(1200.0). The bold flag applies to both texts.
 */
@Composable
private fun ObligationRow(
    label: String,
    amount: Double,
    bold: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = MoneyLogPrimaryDeep,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        )
        Text(
            (if (amount < 0) "-\$" else "\$") + MoneyFormat.full(abs(amount)),
            style = MaterialTheme.typography.bodyMedium,
            color = MoneyLogPrimary,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * Draws a 12dp rounded track with a filled bar whose width is the fraction clamped to 0 to 1. A
 * negative fraction shows an empty track, and anything above 1 shows a full one.
 */
@Composable
private fun ProgressBar(fraction: Float) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(12.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(MoneyLogWhite),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .height(12.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(MoneyLogPrimary),
        )
    }
}

/** Averaging window, in months, used when the picker reports no value. */
private const val DEFAULT_WINDOW_MONTHS = 3

/**
 * Renders a percent for display: no trailing `.0`-style noise, so a saved
 * `10.0` shows as `10`, while `12.5` stays `12.5`.
 */
private fun trimmedPercent(percent: Double): String =
    if (percent == percent.roundToInt().toDouble()) percent.roundToInt().toString() else String.format("%.1f", percent)

/**
 * How far below the target the achievable percent can sit before the card warns
 * that it's "cuesta arriba".
 */
private const val ACHIEVABLE_SLACK = 0.05
