package com.zenlara.app.ui.importing

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zenlara.app.categories.RutaDeCategoria
import com.zenlara.app.data.model.Category

/** Nombre de la categoría con su madre delante ("Negocio > Ventas"), para elegir entre homónimas. */
@Composable
internal fun CategoriaConMadre(category: Category, categories: List<Category>) {
    Text(RutaDeCategoria.ruta(category, categories))
}
