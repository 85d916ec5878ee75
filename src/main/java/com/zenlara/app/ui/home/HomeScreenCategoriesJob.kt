/*
 * Fetches every category for one user ID from the repository, with the call run through
 * LoadTiming.measure labelled getCategories.
 */
package com.zenlara.app.ui.home

import com.zenlara.app.data.model.Category
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.logging.LoadTiming

internal suspend fun homeScreenCategoriesJob(
    categoryRepository: CategoryRepository,
    userId: String
): List<Category> {
    return LoadTiming.measure("getCategories") { categoryRepository.getAll(userId) }
}
