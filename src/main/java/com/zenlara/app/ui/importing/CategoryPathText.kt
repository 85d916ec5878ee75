/*
 * Composable content lambda that shows the text RutaDeCategoria.ruta builds from this category and
 * the full category list.
 */
package com.zenlara.app.ui.importing

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenlara.app.categories.RutaDeCategoria
import com.zenlara.app.data.model.Category

private class CategoryPathText(
    private val category: Category,
    private val categories: List<Category>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(RutaDeCategoria.ruta(category, categories))
    }
}
