package com.zenlara.app.ui.home

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Category
import com.zenlara.app.joint.FiltroDeMovimientos.Tipo

/**
 * Stateless filter row: the caller holds every selection and receives each choice through the
 * matching callback.
 */
@Composable
internal fun FiltrosDelHistorial(
    tipo: Tipo,
    onTipo: (Tipo) -> Unit,
    categoria: Category?,
    categorias: List<Category>,
    onCategoria: (Category?) -> Unit,
    cuenta: String?,
    cuentas: List<Account>,
    onCuenta: (String?) -> Unit
) {
    // Exhaustive when, so a new Tipo entry will not compile until it has a label here.
    fun nombreTipo(t: Tipo): String = when (t) {
        Tipo.TODOS -> "Gastos e ingresos"
        Tipo.GASTOS -> "Gastos"
        Tipo.INGRESOS -> "Ingresos"
    }

    // Categorías principales ordenadas por nombre, cada una seguida de sus
    // subcategorías (también ordenadas) mostradas con sangría.
    val principales = categorias.filter { it.parentCategoryId == null }.sortedBy { it.name.lowercase() }
    val opcionesCategoria = buildList<Pair<String, () -> Unit>> {
        principales.forEach { padre ->
            add(padre.name to { onCategoria(padre) })
            // Only one nesting level is listed. A category whose parent is not top-level, or whose
            // parent id matches no category, never appears.
            categorias.filter { it.parentCategoryId == padre.id }
                .sortedBy { it.name.lowercase() }
                .forEach { hijo -> add("   " + hijo.name to { onCategoria(hijo) }) }
        }
    }

    // Scrolls horizontally so the menus stay on one line instead of wrapping.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Tipo (gastos / ingresos / todos).
        MenuDeFiltro(
            texto = nombreTipo(tipo),
            activo = tipo != Tipo.TODOS,
            opciones = Tipo.entries.map { t -> nombreTipo(t) to { onTipo(t) } }
        )
        // Categoría: "Todas las categorías" pasa null.
        MenuDeFiltro(
            texto = categoria?.name ?: "Categoría",
            activo = categoria != null,
            opciones = listOf("Todas las categorías" to { onCategoria(null) }) + opcionesCategoria
        )
        // Cuenta: solo se muestra con más de una.
        if (cuentas.size > 1) {
            // If the selected id matches no account, the label falls back to "Cuenta" while
            // hasSelection stays true.
            val nombreCuenta = cuentas.firstOrNull { it.id == cuenta }?.name ?: "Cuenta"
            MenuDeFiltro(
                texto = nombreCuenta,
                activo = cuenta != null,
                opciones = listOf("Todas las cuentas" to { onCuenta(null) }) +
                    cuentas.map { a -> a.name to { onCuenta(a.id) } }
            )
        }
    }
}
