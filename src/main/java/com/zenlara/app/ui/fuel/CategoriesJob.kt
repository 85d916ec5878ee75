/*
 * Suspend function object that ignores the scope it receives, builds a new CategoryRepository on
 * each call and returns its getAll result for userId.
 */
package com.zenlara.app.ui.fuel

import com.zenlara.app.data.model.Category
import com.zenlara.app.data.repository.CategoryRepository
import kotlinx.coroutines.CoroutineScope

/** Carga las categorías del usuario. */
internal class CategoriesJob(
    private val userId: String,
) : suspend (CoroutineScope) -> List<Category> {
    override suspend fun invoke(scope: CoroutineScope): List<Category> = CategoryRepository().getAll(userId)
}
