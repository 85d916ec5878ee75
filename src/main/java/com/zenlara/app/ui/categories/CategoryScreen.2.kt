package com.zenlara.app.ui.categories

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.Category
import com.zenlara.app.format.MoneyLogAmountFormat
import com.zenlara.app.ui.components.MoneyLogToast

// Helpers for the category editing form that open, close and compare an edit.

private fun ownerOf(categories: List<Category>, category: Category): String? =
    categories.find { it.id == category.parentCategoryId && it.isBusiness }?.id

/**
 * A category without a budget limit gives "", so an empty limit field counts as unchanged.
 */
private fun limitDigitsOf(category: Category): String =
    category.budgetLimit?.let { MoneyLogAmountFormat.digitsFor(it) } ?: ""

private fun openEdit(
    editingId: MutableState<String?>,
    editName: MutableState<String?>,
    editLimit: MutableState<String?>,
    editPeriod: MutableState<String?>,
    editWindowMonths: MutableState<Int>,
    editDefaultAccount: MutableState<String?>,
    editType: MutableState<String?>,
    editParent: MutableState<String?>,
    editRoot: MutableState<Boolean>,
    editFuel: MutableState<Boolean>,
    editBusiness: MutableState<Boolean>,
    editDeducible: MutableState<Boolean>,
    editBusinessRole: MutableState<String?>,
    categories: MutableState<List<Category>>,
    editOwner: MutableState<String?>,
    c: Category,
) {
    editingId.value = c.id
    editName.value = c.name
    editLimit.value = limitDigitsOf(c)
    editPeriod.value = c.budgetPeriod ?: "monthly"
    editWindowMonths.value = c.averageWindowMonths ?: 6
    editDefaultAccount.value = c.defaultAccountId
    editType.value = c.categoryType
    editParent.value = c.parentCategoryId
    // Root is derived rather than stored: true only when there is no parent.
    editRoot.value = c.parentCategoryId == null
    editFuel.value = c.isFuel
    editBusiness.value = c.isBusiness
    editDeducible.value = c.deducible
    editBusinessRole.value = c.businessRole
    // Only set when the parent is a business category. For any other parent, or none, the owner is
    // null.
    editOwner.value = ownerOf(categories.value, c)
}

private fun hasChanges(
    editName: MutableState<String?>,
    editLimit: MutableState<String?>,
    editPeriod: MutableState<String?>,
    editWindowMonths: MutableState<Int>,
    editDefaultAccount: MutableState<String?>,
    editType: MutableState<String?>,
    editParent: MutableState<String?>,
    editRoot: MutableState<Boolean>,
    editFuel: MutableState<Boolean>,
    editBusiness: MutableState<Boolean>,
    editDeducible: MutableState<Boolean>,
    editBusinessRole: MutableState<String?>,
    editOwner: MutableState<String?>,
    categories: MutableState<List<Category>>,
    c: Category,
): Boolean {
    // The defaults ("monthly", 6) and limitDigitsOf must stay the same as in openEdit. Otherwise a
    // row opened and closed untouched would count as changed and show the discard toast.
    val unchanged =
        editName.value == c.name &&
            editLimit.value == limitDigitsOf(c) &&
            editPeriod.value == (c.budgetPeriod ?: "monthly") &&
            editWindowMonths.value == (c.averageWindowMonths ?: 6) &&
            editDefaultAccount.value == c.defaultAccountId &&
            editType.value == c.categoryType &&
            editParent.value == c.parentCategoryId &&
            editRoot.value == (c.parentCategoryId == null) &&
            editFuel.value == c.isFuel &&
            editBusiness.value == c.isBusiness &&
            editDeducible.value == c.deducible &&
            editBusinessRole.value == c.businessRole &&
            editOwner.value == ownerOf(categories.value, c)
    return !unchanged
}

/**
 * Cierra la edición de la categoría que se está editando. Si se tocó algún campo y NO se
 * guardó, NO hay "Guardar" implícito (guardar es explícito): se descartan los cambios y se
 * avisa con un toast informativo.
 */
private fun closeEdit(
    categories: MutableState<List<Category>>,
    editingId: MutableState<String?>,
    context: Context,
    editName: MutableState<String?>,
    editLimit: MutableState<String?>,
    editPeriod: MutableState<String?>,
    editWindowMonths: MutableState<Int>,
    editDefaultAccount: MutableState<String?>,
    editType: MutableState<String?>,
    editParent: MutableState<String?>,
    editRoot: MutableState<Boolean>,
    editFuel: MutableState<Boolean>,
    editBusiness: MutableState<Boolean>,
    editDeducible: MutableState<Boolean>,
    editBusinessRole: MutableState<String?>,
    editOwner: MutableState<String?>,
    selectedId: MutableState<String?>,
) {
    // If the edited category is no longer in the list, or nothing is being edited, there is no
    // toast, but the edit state below is still cleared.
    val category = categories.value.find { it.id == editingId.value }
    if (category != null && hasChanges(
            editName, editLimit, editPeriod, editWindowMonths, editDefaultAccount,
            editType, editParent, editRoot, editFuel, editBusiness, editDeducible,
            editBusinessRole, editOwner, categories, category,
        )
    ) {
        MoneyLogToast.show(context, "No se guardó nada: toca Guardar para quedarte con los cambios.")
    }
    // Cleared whether or not anything changed, so unsaved values are dropped here.
    editingId.value = null
    selectedId.value = null
}

/**
 * Un toque simple en una fila la activa y colapsa la anterior. Si esa fila ya estaba activa,
 * no queda nada activo (toggle). Cambiar de fila cierra la anterior: si se tocó sin guardar,
 * se descarta avisando.
 */
private fun onTap(
    editingId: MutableState<String?>,
    selectedId: MutableState<String?>,
    categories: MutableState<List<Category>>,
    context: Context,
    editName: MutableState<String?>,
    editLimit: MutableState<String?>,
    editPeriod: MutableState<String?>,
    editWindowMonths: MutableState<Int>,
    editDefaultAccount: MutableState<String?>,
    editType: MutableState<String?>,
    editParent: MutableState<String?>,
    editRoot: MutableState<Boolean>,
    editFuel: MutableState<Boolean>,
    editBusiness: MutableState<Boolean>,
    editDeducible: MutableState<Boolean>,
    editBusinessRole: MutableState<String?>,
    editOwner: MutableState<String?>,
    c: Category,
) {
    // Read before closeEdit, which clears editingId. Without this capture a tap on the open row
    // could not tell it was already open and would reopen it instead of toggling it off.
    val alreadySelected = editingId.value == c.id
    // Primero colapsa la fila activa vigente: cerrar su edición (descartando si no se guardó).
    selectedId.value = null
    // Runs for every tap, including the first, and resets selectedId again.
    closeEdit(
        categories, editingId, context,
        editName, editLimit, editPeriod, editWindowMonths, editDefaultAccount, editType,
        editParent, editRoot, editFuel, editBusiness, editDeducible, editBusinessRole,
        editOwner, selectedId,
    )
    if (!alreadySelected) {
        openEdit(
            editingId, editName, editLimit, editPeriod, editWindowMonths, editDefaultAccount,
            editType, editParent, editRoot, editFuel, editBusiness, editDeducible,
            editBusinessRole, categories, editOwner, c,
        )
        // Set after openEdit, so the row is marked selected only once its fields are loaded.
        selectedId.value = c.id
    }
}
