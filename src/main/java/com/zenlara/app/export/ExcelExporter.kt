/*
 * Builds .xlsx workbooks with fastexcel, streamed straight to an OutputStream: a fill-in template
 * with sample rows and a full export of the user's data. Each sheet follows the same order: create
 * it, write a bold frozen header through encabezado, write data rows from row 1, format money or
 * date columns through formatoDeColumna, then finish it before the next sheet begins. The full
 * export first builds lookups shared by every sheet: category id to full route, account id to
 * name, and the net movement per account. The small `when` helpers turn stored codes into Spanish
 * labels and pass unknown codes through unchanged.
 */
package com.zenlara.app.export

import com.zenlara.app.categories.RutaDeCategoria
import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense
import com.zenlara.app.data.model.InformalDebt
import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.model.SavingsGoal
import java.io.OutputStream
import java.time.ZoneId
import org.dhatim.fastexcel.Workbook
import org.dhatim.fastexcel.Worksheet

/**
 * Genera el Excel exportable del usuario (fastexcel, escrito en streaming a un
 * OutputStream). Las categorías salen por su RUTA jerárquica completa.
 */
object ExcelExporter {

    /**
     * These are Excel number-format codes applied to cells, not java.time patterns.
     */
    private const val FORMATO_FECHA = "yyyy-mm-dd"
    private const val FORMATO_MONTO = "#,##0.00"

    /** Escribe la fila de encabezados (en negrita) y la deja fija; los datos empiezan en la fila 1. */
    private fun encabezado(ws: Worksheet, headers: List<String>) {
        // The list position becomes the column index, so header order fixes the column layout the
        // data loops must match.
        headers.forEachIndexed { col, h ->
            ws.value(0, col, h)
            ws.style(0, col).bold().set()
        }
        // No columns are frozen, only the first row, so the headers stay visible while scrolling.
        ws.freezePane(0, 1)
    }

    /** Aplica un formato numérico a toda una columna de datos (fila 2 hasta `lastRow`). */
    private fun formatoDeColumna(ws: Worksheet, col: Int, lastRow: Int, format: String) {
        // lastRow equals the number of data rows because data starts at row 1, so 3 rows give the
        // range 1..3. With 0 rows the range would be 1..0.
        if (lastRow < 1) return // sin datos, no hay rango
        ws.range(1, col, lastRow, col).style().format(format).set()
    }

    /**
     * A null code becomes an empty cell, and an unrecognized code is shown as stored.
     */
    private fun tipoDeCuentaEnEspanol(type: String?): String = when (type) {
        "credit" -> "Crédito"; "cash" -> "Efectivo"; "checking" -> "Corriente"; "savings" -> "Ahorro"; else -> type ?: ""
    }

    private fun redondeoEnEspanol(rule: String?): String = when (rule) {
        "none" -> "Día exacto"; "forward" -> "Día después (lunes)"; "backward" -> "Día antes (viernes)"; else -> rule ?: ""
    }

    private fun tipoDeHorarioEnEspanol(type: String?): String = when (type) {
        "flexible" -> "Flexible"; "monthly" -> "Mensual"; "biweekly" -> "Quincenal"; "biweekly_weekday" -> "Cada 2 semanas"; else -> type ?: ""
    }

    /**
     * Unlike the helpers above, this one takes a non-null code, and any unlisted value is returned
     * as is.
     */
    private fun prioridadEnEspanol(raw: String): String = when (raw) {
        "esencial" -> "Esencial"; "importante" -> "Importante"; "ocio" -> "Ocio"; "variable" -> "Variable"; else -> raw
    }

