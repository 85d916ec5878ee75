/*
 * Loads the user's categories into local state whenever userId changes, shows the chosen one's
 * name on a chip, and lets the dropdown either report a pick through onSelect or open the
 * quick-create dialog. The menu closes itself before the dialog opens, and a newly created
 * category is added to the local list and reported as the selection.
 */
package com.zenlara.app.ui.recurring

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zenlara.app.data.model.Category
import com.zenlara.app.data.repository.CategoryRepository
import com.zenlara.app.ui.components.ItemCrearEnMenu
import com.zenlara.app.ui.components.MoneyLogChipButton
import com.zenlara.app.ui.settings.QuickAddCategoryDialog
import java.util.concurrent.CancellationException

/**
 * Selector de categoría de una regla recurrente (nullable). Lista las categorías del usuario
 * y ofrece "+ Crear categoría" sin salir de la pantalla: abre el diálogo rápido de
 * categorías y la selecciona al crearla.
 */
@Composable
fun CategoriaDeRecurrente(
    userId: String,
    categoryId: String?,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier
) {
    // Starts empty, so until loading finishes the menu offers only the none and create items.
    var categorias by remember { mutableStateOf<List<Category>>(emptyList()) }
    var abierto by remember { mutableStateOf(false) }
    var creando by remember { mutableStateOf(false) }

    // Keyed on userId, so a new user cancels the running load and starts another.
    LaunchedEffect(userId) {
        categorias = try {
            CategoryRepository().getAll(userId)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the effect is not swallowed as a failed load.
            throw e
        } catch (e: Exception) {
            // Any other failure leaves the list empty instead of crashing the screen.
            emptyList()
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // A categoryId that matches no loaded category, including while loading or after a failed
        // load, shows the none label.
        val actual = categorias.find { it.id == categoryId }?.name ?: "ninguna (opcional)"
        MoneyLogChipButton(text = "Categoría: $actual", onClick = { abierto = true })
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            DropdownMenuItem(text = { Text("ninguna (opcional)") }, onClick = { onSelect(null); abierto = false })
            categorias.forEach { cat ->
                DropdownMenuItem(
                    text = { Text(cat.name) },
                    onClick = { onSelect(cat.id); abierto = false }
                )
            }
            ItemCrearEnMenu(
                texto = "+ Crear categoría",
                conSeparador = false,
                onClick = { abierto = false; creando = true }
            )
        }
    }
    if (creando) {
        QuickAddCategoryDialog(
            userId = userId,
            onDismiss = { creando = false },
            onCreated = { creada ->
                creando = false
                categorias = categorias + creada
                onSelect(creada.id)
            }
        )
    }
}
