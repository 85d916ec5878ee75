package com.zenlara.app.accounts

import com.zenlara.app.data.model.Expense

/**
 * Lo que cada usuario ve de un [Expense]: si la fila es suya, la descripción real; si es
 * una transferencia cuya fila es de otro usuario, se le tapa el comercio con un texto
 * genérico. Pura: datos planos, no Context.
 */
object TransferPrivacy {
    private const val ENVIADA = "Transferencia enviada"
    private const val RECIBIDA = "Transferencia recibida"

    /**
     * La descripción a mostrarle a [viewerId]. En una transferencia ajena se muestra
     * solo si fue recibida o enviada; en cualquier otro caso, el comercio real.
     */
    fun descriptionFor(expense: Expense, viewerId: String): String? =
        if (expense.source == "transfer" && expense.userId != viewerId) {
            // Any type other than "income" is shown as sent.
            if (expense.type == "income") RECIBIDA else ENVIADA
        } else {
            // Own rows and non-transfers keep the merchant, which may be null.
            expense.merchant
        }
}
