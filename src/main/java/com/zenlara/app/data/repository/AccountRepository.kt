package com.zenlara.app.data.repository

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.net.SingleFlight
import com.zenlara.app.format.TextCase
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order

/**
 * Acceso a `moneylog_accounts`. Además del CRUD propio, las lecturas idénticas
 * del catálogo visible que estén en vuelo se comparten (SingleFlight) para no
 * duplicar viajes de red.
 */
class AccountRepository {

    private val postgrest = SupabaseClientProvider.client.postgrest

    suspend fun getAll(userId: String): List<Account> {
        val list = postgrest.from("moneylog_accounts")
            .select { filter { eq("user_id", userId) } }
            .decodeList<Account>()
        // Los nombres de cuenta se normalizan con TextCase.sentence antes de mostrarse.
        return list.map { it.copy(name = TextCase.sentence(it.name)) }
    }

    /**
     * Guarda los dígitos de tarjeta de la cuenta en la columna `card_digits`;
     * con `null` la columna queda vacía.
     */
    suspend fun setCardDigits(id: String, digitos: List<String>?) {
        postgrest.from("moneylog_accounts").update({
            // The null branch goes through setToNull, so a null list clears the column.
            if (digitos == null) setToNull("card_digits")
            else set("card_digits", digitos)
        }) {
            filter { eq("id", id) }
        }
    }

    /**
     * Catálogo de cuentas ordenado por creación, con la predeterminada primero.
     * La llamada de red va dentro del [SingleFlight.run], así las peticiones
     * simultáneas comparten una sola respuesta.
     */
    suspend fun getAllVisible(): List<Account> = visible.run {
        // Whatever this block returns is what every caller waiting on the same flight receives.
        // Any mapping or sorting must therefore stay inside it.
        val list = postgrest.from("moneylog_accounts")
            .select { order("created_at", Order.ASCENDING) }
            .decodeList<Account>()
        // With sortedByDescending, true sorts before false, so the primary account comes first.
        // Example: [A, B(primary), C] becomes [B, A, C].
        list.map { it.copy(name = TextCase.sentence(it.name)) }
            // Ordenamiento estable: las no predeterminadas conservan el orden de creación.
            .sortedByDescending { it.isPrimary }
    }

    /**
     * Crea la cuenta "Efectivo" (tipo cash) solo si el usuario aún no tiene
     * ninguna cuenta de efectivo.
     */
    suspend fun asegurarEfectivo(userId: String) {
        val cuentas = getAll(userId)
        // Only accountType "cash" counts here; a cash account with any name is enough to skip
        // creating one.
        val yaHayEfectivo = cuentas.any { it.accountType == "cash" }
        if (yaHayEfectivo) return
        add(
            Account(
                userId = userId,
                name = "Efectivo",
                accountType = "cash"
            )
        )
    }

    /**
     * select() makes the insert return the stored row, including server-filled columns. first()
     * throws if no row comes back.
     */
    suspend fun add(account: Account): Account =
        postgrest.from("moneylog_accounts").insert(listOf(account)) { select() }
            .decodeList<Account>().first()

    suspend fun delete(id: String) {
        postgrest.from("moneylog_accounts").delete { filter { eq("id", id) } }
    }

    /** Asigna (o quita, con `null`) el grupo de la cuenta. */
    suspend fun setGroup(id: String, groupId: String?) {
        // A null groupId is written as-is, which removes the group.
        postgrest.from("moneylog_accounts").update({
            set("group_id", groupId)
        }) {
            filter { eq("id", id) }
        }
    }

    /**
     * Edita solo el nombre y el saldo inicial de la cuenta (no toca tipo, grupo
     * ni marca de predeterminada).
     */
    suspend fun updateBasics(id: String, name: String, initialBalance: Double) {
        // Se pide el registro devuelto y, si no viene ninguno, se lanza un error
        // visible en vez de dar la edición por guardada.
        val updated = postgrest.from("moneylog_accounts").update({
            set("name", name)
            set("initial_balance", initialBalance)
        }) {
            filter { eq("id", id) }
            // Without select() the response carries no rows, and the null check below would always
            // fail. An empty list means no row matched the id.
            select()
        }.decodeList<Account>().firstOrNull()
        if (updated == null) {
            error("No se guardó ningún cambio - la cuenta $id no se pudo actualizar.")
        }
    }

