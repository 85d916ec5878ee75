package com.zenlara.app.ui.savings

import com.zenlara.app.data.model.InformalDebt
import com.zenlara.app.data.model.Loan

/**
 * Deuda mostrada en las sub-pestañas de Deudas: un [Loan] o una [InformalDebt].
 */
sealed interface Deuda {
    /** Clave única por fila; el prefijo separa los `id` de tablas distintas, que podrían coincidir. */
    val clave: String

    val nombre: String

    data class Prestamo(val loan: Loan) : Deuda {
        override val clave = "prestamo:${loan.id}"
        /**
         * Null name or lender is dropped rather than printed; with both null the name is an empty
         * string.
         */
        override val nombre =
            listOfNotNull(loan.name, loan.lender).joinToString(" · ")
    }

    data class Informal(val debt: InformalDebt) : Deuda {
        override val clave = "deuda:${debt.id}"
        /**
         * A null or blank description adds nothing, so there is never a trailing " · ".
         */
        override val nombre =
            "Le debo a ${debt.personName}${debt.description?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""}"
    }
}
