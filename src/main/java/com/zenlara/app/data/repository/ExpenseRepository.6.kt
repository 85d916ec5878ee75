package com.zenlara.app.data.repository

import android.util.Log
import com.zenlara.app.accounts.TarjetaDelAviso
import com.zenlara.app.logging.LogSafe
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.query.Columns
import java.util.concurrent.CancellationException

class ExpenseRepository(private val postgrest: Postgrest) {

    companion object {
        private const val tabla = "moneylog_expenses"
    }

    /** Sólo el monto: corregir el importe sin tocar lo demás. */
    suspend fun updateAmount(id: String, amount: Double) {
        postgrest.from(tabla).update({
            set("amount", amount)
        }) { filter { eq("id", id) } }
    }

    /** Sólo la categoría: corregir en qué rubro cae un gasto. */
    suspend fun updateCategory(id: String, categoryId: String) {
        postgrest.from(tabla).update({
            set("category_id", categoryId)
        }) { filter { eq("id", id) } }
    }

    /**
     * Asigna (o quita, con null) la cuenta de un gasto. Cada cuenta representa
     * una tarjeta: a partir de acá la app aprende su número (ver aprenderTarjeta).
     */
    suspend fun updateAccount(id: String, accountId: String?) {
        postgrest.from(tabla).update({
            set("account_id", accountId)
        }) { filter { eq("id", id) } }
        // Aprender la tarjeta del gasto. Si la tarjeta antes pertenecía a otra
        // cuenta, se la quita (una tarjeta, un dueño).
        aprenderTarjeta(id, accountId)
    }

    /**
     * Aprende qué tarjeta es: toma el número del texto de la notificación del
     * gasto corregido y lo registra en la cuenta asignada, quitándolo de las
     * demás cuentas del usuario. También adopta a la cuenta los gastos previos
     * sin asignar con ese número.
     */
    private suspend fun aprenderTarjeta(expenseId: String, accountId: String?) {
        // Learning is best-effort: the account change is already saved, so any failure here is
        // only logged and never undoes it.
        try {
            val gasto = postgrest.from(tabla).select(Columns.list("user_id", "raw_notification_text")) {
                filter { eq("id", expenseId) }
            }.decodeList<AvisoDeUnGasto>().firstOrNull() ?: return
            val digitos = TarjetaDelAviso.digitos(gasto.rawNotificationText) ?: return

            val repo = AccountRepository()
            // Keeps one owner per card: the chosen account gains the digits, every other account
            // of the user loses them. With accountId null, every account loses them.
            repo.getAll(gasto.userId).forEach { cuenta ->
                val id = cuenta.id ?: return@forEach
                val contiene = digitos in cuenta.cardDigits
                if (id == accountId && !contiene) repo.setCardDigits(id, cuenta.cardDigits + digitos)
                if (id != accountId && contiene) repo.setCardDigits(id, cuenta.cardDigits - digitos)
            }

            // Only unassigned expenses of the same user are adopted, matching the digits anywhere
            // in their notification text. With accountId null this writes null over null.
            postgrest.from(tabla).update({ set("account_id", accountId) }) {
                filter {
                    eq("user_id", gasto.userId)
                    exact("account_id", null)
                    like("raw_notification_text", "%$digitos%")
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the catch below.
            throw e
        } catch (e: Exception) {
            Log.w("MoneyLog", "No se pudo aprender la tarjeta", LogSafe.of(e))
        }
    }

}
