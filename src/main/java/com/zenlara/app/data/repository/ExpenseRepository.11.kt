package com.zenlara.app.data.repository

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All expense queries use the supplied Supabase client; this class never creates one.
 */
class ExpenseRepository(private val supabase: SupabaseClient) {

    companion object

    // Row holding only the recurring expense an expense belongs to.
    @Serializable
    private data class RecurrenteDeUnGasto(
        @SerialName("recurring_expense_id") val recurringExpenseId: String? = null
    )

}
