/*
 * Reads and writes rows of the `moneylog_categories` table through the shared Supabase Postgrest
 * client. `add` and `updateSettings` apply one rule: a category with a parent is a subcategory,
 * may carry `businessRole` and is never business; a top-level category may be business but has no
 * role. Only `add` and `rename` request the affected rows back; the other writes do not look at
 * the result.
 */
package com.zenlara.app.data.repository

import com.zenlara.app.data.SupabaseClientProvider
import com.zenlara.app.data.model.Category
import com.zenlara.app.format.TextCase
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order

class CategoryRepository {
    private val postgrest = SupabaseClientProvider.client.postgrest

    suspend fun getAll(userId: String): List<Category> =
        postgrest["moneylog_categories"]
            .select {
                // Sorting happens on the stored names, before `TextCase.sentence` reformats them,
                // so the order follows the raw values.
                order("name", Order.ASCENDING)
            }
            .decodeList<Category>()
            .map { it.copy(name = TextCase.sentence(it.name)) }

    suspend fun add(
        userId: String,
        name: String,
        categoryType: String = "importante",
        parentCategoryId: String? = null,
        defaultAccountId: String? = null,
        isFuel: Boolean = false,
        isBusiness: Boolean = false,
        businessRole: String? = null
    ): Category {
        // Any non-null parent, even an empty string, makes this a subcategory.
        val isSub = parentCategoryId != null
        val cat = Category(
            userId = userId,
            name = name,
            isDefault = false,
            categoryType = categoryType,
            defaultAccountId = defaultAccountId,
            parentCategoryId = parentCategoryId,
            isFuel = isFuel,
            // Negocio solo en grupo principal.
            isBusiness = if (isSub) false else isBusiness,
            // businessRole solo es válido en una subcategoría.
            businessRole = if (isSub) businessRole else null
        )
        // `select()` makes the insert return the stored row, with server-filled fields; `first()`
        // throws if no row comes back.
        return postgrest["moneylog_categories"]
            .insert(listOf(cat)) { select() }
            .decodeList<Category>()
            .first()
    }

    suspend fun rename(id: String, name: String) {
        val rows = postgrest["moneylog_categories"]
            .update({
                set("name", name)
            }) {
                filter { eq("id", id) }
                // Requesting the updated rows is what lets the empty check below detect that no
                // row matched `id`.
                select()
            }
            .decodeList<Category>()
        if (rows.isEmpty()) {
            throw IllegalStateException("No se guardó ningún cambio - la categoría $id no se pudo actualizar.")
        }
    }

    suspend fun delete(id: String) {
        // The result is not inspected, so an unknown id raises no error here.
        postgrest["moneylog_categories"]
            .delete { filter { eq("id", id) } }
    }

    /**
     * Actualiza el flag `deducible` de una categoría específica.
     */
    suspend fun setDeducible(id: String, deducible: Boolean) {
        postgrest["moneylog_categories"]
            .update({
                set("deducible", deducible)
            }) { filter { eq("id", id) } }
    }

    /**
     * Actualiza los ajustes de presupuesto, cuenta por defecto, tipo y jerarquía de una categoría.
     */
    suspend fun updateSettings(
        id: String,
        limit: Double?,
        period: String?,
        averageWindowMonths: Int?,
        defaultAccountId: String?,
        categoryType: String?,
        parentCategoryId: String?,
        isFuel: Boolean,
        isBusiness: Boolean,
        businessRole: String?
    ) {
        // Every column is written, so a null argument clears the stored value. Example: a parent
        // "p1" with `isBusiness` true stores `is_business` false and keeps the role; with no
        // parent, the role becomes null.
        postgrest["moneylog_categories"]
            .update({
                set("budget_limit", limit)
                set("budget_period", period)
                set("average_window_months", averageWindowMonths)
                set("default_account_id", defaultAccountId)
                set("category_type", categoryType)
                set("parent_category_id", parentCategoryId)
                set("is_fuel", isFuel)
                // Negocio solo en grupo principal; los roles solo en subcategorías.
                set("is_business", isBusiness && parentCategoryId == null)
                set("business_role", if (parentCategoryId == null) null else businessRole)
            }) { filter { eq("id", id) } }
    }
}
