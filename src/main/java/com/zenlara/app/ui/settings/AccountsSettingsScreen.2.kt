package com.zenlara.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenlara.app.accounts.SaldoAlCorte
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.JointGroup
import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.format.DateText
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.i18n.Strings
import com.zenlara.app.payday.PaydayCalculator
import com.zenlara.app.planning.SmartPayoffCalculator
import com.zenlara.app.planning.SurplusCalculator
import com.zenlara.app.recurring.PaydaySlotShares
import com.zenlara.app.recurring.RecurringProvisioningCalculator
import java.time.LocalDate

/** Texto (o null) describiendo el plan de pago para la deuda actual. */
internal fun payoffPlanText(
    balance: Double,
    dateText: String,
    reserved: Double,
    monthlyFee: Double,
    schedule: PaymentSchedule?,
    balanceState: MutableState<Double>,
    reserveState: MutableState<Double>,
    strings: Strings
): String? {
    // Without a payment schedule there are no paydays to spread the debt over, so no text is
    // produced.
    schedule ?: return null
    // A missing or malformed target date yields no text instead of an error, because any parse
    // failure maps to null.
    val date = try { LocalDate.parse(dateText) } catch (e: Exception) { null } ?: return null
    // Debt is the overdrawn amount minus what is already reserved, floored at zero. Example:
    // balance -500 with 120 reserved gives 380; a positive balance or a reserve larger than the
    // debt gives 0, and no plan is shown.
    val deuda = (-balance - reserved).coerceAtLeast(0.0)
    if (deuda <= 0.0) return null
    val hoy = LocalDate.now()
    // The first plan only checks that at least one payday falls between today and the target date.
    // When it finds none, the fixed message is returned before any surplus is computed.
    if (RecurringProvisioningCalculator.planWithMonthlyFee(schedule, date, deuda, monthlyFee, hoy).isEmpty()) {
        return strings.accountPayoffNoPaydaysMessage
    }
    // The surplus comes from the live balance and reserve states, not from the balance and
    // reserved parameters, so it can differ from the debt computed above.
    val surplus = SurplusCalculator.compute(balanceState.value, reserveState.value, schedule)
    val periodo = PaydayCalculator.periodLabel(schedule)
    val plan = SmartPayoffCalculator.plan(schedule, date, deuda, surplus, monthlyFee = monthlyFee)
    // The realistic case is checked first, so a suggested date only appears when the requested
    // pace is not realistic. A null suggested per-payday amount is shown as 0.
    return when {
        plan.isRealistic -> strings.accountPayoffPlanPrefix
            .replace("{date}", DateText.of(dateText, strings.locale)) +
            "~${MoneyFormat.signed(plan.perPayday)} $periodo"
        plan.suggestedDate != null ->
            "A ese ritmo (~${MoneyFormat.signed(plan.perPayday)} $periodo) se aprieta mucho el presupuesto. " +
                "Sugerencia: alarga al ${DateText.of(plan.suggestedDate, strings.locale)} " +
                "(~${MoneyFormat.signed(plan.suggestedPerPayday ?: 0.0)} $periodo)."
        else -> "No hay margen libre en tu presupuesto ahora mismo para armar un plan."
    }
}

/**
 * These setters only assign the value to the given state holder, with no checks or side effects.
 * The numeric suffixes are kept as they are.
 */
internal fun setSelectedAccount(account: MutableState<Account?>, value: Account?) { account.value = value }
private fun setSlotRanges(target: MutableState<Map<String, Pair<Int, Int>>>, value: Map<String, Pair<Int, Int>>) { target.value = value }
private fun setSchedule(target: MutableState<PaymentSchedule?>, value: PaymentSchedule?) { target.value = value }
private fun setBalances(target: MutableState<Map<String, Double>>, value: Map<String, Double>) { target.value = value }
private fun setAccounts(target: MutableState<List<Account>>, value: List<Account>) { target.value = value }
private fun setSaldoEstados(target: MutableState<Map<String, SaldoAlCorte.Estado>>, value: Map<String, SaldoAlCorte.Estado>) { target.value = value }
private fun setJointGroups(target: MutableState<List<JointGroup>>, value: List<JointGroup>) { target.value = value }
internal fun setTextState73(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState79(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState88(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState55(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState64(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState70(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState43(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState103(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState109(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState112(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState76(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState97(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState46(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState52(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState40(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState37(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState34(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState91(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState127(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState28(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState25(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState85(target: MutableState<String>, value: String) { target.value = value }
internal fun setTextState82(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState31(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState58(target: MutableState<String>, value: String) { target.value = value }
private fun setTextState49(target: MutableState<String>, value: String) { target.value = value }
private fun setPaydayShares(target: MutableState<PaydaySlotShares.Shares>, value: PaydaySlotShares.Shares) { target.value = value }
