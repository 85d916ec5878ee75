package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Row model whose JSON keys come from the snake_case SerialName values, so renaming a Kotlin
 * property is safe but changing a SerialName breaks the mapping. Every field except userId and
 * name has a default, so payloads missing those keys still decode. With default Json settings,
 * fields equal to their defaults (a null id, status "active") are left out when encoding.
 */
@Serializable
data class Loan(
    val id: String? = null,
    @SerialName("user_id") val userId: String,
    @SerialName("group_id") val groupId: String? = null,
    val name: String,
    val lender: String? = null,
    /** Cuenta de origen del desembolso; null si no se indica. */
    @SerialName("account_id") val accountId: String? = null,
    /** Vínculo al recurring del cobrador. */
    @SerialName("recurring_expense_id") val recurringExpenseId: String? = null,
    @SerialName("original_amount") val originalAmount: Double? = null,
    /** Tasa anual. */
    @SerialName("annual_rate") val annualRate: Double? = null,
    @SerialName("term_months") val termMonths: Int? = null,
    @SerialName("payment_amount") val paymentAmount: Double? = null,
    @SerialName("first_payment_date") val firstPaymentDate: String? = null,
    /** Override del capital-a-loan por cuota. */
    @SerialName("payment_to_loan_override") val paymentToLoanOverride: Double? = null,
    @SerialName("tracking_started_on") val trackingStartedOn: String? = null,
    val status: String = "active",
    /** Modo de abono del préstamo. */
    @SerialName("abono_mode") val abonoMode: String? = null,
    /** Checkbox "me lo han descontado de nómina". */
    @SerialName("payroll_deducted") val payrollDeducted: Boolean = false,
    /** Monto que se descuenta por cobro cuando payroll_deducted. */
    @SerialName("payroll_per_payday") val payrollPerPayday: Double? = null,
    /** No registra pago en diciembre. */
    @SerialName("skip_december") val skipDecember: Boolean = false,
    @SerialName("remaining_payments") val remainingPayments: Int? = null,
    @SerialName("remaining_as_of") val remainingAsOf: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
