/*
 * Renders the category dropdown's entries from shared Compose state, with one item per category
 * followed by a create item. Picking a category stores its id, may switch the account, clears the
 * price-per-liter text and closes the menu. The create item closes the menu and raises the
 * quick-add flag that HideQuickAddCategoryAction later lowers.
 */
package com.zenlara.app.ui.manualentry

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenlara.app.data.model.Category
import com.zenlara.app.ui.components.ItemCrearEnMenu

internal class CategoryDropdownContent(
    private val categories: MutableState<List<Category>>,
    private val selectedCategoryId: MutableState<String?>,
    private val selectedAccountId: MutableState<String?>,
    private val pricePerLiterText: MutableState<String>,
    private val menuExpanded: MutableState<Boolean>,
    private val showQuickAddCategory: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        categories.value.forEach { category ->
            val onCategoryClick =
                remember(category) {
                    {
                        selectedCategoryId.value = category.id
                        // A null default account keeps whichever account was already chosen.
                        category.defaultAccountId?.let { selectedAccountId.value = it }
                        pricePerLiterText.value = ""
                        menuExpanded.value = false
                    }
                }
            DropdownMenuItem(
                text = { Text(category.name) },
                onClick = onCategoryClick,
            )
        }
        val onCreateClick =
            remember {
                {
                    // The menu is closed before the quick-add flag is raised.
                    menuExpanded.value = false
                    showQuickAddCategory.value = true
                }
            }
        ItemCrearEnMenu(
            texto = "+ Crear categoría",
            conSeparador = categories.value.isNotEmpty(),
            onClick = onCreateClick,
        )
    }
}
