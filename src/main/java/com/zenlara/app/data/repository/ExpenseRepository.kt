package com.zenlara.app.data.repository

import android.util.Log
import com.zenlara.app.accounts.AccountBalanceCalculator
import com.zenlara.app.accounts.CountableExpenses
import com.zenlara.app.accounts.TarjetaDelAviso
import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.local.AppDatabase
import com.zenlara.app.data.local.ExpenseEntity
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.AppNotification
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.net.SingleFlight
import com.zenlara.app.format.MoneyFormat
import com.zenlara.app.logging.LogSafe
import com.zenlara.app.logging.RemoteErrorLogger
import com.zenlara.app.notifications.dedup.DeduplicationEngine
import com.zenlara.app.notifications.dedup.StoredTransaction
import com.zenlara.app.notifications.parser.ParsedTransaction
import com.zenlara.app.notifications.parser.TransactionType
import com.zenlara.app.recurring.CobroDeRecurrente
import com.zenlara.app.recurring.PartesDeRecurrente
import com.zenlara.app.recurring.PaydaySlotShares
import com.zenlara.app.ui.manualentry.EntryTimestamps
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Count
import io.github.jan.supabase.postgrest.query.Order
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class ExpenseRepository(
    private val db: AppDatabase,
    private val dedupEngine: DeduplicationEngine = DeduplicationEngine(),
) {

    private val postgrest = SupabaseClientProvider.client.postgrest

    private suspend fun selectAllPages(userId: String?): List<Expense> =
        withContext(Dispatchers.IO) { selectAllPagesAqui(userId) }

    /**
     * Carga todas las filas de la nube aunque la API corte la respuesta.
     *
     * Si la API devuelve menos que el total real, se pagina con `range`
     * usando como paso el tamaño de la primera respuesta.
     */
    private suspend fun selectAllPagesAqui(userId: String?): List<Expense> {
        suspend fun paginaEn(desde: Long, paso: Long): List<Expense> =
            postgrest.from("moneylog_expenses")
                .select(Columns.ALL) {
                    if (userId != null) filter { eq("user_id", userId) }
                    // A fixed order by id keeps the ranges of successive requests from overlapping
                    // or skipping rows.
                    order("id", Order.ASCENDING)
                    range(desde, desde + paso - 1)
                }
                .decodeList<Expense>()

        val primera = postgrest.from("moneylog_expenses").select(Columns.ALL) {
            count(Count.EXACT)
            if (userId != null) filter { eq("user_id", userId) }
            order("id", Order.ASCENDING)
            range(0, PAGE_SIZE - 1)
        }
        val filas = primera.decodeList<Expense>().toMutableList()
        // Without a count there is no way to tell whether the reply was cut, so only the first
        // page is returned.
        val total = primera.countOrNull() ?: return filas

        if (filas.size >= total) return filas
        Log.w("MoneyLog", "moneylog_expenses vino cortada: ${filas.size} de $total filas. Paginando.")

        // The step is the size of the first reply, not PAGE_SIZE, because the server may return
        // fewer rows than requested. For example, with 2500 rows and a 500-row reply, the next
        // requests cover 500–999, 1000–1499, and so on.
        val paso = filas.size.toLong()
        // With an empty first page and a positive total, a zero step would request an empty range
        // and never advance.
        if (paso <= 0) return filas

        var desde = paso
        while (filas.size < total) {
            val pagina = paginaEn(desde, paso)
            // Stops when a page comes back empty, such as when rows are deleted during paging, so
            // the loop cannot spin forever.
            if (pagina.isEmpty()) break
            filas.addAll(pagina)
            // Advances by the rows actually received, so a short page is not skipped over.
            desde += pagina.size
        }
        return filas
    }

    /**
     * Transacciones del usuario dentro de ±[windowSeconds] de [around],
     * para el motor de deduplicación.
     */
    suspend fun getRecentForDedup(
        userId: String,
        around: Instant,
        windowSeconds: Long,
    ): List<StoredTransaction> {
        val rows = postgrest.from("moneylog_expenses")
            .select(Columns.ALL) {
                filter {
                    eq("user_id", userId)
                    // Both bounds are inclusive, giving a window of 2×windowSeconds. For example,
                    // 300 around 12:00:00 covers 11:55:00–12:05:00.
                    gte("occurred_at", Timestamps.format(around.minusSeconds(windowSeconds)))
                    lte("occurred_at", Timestamps.format(around.plusSeconds(windowSeconds)))
                }
            }
            .decodeList<Expense>()
        return rows.map {
            StoredTransaction(
                it.id.orEmpty(),
                it.amount,
                if (it.type == "income") TransactionType.INCOME else TransactionType.EXPENSE,
                it.merchant,
                it.matchedSources,
                Timestamps.parse(it.occurredAt),
            )
        }
    }

    suspend fun getAllForBalance(userId: String?): List<Expense> = selectAllPages(userId)

    /**
     * Todas las filas visibles para el balance. Sin [fresco] se reusa el
     * historial compartido en memoria; las cargas simultáneas se unen en una.
     */
    suspend fun getAllVisibleForBalance(fresco: Boolean = false): List<Expense> {
        val userId = SupabaseClientProvider.client.auth.currentUserOrNull()?.id
        if (!fresco) {
            val enMemoria = HistorialCompartido.leer(userId, System.currentTimeMillis())
            if (enMemoria != null) {
                Log.d("MoneyLog", "historial compartido: ${enMemoria.size} filas de memoria")
                return enMemoria
            }
        }
        // The version is taken before the fetch, so the saved rows carry the version from when
        // loading began.
        val version = HistorialCompartido.version()
        // No user filter is applied here. The user id serves only as the key for the in-memory
        // history.
        val filas = visibleForBalance.run { selectAllPages(null) }
        HistorialCompartido.guardar(userId, filas, System.currentTimeMillis(), version)
        return filas
    }


    /**
     * Toda escritura desde acá pasa por [dedupMutex] (ver KDoc arriba):
     * la lectura de `getRecentForDedup` + el insert/update no pueden
     * intercalarse con otra corrida.
     */
    suspend fun saveFromNotification(parsed: ParsedTransaction, occurredAt: Instant, rawText: String?, userId: String) {
        val expense = Expense(
            userId = userId,
            amount = parsed.amount,
            type = if (parsed.type == TransactionType.INCOME) "income" else "expense",
            categoryId = null,
            merchant = parsed.merchant,
            source = parsed.source,
            matchedSources = listOf(parsed.source),
            rawNotificationText = rawText,
            occurredAt = Timestamps.format(occurredAt)
        )

        suspend fun insertRows(rows: List<Expense>) {
            postgrest.from("moneylog_expenses").insert(rows)
            HistorialCompartido.invalidar()
        }

        // The lock is held across every network call below, so saves queue behind one another.
        dedupMutex.withLock {
            try {
                // Best-effort: se resuelve la tarjeta del aviso a una de las
                // cuentas del usuario. Si falla (salvo sin conexión) el gasto
                // entra igual, sin cuenta.
                val cuentaDelGasto = try {
                    TarjetaDelAviso.cuenta(
                        TarjetaDelAviso.digitos(rawText),
                        AccountRepository().getAll(userId)
                    )
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the coroutine is not turned into a missing
                    // account.
                    throw e
                } catch (e: Exception) {
                    // An offline error propagates to the outer catch, so the expense is cached
                    // locally rather than inserted without an account.
                    if (sinConexion(e)) throw e
                    null
                }
                val nuevo = expense.copy(accountId = cuentaDelGasto)

                // Busca un movimiento reciente (ventana de 180 s) que coincida con este aviso.
                val recent = getRecentForDedup(userId, occurredAt, 180L)
                val match = dedupEngine.findMatch(recent, parsed, occurredAt)

                if (match == null) {
                    // Gasto nuevo: se liga a un cobro recurrente (si lo hay)
                    // antes de insertarlo.
                    val (cargoConLiga, fuente) = ligarARecurrente(nuevo)
                    // The insert comes first. If it throws, the recurring charge is left
                    // unadjusted.
                    insertRows(listOf(cargoConLiga))
                    // A null source means no recurring charge was linked.
                    if (fuente == null) return@withLock
                    // Con coincidencia, se ajusta el recurrente con el gasto guardado.
                    ajustarRecurrente(fuente, cargoConLiga)
                    return@withLock
                }

                // Mismo source ya presente en la ventana: se guarda como duplicado en vez de mergear.
                if (match.matchedSources.contains(parsed.source)) {
                    // A second notice from the same source in the window becomes its own row
                    // flagged as duplicate. The match is left unchanged.
                    insertRows(listOf(nuevo.copy(isDuplicate = true)))
                    return@withLock
                }

                val merged = dedupEngine.merge(match, parsed)
                // Only merchant and matched_sources change. The match keeps its amount, type and
                // time.
                postgrest.from("moneylog_expenses").update({
                    set("merchant", merged.merchant)
                    set("matched_sources", merged.matchedSources)
                }) {
                    filter { eq("id", merged.id) }
                }
                HistorialCompartido.invalidar()
            } catch (e: Exception) {
                // Sin conexión: se guarda localmente y se registra el error.
                if (sinConexion(e)) {
                    // The original `expense` is cached, so the local copy has no account and
                    // no recurring link.
                    cacheLocally(expense)
                    RemoteErrorLogger.log("ExpenseRepository.saveFromNotification", e.message ?: "IOException sin mensaje", userId)
                } else throw e
            }
        }
    }

    suspend fun saveManual(
        amount: Double,
        type: TransactionType,
        categoryId: String?,
        occurredAt: Instant,
        userId: String,
        source: String = "manual",
        accountId: String? = null,
        merchant: String? = null,
        pricePerLiter: Double? = null,
        // Cobro de un cargo recurrente: si viene, se liga directo a esa
        // plantilla. En null aplica el flujo normal de coincidencia según
        // la fuente.
        recurringExpenseId: String? = null,
        quantity: Double? = null
    ): Boolean {
        val expense = Expense(
            userId = userId,
            amount = amount,
            type = if (type == TransactionType.INCOME) "income" else "expense",
            categoryId = categoryId,
            accountId = accountId,
            merchant = merchant?.takeIf { it.isNotBlank() },
            source = source,
            sourceMessageIds = listOf(source),
            pricePerLiter = pricePerLiter,
            quantity = quantity,
            occurredAt = Timestamps.format(occurredAt)
        )
        // Returns true when the row reached the server and false when it was only cached offline.
        // Any error other than a lost connection propagates to the caller.
        return try {
            // Only manual and receipt sources go through automatic matching against recurring
            // templates. Any other source is saved unlinked.
            val (final, cobro) = when {
                // Cobro de recurrente explícito: se liga a esa plantilla.
                recurringExpenseId != null -> {
                    val ligado = expense.copy(recurringExpenseId = recurringExpenseId)
                    val todas = RecurringExpenseRepository().getAll(userId)
                    val plantilla = todas.firstOrNull { it.id == recurringExpenseId }
                    // An unknown template id still links the expense, but with no match nothing
                    // gets adjusted.
                    ligado to plantilla?.let { CobroDeRecurrente.Coincidencia(it, null) }
                }
                source in setOf("manual", "receipt") -> ligarARecurrente(expense)
                else -> expense to null
            }
            postgrest.from("moneylog_expenses").insert(listOf(final))
            // The shared history no longer matches the table, so the next read downloads again.
            HistorialCompartido.invalidar()
            // The template is adjusted only after the insert succeeds, so a failed insert never
            // changes it.
            if (cobro != null) ajustarRecurrente(cobro, final)
            true
        } catch (e: Exception) {
            if (!sinConexion(e)) throw e
            // Sin conexión: se guarda en caché local.
            cacheLocally(expense.copy(recurringExpenseId = recurringExpenseId))
            RemoteErrorLogger.log(
                origen = "ExpenseRepository.saveManual",
                mensaje = e.message ?: "IOException sin mensaje",
                userId = userId
            )
            false
        }
    }

    /**
     * Cobro de un gasto recurrente, guardado como gasto manual enlazado al
     * concepto por `recurring_expense_id`. Si en el rango (el mes, o unos días
     * alrededor de la fecha si es partido) ya hay un gasto del concepto, no se
     * duplica. Devuelve true si se resolvió con conexión y false si no había
     * conexión (se encola localmente salvo que ya estuviera encolado).
     */
    suspend fun saveCobroDeRecurrente(
        userId: String,
        recurrenteId: String,
        nombre: String,
        monto: Double,
        fecha: LocalDate,
        accountId: String?,
        categoryId: String?,
        partido: Boolean
    ): Boolean {
        val zone = ZoneId.systemDefault()
        // Hoy: la hora actual; otra fecha: mediodía de ese día.
        val instant = if (fecha == LocalDate.now()) Instant.now()
            else fecha.atTime(12, 0).atZone(zone).toInstant()
        val expense = Expense(
            userId = userId, amount = monto, type = "expense",
            categoryId = categoryId, accountId = accountId,
            title = nombre.trim(), titleSource = "manual",
            tags = listOf("manual"),
            recurringExpenseId = recurrenteId,
            occurredAt = Timestamps.format(instant)
        )

        try {
            val month = YearMonth.from(fecha)
            val rangoGastos = if (partido) {
                // For a split charge, the window is the three days before through the three days
                // after the date, with the end excluded.
                fecha.minusDays(3) to fecha.plusDays(4)
            } else {
                // Outside a split charge, the range runs from three days before the 1st of the
                // month up to, but not including, the 1st of the next month. A charge paid up to
                // three days early still counts for this month.
                month.atDay(1).minusDays(3) to month.plusMonths(1).atDay(1)
            }
            val existentes = postgrest.from("moneylog_expenses")
                .select(Columns.list("recurring_expense_id")) {
                    filter {
                        eq("recurring_expense_id", recurrenteId)
                        // Both bounds are local midnight in the same zone as the instant, so the
                        // range and the stored timestamp agree. The lt below keeps the end
                        // exclusive.
                        gte("occurred_at", Timestamps.format(rangoGastos.first.atStartOfDay(zone).toInstant()))
                        lt("occurred_at", Timestamps.format(rangoGastos.second.atStartOfDay(zone).toInstant()))
                    }
                }
                .decodeList<RecurrenteDeUnGasto>()

            /** Con conexión: si ya hay un gasto de este concepto en el rango, no duplicar. */
            if (existentes.isEmpty()) {
                postgrest.from("moneylog_expenses").insert(expense)
                HistorialCompartido.invalidar()
            }
            // It returns true even when a duplicate meant nothing was inserted.
            return true
        } catch (e: Exception) {
            // Only offline failures fall through to the local queue. Any other error reaches the
            // caller.
            if (!sinConexion(e)) throw e
        }

        /** Sin conexión: anti-duplicado local (lo ya encolado cuenta). */
        val pendientes = db.expenseDao().getUnsynced()
        // This check ignores the date. Any unsynced expense for this concept blocks a new queued
        // one.
        if (pendientes.any { it.recurringExpenseId == recurrenteId }) return false
        cacheLocally(expense)
        return false
    }

    /**
     * Registro de una transferencia entre dos cuentas. Es double-entry sin
     * tocar moneylog_accounts: dos movimientos gemelos. La cuenta origen baja
     * (type=expense) y la destino sube (type=income).
     */
    suspend fun saveTransfer(
        userId: String,
        fromAccountId: String,
        fromAccountName: String,
        toAccountId: String,
        toAccountName: String,
        amount: Double,
        occurredAt: Instant
    ) {
        postgrest.from("moneylog_expenses").insert(
            transferencia(userId, fromAccountId, fromAccountName, toAccountId, toAccountName, amount, occurredAt)
        )
        HistorialCompartido.invalidar()
    }

    /** Los dos movimientos gemelos de una transferencia, marcados con la fuente y el tag "transfer". */
    fun transferencia(
        userId: String,
        fromAccountId: String,
        fromAccountName: String,
        toAccountId: String,
        toAccountName: String,
        amount: Double,
        occurredAt: Instant
    ): List<Expense> {
        val timestamp = Timestamps.format(occurredAt)
        val tags = listOf("transfer")
        // Both entries carry the same positive amount and timestamp. The type alone sets the
        // direction.
        return listOf(
            Expense(
                userId = userId, amount = amount, type = "expense",
                categoryId = null,
                accountId = fromAccountId, title = "Transferencia → $toAccountName",
                source = "transfer", titleSource = "transfer", tags = tags,
                occurredAt = timestamp
            ),
            Expense(
                userId = userId, amount = amount, type = "income",
                categoryId = null,
                accountId = toAccountId, title = "Transferencia de $fromAccountName",
                source = "transfer", titleSource = "transfer", tags = tags,
                occurredAt = timestamp
            )
        )
    }

    suspend fun insert(expense: Expense) {
        postgrest.from(TABLE).insert(expense)
    }

    suspend fun insertAll(expenses: List<Expense>) {
        // Skips the request when the list is empty.
        if (expenses.isEmpty()) return
        postgrest.from(TABLE).insert(expenses)
    }

    /** Inserta los gastos de `unidades` en lotes de al menos 500 filas y llama a `onLote` tras
     *  CADA lote insertado, con las unidades ya persistidas. Así, si un lote falla, el llamador
     *  ya sabe qué se guardó antes. `gastosDe` da los gastos que produce cada unidad, para
     *  trocear por filas reales y no por unidades. */
    suspend fun <T> insertarEnLotes(
        unidades: List<T>,
        gastosDe: (T) -> List<Expense>,
        onLote: (List<T>) -> Unit,
    ) {
        var lote = mutableListOf<T>()
        var acumuladas = 0
        for (unidad in unidades) {
            lote += unidad
            acumuladas += gastosDe(unidad).size
            // The batch closes once it reaches 500 rows or more, so batches can exceed 500. For
            // example, units giving 200, 200 and 200 expenses close one batch of 600 rows. A
            // single unit is never split, and `gastosDe` runs again in the flatMap, so it must
            // return the same list each time.
            if (acumuladas >= 500) {
                postgrest.from(TABLE).insert(lote.flatMap(gastosDe))
                // Runs only after the insert returns. If the insert throws, this batch is never
                // reported, but earlier batches already were.
                onLote(lote)
                lote = mutableListOf()
                acumuladas = 0
            }
        }
        // Sends the leftover of fewer than 500 rows. An empty `unidades` makes no request.
        if (lote.isNotEmpty()) {
            postgrest.from(TABLE).insert(lote.flatMap(gastosDe))
            onLote(lote)
        }
    }

    suspend fun getAll(): List<Expense> =
        postgrest.from(TABLE).select().decodeList()

    suspend fun getByAccount(accountId: String): List<Expense> =
        postgrest.from(TABLE).select {
            filter { Expense::accountId eq accountId }
            // Newest first.
            order("occurred_at", Order.DESCENDING)
        }.decodeList()

    suspend fun getCurrentMonth(userId: String, from: Instant): List<Expense> =
        postgrest.from(TABLE).select {
            filter {
                Expense::userId eq userId
                // No upper bound, so rows dated after now are included too.
                gte("occurred_at", Timestamps.format(from))
            }
        }.decodeList()

    /** Si hay algún ingreso del usuario desde `since` que no venga de un origen del sistema
     *  (transferencia, deuda, décimo, bono) ni de una categoría de `idsDeNegocio`. */
    suspend fun hasIncomeSince(userId: String, since: Instant, idsDeNegocio: Set<String> = emptySet()): Boolean =
        postgrest.from(TABLE).select {
            filter {
                eq("user_id", userId)
                eq("type", "income")
                gte("occurred_at", Timestamps.format(since))
            }
        }.decodeList<Expense>().any {
            it.source !in setOf("transfer", "debt", "decimo", "bono") && it.categoryId !in idsDeNegocio
        }

    /** Asignaciones de nómina (`source = payday`) del usuario desde `since`. */
    suspend fun getPaydayHistory(userId: String, since: Instant): List<Expense> =
        postgrest.from(TABLE).select {
            filter {
                eq("user_id", userId)
                eq("source", "payday")
                gte("occurred_at", Timestamps.format(since))
            }
        }.decodeList()

    /** Gastos del usuario en el rango [from, until). */
    suspend fun getInRange(userId: String, from: Instant, until: Instant): List<Expense> =
        postgrest.from(TABLE).select {
            filter {
                Expense::userId eq userId
                gte("occurred_at", Timestamps.format(from))
                // The end is exclusive, so back-to-back month ranges never count the same row
                // twice.
                lt("occurred_at", Timestamps.format(until))
            }
        }.decodeList()

    /** Borra lo sembrado con `seedId` para el usuario en el rango [from, until). */
    suspend fun deleteSeededOfMonth(userId: String, seedId: String, from: Instant, until: Instant) {
        postgrest.from(TABLE).delete {
            filter {
                Expense::userId eq userId
                Expense::seedId eq seedId
                gte("occurred_at", Timestamps.format(from))
                lt("occurred_at", Timestamps.format(until))
            }
        }
    }

    /** Borra todos los movimientos de la cuenta. */
    suspend fun deleteAllOfAccount(accountId: String) {
        postgrest.from(TABLE).delete { filter { eq("account_id", accountId) } }
    }

    /** Registra unas vacaciones como ingreso de la cuenta, con los pagos que cubren. */
    suspend fun saveVacaciones(userId: String, amount: Double, occurredAt: Instant, accountId: String, cubrePagos: Int) {
        postgrest.from(TABLE).insert(
            listOf(
                Expense(
                    userId = userId,
                    amount = amount,
                    type = "income",
                    accountId = accountId,
                    source = "vacaciones",
                    tags = listOf("vacaciones"),
                    cubrePagos = cubrePagos,
                    occurredAt = Timestamps.format(occurredAt),
                )
            )
        )
        HistorialCompartido.invalidar()
    }

    /** Total de nóminas cubiertas por los movimientos de la cuenta, sin contar las vacaciones. */
    suspend fun getPaidTotal(accountId: String): Double =
        getByAccount(accountId)
            .filter { it.source != "vacaciones" }
            .sumOf { it.coveredNominas ?: 0.0 }

    suspend fun update(expense: Expense) {
        postgrest.from(TABLE).update(expense) { filter { Expense::id eq expense.id } }
        HistorialCompartido.invalidar()
    }

    suspend fun delete(id: String) {
        postgrest.from(TABLE).delete { filter { eq("id", id) } }
        HistorialCompartido.invalidar()
    }

    /** Borra los gastos uno a uno. */
    suspend fun deleteAll(expenses: List<Expense>) {
        // Deletes go out one request at a time, in order. If one fails, the earlier ones stay
        // deleted and the rest are never sent.
        expenses.mapNotNull { it.id }.forEach { delete(it) }
    }

    /** Sólo el monto: corregir el importe sin tocar lo demás. */
    suspend fun updateAmount(id: String, amount: Double) {
        postgrest.from(tabla).update({
            set("amount", amount)
        }) { filter { eq("id", id) } }
        HistorialCompartido.invalidar()
    }

    /** Sólo la categoría: corregir en qué rubro cae un gasto. */
    suspend fun updateCategory(id: String, categoryId: String) {
        postgrest.from(tabla).update({
            set("category_id", categoryId)
        }) { filter { eq("id", id) } }
        HistorialCompartido.invalidar()
    }

    /**
     * Asigna (o quita, con null) la cuenta de un gasto. Cada cuenta representa
     * una tarjeta: a partir de acá la app aprende su número (ver aprenderTarjeta).
     */
    suspend fun updateAccount(id: String, accountId: String?) {
        postgrest.from(tabla).update({
            set("account_id", accountId)
        }) { filter { eq("id", id) } }
        HistorialCompartido.invalidar()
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

    /**
     * Replace [original] with one row per `(categoryId, amount)` pair.
     * If [parts] has exactly one entry, the existing row is updated in place
     * with that amount and category. Otherwise a copy of the original (without
     * its id) is inserted for each part, and then the original row is deleted.
     */
    suspend fun splitInto(
        original: Expense,
        parts: List<Pair<String, Double>>
    ) {
        // An expense without an id has no row to match, so nothing is changed.
        val originalId = original.id ?: return
        // A single part keeps the original row and its id, with no insert or delete.
        if (parts.size == 1) {
            val (catId, amount) = parts[0]
            postgrest.from(TABLE).update({
                set("amount", amount)
                set("category_id", catId)
            }) {
                filter { eq("id", originalId) }
            }
            HistorialCompartido.invalidar()
            return
        }
        val newRows = parts.map { (catId, amount) ->
            original.copy(id = null, categoryId = catId, amount = amount)
        }
        postgrest.from(TABLE).insert(newRows)
        // The delete runs only after the insert returns, so a failed insert throws first and
        // leaves the original row in place.
        postgrest.from(TABLE).delete { filter { eq("id", originalId) } }
        HistorialCompartido.invalidar()
    }

    suspend fun updateMerchant(id: String, merchant: String?) {
        postgrest.from(TABLE).update({
            // A blank merchant is stored as null.
            set("merchant", merchant?.takeIf { it.isNotBlank() })
        }) {
            filter { eq("id", id) }
        }
        HistorialCompartido.invalidar()
    }

    /**
     * Marca [expense] con el recurrente del que salió, si lo hay. Best-effort:
     * cualquier falla deja el gasto sin vincular y se registra en el log.
     * Solo se buscan recurrentes para gastos con comercio.
     */
    private suspend fun ligarARecurrente(
        expense: Expense
    ): Pair<Expense, CobroDeRecurrente.Coincidencia?> {
        val merchant = expense.merchant
        if (expense.type != "expense" || merchant.isNullOrBlank()) {
            return expense to null
        }
        return try {
            val pagado = Timestamps.parse(expense.occurredAt)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
            val mes = YearMonth.from(pagado)
            val recurrentes = RecurringExpenseRepository().getAll(expense.userId)
            // With no active recurring expense nothing can match, so the month query is skipped.
            if (recurrentes.none { it.active }) {
                return expense to null
            }
            // Recurrentes ya vinculados a algún gasto del mismo mes.
            val zona = ZoneId.systemDefault()
            val yaVinculados = postgrest.from(TABLE_NAME)
                .select(Columns.list("recurring_expense_id")) {
                    filter {
                        eq("user_id", expense.userId)
                        // Half-open window in the same zone used for the payment date: a March
                        // payment queries from March 1 00:00 up to, not including, April 1 00:00.
                        gte("occurred_at", Timestamps.format(mes.atDay(1).atStartOfDay(zona).toInstant()))
                        lt("occurred_at", Timestamps.format(mes.plusMonths(1).atDay(1).atStartOfDay(zona).toInstant()))
                    }
                }
                .decodeList<RecurrenteDeUnGasto>()
                .mapNotNull { it.recurringExpenseId }
                .toSet()
            // Per-slot shares are loaded only when some recurring expense is split; otherwise the
            // even split is used.
            val repartos = if (
                recurrentes.any { PartesDeRecurrente.esPartido(it) }
            ) {
                PaydaySlotShares
                    .load(expense.userId, this)
            } else {
                PaydaySlotShares.EVEN
            }
            val coincidencia = CobroDeRecurrente.buscar(
                monto = expense.amount,
                esGasto = true,
                comercio = merchant,
                fecha = pagado,
                recurrentes = recurrentes,
                yaCobrados = yaVinculados,
                partes = repartos
            )
            if (coincidencia == null) {
                expense to null
            } else {
                val recurrente = coincidencia.recurrente
                // La categoría ya elegida manda; sin ella, el recurrente
                // sugiere la suya. El comercio no se toca.
                expense.copy(
                    categoryId = expense.categoryId ?: recurrente.categoryId,
                    recurringExpenseId = recurrente.id
                ) to coincidencia
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate; otherwise the generic catch below would swallow it and
            // return the expense as if the lookup had just failed.
            throw e
        } catch (e: Exception) {
            Log.e(
                "MoneyLog",
                "No se pudo buscar el recurrente del cobro",
                LogSafe.of(e)
            )
            // Any failure saves the expense unlinked rather than failing the save.
            expense to null
        }
    }

    private suspend fun ajustarRecurrente(cobro: CobroDeRecurrente.Coincidencia, expense: Expense) {
        val rec = cobro.recurrente
        // Without an id there is no row to update, so nothing is adjusted.
        val recId = rec.id ?: return
        try {
            // Aprende la palabra: la próxima notificación con esta palabra la reconoce sola.
            cobro.palabraNueva?.let { palabra ->
                if (rec.matchKeyword.isNullOrBlank()) {
                    // An existing keyword is never overwritten; only an empty one is filled.
                    postgrest.from("moneylog_recurring_expenses").update({
                        set("match_keyword", palabra)
                    }) { filter { eq("id", recId) } }
                }
            }
            // The month is taken in the device's time zone, so a charge near midnight on a month's
            // last day may count toward the following month.
            val month = YearMonth.from(
                Timestamps.parse(expense.occurredAt).atZone(ZoneId.systemDefault()).toLocalDate(),
            )
            // De un cobro partido no se adivina el total: la partida no corrige la cuota acordada.
            if (!PartesDeRecurrente.esPartido(rec)) {
                // Lo único que se "aprende" es su precio real: la cuota cobrada prevalece sobre
                // lo que el usuario haya escrito. Una cuota variable cobra el monto del mes;
                // una fija, el monto del recurrente.
                if (rec.isVariable) {
                    RecurringExpenseAmountRepository().setAmount(expense.userId, recId, month, expense.amount)
                } else if (abs(expense.amount - rec.amount) > 0.005) {
                    postgrest.from("moneylog_recurring_expenses").update({
                        set("amount", expense.amount)
                    }) { filter { eq("id", recId) } }
                    // Nunca en silencio: si el banco cobró otra cuota, el usuario se entera.
                    val era = MoneyFormat.full(rec.amount)
                    val ahora = MoneyFormat.full(expense.amount)
                    // Runs after the amount update, so if this insert fails the new amount stays
                    // saved and the error is only logged.
                    postgrest.from("moneylog_notifications").insert(
                        listOf(
                            AppNotification(
                                userId = expense.userId,
                                type = "recurring_amount_changed",
                                title = "Recurrente",
                                message = "${rec.name} ahora cuesta \$$ahora (antes \$$era). Lo ajusté con el cobro real.",
                            ),
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate; without this rethrow the generic catch below
            // would swallow it and keep the coroutine running.
            throw e
        } catch (e: Exception) {
            // Failures are only logged, so a failed adjustment never fails the caller that is
            // saving the expense.
            Log.e("MoneyLog", "No se pudo ajustar el recurrente", LogSafe.of(e))
        }
    }

    /** True solo cuando el fallo es de conexión. */
    fun sinConexion(e: Throwable): Boolean = e is java.io.IOException || e is io.github.jan.supabase.exceptions.HttpRequestException

    /** Guarda el gasto en el caché local como pendiente de sincronizar. */
    private suspend fun cacheLocally(expense: Expense) {
        db.expenseDao().insert(
            ExpenseEntity(
                amount = expense.amount,
                type = expense.type,
                categoryId = expense.categoryId,
                accountId = expense.accountId,
                merchant = expense.merchant,
                source = expense.source,
                matchedSourcesJson = Json.encodeToString(
                    ListSerializer(String.serializer()),
                    expense.matchedSources,
                ),
                rawNotificationText = expense.rawNotificationText,
                occurredAtEpochSeconds = Timestamps.parse(expense.occurredAt).epochSecond,
                synced = false,
                recurringExpenseId = expense.recurringExpenseId,
            ),
        )
    }

    /**
     * The entity stores no user, so every pending row is returned with the given userId.
     */
    suspend fun pendientesLocales(userId: String): List<Expense> =
        db.expenseDao().getUnsynced().map { entity ->
            Expense(
                userId = userId,
                amount = entity.amount,
                type = entity.type,
                categoryId = entity.categoryId,
                accountId = entity.accountId,
                merchant = entity.merchant,
                source = entity.source,
                matchedSources = Json.decodeFromString(
                    ListSerializer(String.serializer()),
                    entity.matchedSourcesJson,
                ),
                rawNotificationText = entity.rawNotificationText,
                recurringExpenseId = entity.recurringExpenseId,
                occurredAt = Timestamps.format(Instant.ofEpochSecond(entity.occurredAtEpochSeconds)),
            )
        }

    /**
     * Flushes pending offline cache entries to the server.
     *
     * A shared [Mutex] prevents concurrent flushes, so two callers cannot both
     * insert the same unsynced rows between getUnsynced() and markSynced().
     * Rows that fail because there is no connection stay unsynced for a later run.
     */
    suspend fun syncPendingCache(userId: String) {
        syncMutex.withLock {
            val pending = db.expenseDao().getUnsynced()
            // A matchedSourcesJson that fails to decode throws before the try and ends the flush
            // the same way.
            for (entity in pending) {
                // Built from the entity fields so the row carries the caller's userId.
                val expense = Expense(
                    userId = userId,
                    amount = entity.amount,
                    type = entity.type,
                    categoryId = entity.categoryId,
                    accountId = entity.accountId,
                    merchant = entity.merchant,
                    source = entity.source,
                    matchedSources = Json.decodeFromString<List<String>>(entity.matchedSourcesJson),
                    rawNotificationText = entity.rawNotificationText,
                    occurredAt = Timestamps.format(Instant.ofEpochSecond(entity.occurredAtEpochSeconds)),
                    recurringExpenseId = entity.recurringExpenseId,
                )
                try {
                    postgrest.from("moneylog_expenses").insert(listOf(expense))
                    HistorialCompartido.invalidar()
                    // Marked only after the insert returns; if marking throws, the row stays
                    // unsynced and is inserted again on the next run.
                    db.expenseDao().markSynced(entity.id)
                } catch (e: Exception) {
                    // Any other error ends the flush, leaving this and later rows unsynced;
                    // earlier rows keep their synced mark.
                    if (!sinConexion(e)) throw e
                }
            }
        }
    }

    @Serializable
    private data class AvisoDeUnGasto(
        @SerialName("user_id") val userId: String,
        @SerialName("raw_notification_text") val rawNotificationText: String? = null,
    )

    // Row holding only the recurring expense an expense belongs to.
    @Serializable
    private data class RecurrenteDeUnGasto(
        @SerialName("recurring_expense_id") val recurringExpenseId: String? = null
    )

    companion object {
        /** Tamaño de la primera pagina pedida a PostgREST. */
        private const val PAGE_SIZE = 1000L

        private val visibleForBalance = SingleFlight<List<Expense>>()

        /**
         * Serializa las corridas de `saveFromNotification` dentro de un mismo
         * proceso. Sin serialización, dos avisos del mismo movimiento que
         * llegan a la vez harían "leo recientes → ninguna ve a la otra →
         * ambas insertan como nuevas" y el dedup engine nunca tendría la
         * oportunidad de mergear. Es estático para que todas las instancias
         * de ExpenseRepository compartan el mismo candado.
         */
        private val dedupMutex = Mutex()

        /**
         * Held in the companion, so one lock covers every ExpenseRepository instance in the
         * process.
         */
        private val syncMutex = Mutex()

        private const val TABLE = "moneylog_expenses"

        private const val tabla = "moneylog_expenses"

        private const val TABLE_NAME = "moneylog_expenses"
    }

    /**
     * Saldo de hoy de la tarjeta [cuenta], el ancla de su plan de pago (PlanDeTarjeta.de);
     * null si la cuenta no es de crédito.
     */
    suspend fun anclajePlan(cuenta: Account): Double? {
        val id = cuenta.id ?: return null
        if (cuenta.accountType != "credit") return null
        return CountableExpenses.totalBalance(getByAccount(id), listOf(cuenta))
    }

    /**
     * Transferencia del diálogo de Cuentas: los dos movimientos gemelos de [saveTransfer] (hoy a la
     * hora actual; otra fecha, al mediodía de [date]) y, si hay [metaId], el mismo monto como aporte
     * a esa meta de ahorro.
     * Devuelve el monto movido.
     */
    suspend fun transferirEntreCuentas(
        userId: String,
        cuentaOrigenId: String,
        cuentaDestinoId: String,
        amount: Double,
        date: String,
        description: String,
        metaId: String?
    ): Result<Double> = try {
        if (amount <= 0.0) throw IllegalArgumentException("Escribe un monto mayor que cero.")
        val cuentas = AccountRepository().getAll(userId)
        val origen = cuentas.first { it.id == cuentaOrigenId }
        val destino = cuentas.first { it.id == cuentaDestinoId }
        saveTransfer(
            userId, cuentaOrigenId, origen.name, cuentaDestinoId, destino.name, amount,
            EntryTimestamps.forDate(LocalDate.parse(date), isExpense = true)
        )
        if (metaId != null) SavingsGoalRepository().addContribution(metaId, amount)
        Result.success(amount)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("MoneyLog", "No se pudo transferir", LogSafe.of(e))
        Result.failure(if (e is IllegalArgumentException) e else Exception("No se pudo hacer la transferencia."))
    }

    /** Saldo de hoy de cada cuenta propia: saldo inicial más los movimientos ya ocurridos. */
    suspend fun getOwnSaldosPorCuenta(userId: String): Map<String, Double> {
        val movimientos = getAllForBalance(userId).filter { CountableExpenses.yaOcurrio(it) }
        return AccountRepository().getAll(userId).mapNotNull { cuenta ->
            val id = cuenta.id ?: return@mapNotNull null
            id to AccountBalanceCalculator.currentBalance(
                cuenta.initialBalance,
                movimientos.filter { it.accountId == id }.map { if (it.type == "income") it.amount else -it.amount }
            )
        }.toMap()
    }

    /**
     * Nómina del día de pago: ingreso `source = payday` sembrado con [id] y [monthKey]; guardarla
     * otra vez ese día reemplaza la anterior.
     */
    suspend fun guardarIngresoDeNomina(userId: String, id: String, monthKey: String, paydayDate: LocalDate, amount: Double, accountId: String?) {
        val zone = ZoneId.systemDefault()
        val seed = "$id:$monthKey"
        deleteSeededOfMonth(userId, seed, paydayDate.atStartOfDay(zone).toInstant(), paydayDate.plusDays(1).atStartOfDay(zone).toInstant())
        insert(
            Expense(
                userId = userId, amount = amount, type = "income", accountId = accountId, source = "payday",
                seedId = seed, occurredAt = Timestamps.format(paydayDate.atTime(12, 0).atZone(zone).toInstant()),
            )
        )
        HistorialCompartido.invalidar()
    }

    /**
     * Monto real de un recurrente variable que se cierra el día de pago: queda como monto del mes,
     * como gasto ligado al recurrente y como monto de su ítem en la lista.
     */
    suspend fun guardarGastoCerradoHoy(
        userId: String, id: String, monthKey: String, paydayDate: LocalDate,
        item: com.zenlara.app.data.model.PaydayChecklistItem, amount: Double, cuentaDelPagoId: String?,
    ) {
        RecurringExpenseAmountRepository().setAmount(userId, id, YearMonth.parse(monthKey), amount)
        insert(
            Expense(
                userId = userId, amount = amount, type = "expense", accountId = cuentaDelPagoId, source = "manual",
                recurringExpenseId = id, occurredAt = Timestamps.format(paydayDate.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()),
            )
        )
        item.id?.let { PaydayChecklistRepository().setAmount(it, amount) }
        HistorialCompartido.invalidar()
    }
}