    /**
     * Cambia el tipo de cuenta. No toca nombre, saldo ni marca de predeterminada.
     */
    suspend fun setType(id: String, type: String) {
        postgrest.from("moneylog_accounts").update({
            set("account_type", type)
        }) {
            filter { eq("id", id) }
        }
    }

    /**
     * Marca [id] como cuenta predeterminada y desmarca cualquier otra predeterminada del
     * mismo usuario: deja como máximo una por usuario.
     */
    suspend fun setPrimary(id: String, userId: String) {
        // Primero apagar las que estén marcadas...
        postgrest.from("moneylog_accounts").update({
            set("is_primary", false)
        }) {
            // Only rows already marked primary are touched. This must run before the next update:
            // in the reverse order it would also clear the account just chosen.
            filter {
                eq("user_id", userId)
                eq("is_primary", true)
            }
        }
        // ...y encender la elegida.
        postgrest.from("moneylog_accounts").update({
            set("is_primary", true)
        }) {
            // This runs after the clearing step, so the chosen account ends up primary even if it
            // already was.
            filter { eq("id", id) }
        }
    }

    /**
     * Guarda en `moneylog_accounts` TODOS los datos de crédito de la cuenta:
     * límite, días de corte y de pago, meta de pago (fecha y monto), cuota
     * mensual, tasa mensual, cargo por sobregiro y los recordatorios de corte y
     * de pago (activado/desactivado y días de anticipación). Enviar `null` deja
     * el campo vacío.
     */
    suspend fun setCreditDetails(
        id: String,
        creditLimit: Double?,
        statementDay: Int?,
        paymentDueDay: Int?,
        payoffTargetDate: String? = null,
        payoffTargetAmount: Double? = null,
        monthlyFee: Double? = null,
        statementReminderEnabled: Boolean = false,
        statementReminderDaysBefore: Int? = null,
        paymentDueReminderEnabled: Boolean = false,
        paymentDueReminderDaysBefore: Int? = null,
        monthlyRate: Double? = null,
        overlimitFee: Double? = null
    ) {
        // Every column is written on each call, so an argument left at its default overwrites the
        // stored value with null or false. To change one field while keeping the others, pass all
        // the current values.
        postgrest.from("moneylog_accounts").update({
            set("credit_limit", creditLimit)
            set("statement_day", statementDay)
            set("payment_due_day", paymentDueDay)
            set("payoff_target_date", payoffTargetDate)
            set("payoff_target_amount", payoffTargetAmount)
            set("monthly_fee", monthlyFee)
            set("statement_reminder_enabled", statementReminderEnabled)
            set("statement_reminder_days_before", statementReminderDaysBefore)
            set("payment_due_reminder_enabled", paymentDueReminderEnabled)
            set("payment_due_reminder_days_before", paymentDueReminderDaysBefore)
            set("monthly_rate", monthlyRate)
            set("overlimit_fee", overlimitFee)
        }) {
            filter { eq("id", id) }
        }
    }

    /**
     * Guarda el abono mensual planeado de la cuenta. Con `null` se borra.
     */
    suspend fun setPlanMonthlyPayment(id: String, amount: Double?) {
        postgrest.from("moneylog_accounts").update({
            set("plan_monthly_payment", amount)
        }) {
            filter { eq("id", id) }
        }
    }

    /**
     * Because this lives in the companion object, callers joining the same flight can come from
     * different repository instances.
     */
    companion object {
        /** Compartido entre todas las instancias del repositorio. */
        private val visible = SingleFlight<List<Account>>()
    }
}