    /** Entrega una PLANTILLA (.xlsx) que el usuario puede llenar con lo que quiera migrar.
     *  Las tres hojas, en el orden en que conviene usarlas. */
    fun exportTemplate(output: OutputStream) {
        // These are the application name and version written into the workbook metadata.
        val wb = Workbook(output, "Hey Yuto", "1.0")

        // 1) Movimientos — el historial.
        val mov = wb.newWorksheet("Movimientos")
        encabezado(mov, listOf("Fecha", "Tipo", "Monto", "Categoría", "Cuenta", "Descripción"))
        // The sample date is written as text, not as a date cell, while the amount is a real
        // number.
        mov.value(1, 0, "2026-09-01"); mov.value(1, 1, "Gasto"); mov.value(1, 2, 150.0)
        mov.value(1, 3, "Comida"); mov.value(1, 4, "Efectivo"); mov.value(1, 5, "Café con Ana")
        mov.finish()

        // 2) Cuentas — de dónde sale el dinero y cuánto hay en cada una. El saldo va acá,
        //    no en los movimientos.
        val cueh = wb.newWorksheet("Cuentas")
        encabezado(cueh, listOf("Cuenta", "Tipo", "Saldo actual", "Límite de crédito", "Día de corte", "Día de pago"))
        cueh.value(1, 0, "Banco General"); cueh.value(1, 1, "Banco"); cueh.value(1, 2, 1250.0)
        cueh.value(2, 0, "Visa"); cueh.value(2, 1, "Tarjeta"); cueh.value(2, 2, 300.0)
        // Only the card row fills the credit columns, which matches the instruction that those
        // columns are for cards only.
        cueh.value(2, 3, 1500.0); cueh.value(2, 4, 10); cueh.value(2, 5, 25)
        cueh.value(3, 0, "Efectivo"); cueh.value(3, 1, "Efectivo"); cueh.value(3, 2, 40.0)
        // lastRow 3 covers the three sample rows, rows 1 to 3.
        formatoDeColumna(cueh, 2, 3, FORMATO_MONTO); formatoDeColumna(cueh, 3, 3, FORMATO_MONTO)
        cueh.finish()

        // 3) Instrucciones — para que nadie tenga que adivinar.
        val inst = wb.newWorksheet("Cómo llenarla")
        val instrucciones = listOf(
            "MOVIMIENTOS: una fila por gasto o ingreso. Tipo es Gasto o Ingreso.",
            "Categoría: si no existe, Yuto la crea. \"Negocio > Ventas\" la crea dentro de Negocio.",
            "Cuenta: el nombre tal como está en la hoja Cuentas.",
            "Una transferencia entre tus cuentas: dos filas del mismo monto con categoría Transferencia, una Gasto y otra Ingreso.",
            "",
            "CUENTAS: el saldo que ves HOY en tu banco, cuadre o no con los movimientos.",
            "Tipo: Banco, Tarjeta o Efectivo. En una tarjeta, Saldo actual es lo que debes.",
            "Límite, día de corte y día de pago son solo para tarjetas, y son opcionales.",
            "",
            "Borra las filas de ejemplo antes de importar.",
        )
        // Each instruction goes in column A from row 0, with no header, and the empty strings
        // leave blank spacer rows.
        instrucciones.forEachIndexed { i, l -> inst.value(i, 0, l) }
        inst.finish()

        // This must come after every sheet's finish(), because it closes the workbook written to
        // output.
        wb.finish()
    }

