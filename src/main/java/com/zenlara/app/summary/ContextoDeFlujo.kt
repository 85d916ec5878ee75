package com.zenlara.app.summary

import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.model.Expense

/**
 * Reparte los movimientos por [Contexto]: los de cuentas de un grupo son del GRUPO; del resto,
 * los que caen en el árbol de un negocio son de la EMPRESA ([Rentabilidad]) y lo demás es PERSONAL.
 */
object ContextoDeFlujo {

    fun filtrar(
        expenses: List<Expense>,
        categories: List<Category>,
        accounts: List<Account>,
        contexto: Contexto,
    ): List<Expense> {
        val deGrupo = accounts.filter { it.groupId != null }.mapNotNull { it.id }.toSet()
        val (grupo, propios) = expenses.partition { it.accountId != null && it.accountId in deGrupo }
        return when (contexto) {
            Contexto.GRUPO -> grupo
            Contexto.PERSONAL -> Rentabilidad.soloPersonales(propios, categories)
            Contexto.EMPRESA -> {
                val enNegocios = Rentabilidad.idsDeTodosLosNegocios(categories)
                propios.filter { it.categoryId != null && it.categoryId in enNegocios }
            }
        }
    }

    /** Los contextos que tienen algún movimiento, en el orden de [Contexto]. */
    fun disponibles(
        expenses: List<Expense>,
        categories: List<Category>,
        accounts: List<Account>,
    ): List<Contexto> =
        Contexto.entries.filter { filtrar(expenses, categories, accounts, it).isNotEmpty() }
}
