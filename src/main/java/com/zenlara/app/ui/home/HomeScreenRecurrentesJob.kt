package com.zenlara.app.ui.home

import com.zenlara.app.data.model.RecurringExpense
import com.zenlara.app.data.repository.RecurringExpenseRepository

import java.util.concurrent.CancellationException

/**
 * Unlike the other jobs, this one never fails with an ordinary error: any such error yields an
 * empty list. Cancellation still propagates.
 */
internal suspend fun homeScreenRecurrentesJob(): List<RecurringExpense> {
    return try {
        // A new repository instance is created on every call.
        val repo = RecurringExpenseRepository()
        repo.getAllVisible()
    } catch (e: CancellationException) {
        // Propaga la cancelación para no romper la cancelación estructurada de coroutines.
        throw e
    } catch (e: Exception) {
        // Ante cualquier otro error, se trata como sin recurrentes.
        emptyList()
    }
}