    /** Entrega el .xlsx completo en [output]. Las fechas salen como `yyyy-MM-dd` (ISO). */
    fun export(
        output: OutputStream,
        expenses: List<Expense>,
        categories: List<Category>,
        accounts: List<Account>,
        recurring: List<RecurringExpense>,
        goals: List<Pair<SavingsGoal, Double>>,   // meta + ahorrado actual
        debts: List<InformalDebt>,
        schedule: PaymentSchedule?,
        zona: ZoneId = ZoneId.systemDefault()
    ) {
        val wb = Workbook(output, "Hey Yuto", "1.0")
        // A null id becomes the key "", and if ids repeat, associate keeps the last one. Each
        // route is resolved against the whole category list.
        val routeById = categories.associate { it.id.orEmpty() to RutaDeCategoria.ruta(it, categories) }
        val accountNameById = accounts.associate { it.id.orEmpty() to it.name }

        // Neto de los movimientos por cuenta: los ingresos suman, todo lo demás resta.
        val ahorrado = expenses
            .filter { it.accountId != null }
            .groupBy { it.accountId!! }
            .mapValues { (_, movs) ->
                movs.sumOf { if (it.type == "income") it.amount else -it.amount }
            }

        // Movimientos
        val movSheet = wb.newWorksheet("Movimientos")
        encabezado(movSheet, listOf("Fecha", "Monto", "Tipo", "Categoría", "Comercio", "Cuenta", "Fuente"))
        // `row + 1` skips the header row, so expense i lands on sheet row i+1.
        expenses.forEachIndexed { row, e ->
            val date = Timestamps.parse(e.occurredAt).atZone(zona).toLocalDate()
            // The instant is converted to a calendar date in `zona`, so the same movement can fall
            // on a different day under another zone.
            movSheet.value(row + 1, 0, date)
            movSheet.value(row + 1, 1, e.amount)
            movSheet.value(row + 1, 2, if (e.type == "income") "Ingreso" else "Gasto")
            // Both a missing categoryId and an id absent from routeById end up as "Sin categoría".
            movSheet.value(row + 1, 3, e.categoryId?.let { routeById[it] } ?: "Sin categoría")
            movSheet.value(row + 1, 4, e.merchant.orEmpty())
            // An unknown or missing account leaves the cell empty rather than failing.
            movSheet.value(row + 1, 5, e.accountId?.let { accountNameById[it] }.orEmpty())
            movSheet.value(row + 1, 6, e.source)
        }
        // expenses.size is the last data row index, and the date format makes the LocalDate cells
        // display as dates.
        formatoDeColumna(movSheet, 0, expenses.size, FORMATO_FECHA)
        formatoDeColumna(movSheet, 1, expenses.size, FORMATO_MONTO)
        movSheet.finish()

        // Categorías y presupuestos
        val catSheet = wb.newWorksheet("Categorías")
        encabezado(catSheet, listOf("Nombre", "Madre", "Prioridad", "Límite de presupuesto", "Período", "Meses de promedio"))
        categories.forEachIndexed { row, c ->
            val r = row + 1
            catSheet.value(r, 0, c.name)
            // The parent is shown by its full route, and it is empty when there is no parent or
            // the parent id is unknown.
            catSheet.value(r, 1, c.parentCategoryId?.let { routeById[it] }.orEmpty())
            catSheet.value(r, 2, prioridadEnEspanol(c.categoryType))
            // A null budget leaves the cell blank instead of writing 0.
            c.budgetLimit?.let { catSheet.value(r, 3, it) }
            catSheet.value(r, 4, c.budgetPeriod.orEmpty())
            c.averageWindowMonths?.let { catSheet.value(r, 5, it) }
        }
        formatoDeColumna(catSheet, 3, categories.size, FORMATO_MONTO)
        catSheet.finish()

        // Cuentas — con saldo inicial, tarjeta de crédito y cargo mensual
        val accSheet = wb.newWorksheet("Cuentas")
        encabezado(
            accSheet,
            listOf("Nombre", "Tipo", "Saldo actual", "Saldo inicial", "Límite de crédito", "Día de corte", "Día de pago", "Cargo mensual"),
        )
        accounts.forEachIndexed { row, a ->
            val r = row + 1
            // Lo que TIENES, no lo que entró: el inicial más el neto de los movimientos.
            // En una tarjeta se invierte el signo: se muestra lo que debes.
            val saldo = a.initialBalance + (ahorrado[a.id] ?: 0.0)
            accSheet.value(r, 0, a.name)
            accSheet.value(r, 1, tipoDeCuentaEnEspanol(a.accountType))
            // Example: initial 100, an expense of 30 and an income of 50 give a net of +20 and a
            // balance of 120. For a credit account with initial 0 and a 200 expense, the net is
            // -200, so the cell shows 200 owed.
            accSheet.value(r, 2, if (a.accountType == "credit") -saldo else saldo)
            // The initial balance is written as stored, without the sign flip applied to credit
            // accounts.
            accSheet.value(r, 3, a.initialBalance)
            a.creditLimit?.let { accSheet.value(r, 4, it) }
            a.statementDay?.let { accSheet.value(r, 5, it) }
            a.paymentDueDay?.let { accSheet.value(r, 6, it) }
            a.monthlyFee?.let { accSheet.value(r, 7, it) }
        }
        // Only the money columns 2, 3, 4 and 7 are formatted, and the day columns 5 and 6 stay
        // plain integers.
        formatoDeColumna(accSheet, 2, accounts.size, FORMATO_MONTO)
        formatoDeColumna(accSheet, 3, accounts.size, FORMATO_MONTO)
        formatoDeColumna(accSheet, 4, accounts.size, FORMATO_MONTO)
        formatoDeColumna(accSheet, 7, accounts.size, FORMATO_MONTO)
        accSheet.finish()

        // Recurrentes
        val recSheet = wb.newWorksheet("Recurrentes")
        encabezado(recSheet, listOf("Nombre", "Monto", "Día del mes", "Cuenta", "Activo"))
        // `r0` avoids clashing with the `r` used as the row variable in earlier loops.
        recurring.forEachIndexed { row, r0 ->
            recSheet.value(row + 1, 0, r0.name); recSheet.value(row + 1, 1, r0.amount)
            recSheet.value(row + 1, 2, r0.dayOfMonth)
            recSheet.value(row + 1, 3, r0.accountId?.let { accountNameById[it] }.orEmpty())
            // The boolean is written as a Sí/No label, not as an Excel boolean.
            recSheet.value(row + 1, 4, if (r0.active) "Sí" else "No")
        }
        formatoDeColumna(recSheet, 1, recurring.size, FORMATO_MONTO)
        recSheet.finish()

        // Metas de ahorro
        val goalSheet = wb.newWorksheet("Metas de ahorro")
        encabezado(goalSheet, listOf("Nombre", "Monto meta", "Aportado", "Fecha meta", "Cuenta vinculada"))
        // The saved amount arrives already computed with each goal, and this sheet only writes it.
        goals.forEachIndexed { row, (g, saved) ->
            goalSheet.value(row + 1, 0, g.name); goalSheet.value(row + 1, 1, g.targetAmount); goalSheet.value(row + 1, 2, saved)
            goalSheet.value(row + 1, 3, g.targetDate)
            goalSheet.value(row + 1, 4, g.accountId?.let { accountNameById[it] }.orEmpty())
        }
        formatoDeColumna(goalSheet, 1, goals.size, FORMATO_MONTO)
        formatoDeColumna(goalSheet, 2, goals.size, FORMATO_MONTO)
        goalSheet.finish()

        // Deudas
        val debtSheet = wb.newWorksheet("Deudas")
        encabezado(debtSheet, listOf("Persona", "Descripción", "Monto", "Dirección", "Fecha límite", "Estado"))
        debts.forEachIndexed { row, d ->
            debtSheet.value(row + 1, 0, d.personName); debtSheet.value(row + 1, 1, d.description.orEmpty())
            debtSheet.value(row + 1, 2, d.amount)
            // Any direction other than "owed_to_me" is labeled "Debo".
            debtSheet.value(row + 1, 3, if (d.direction == "owed_to_me") "Me deben" else "Debo")
            // Any status other than "paid", including unknown values, is shown as "Pendiente".
            debtSheet.value(row + 1, 4, d.dueDate); debtSheet.value(row + 1, 5, if (d.status == "paid") "Pagada" else "Pendiente")
        }
        formatoDeColumna(debtSheet, 2, debts.size, FORMATO_MONTO)
        debtSheet.finish()

        // Horario de pago
        val schedSheet = wb.newWorksheet("Horario de pago")
        encabezado(schedSheet, listOf("Tipo", "Día 1", "Día 2", "Redondeo", "Fecha ancla", "Meses de promedio"))
        // With no schedule, the sheet keeps only its header, so the export always has the same set
        // of sheets.
        schedule?.let {
            schedSheet.value(1, 0, tipoDeHorarioEnEspanol(it.type))
            it.dayOfMonth1?.let { d -> schedSheet.value(1, 1, d) }
            it.dayOfMonth2?.let { d -> schedSheet.value(1, 2, d) }
            schedSheet.value(1, 3, redondeoEnEspanol(it.weekendRounding))
            schedSheet.value(1, 4, it.anchorDate.orEmpty())
            it.incomeAverageWindowMonths?.let { w -> schedSheet.value(1, 5, w) }
        }
        schedSheet.finish()

        // Every sheet has been finished above, and this writes the workbook end to the stream.
        wb.finish()
    }
}
