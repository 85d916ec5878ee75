/*
 * Click handler that checks the typed category name and starts `saveCategory` in the given scope,
 * passing the trimmed name and the shared Compose states. It does nothing if a save is already
 * marked in progress.
 */
package com.zenlara.app

import androidx.compose.runtime.MutableState
import com.zenlara.app.data.repository.CategoryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AddCategoryClickHandler(private val scope: CoroutineScope, private val saving: MutableState<Boolean>, private val name: MutableState<String>, private val error: MutableState<String?>, private val repository: CategoryRepository, private val userId: String, private val added: MutableState<List<String>>) : () -> Unit {
    override fun invoke() {
      if (saving.value) return
      val trimmed = name.value.trim()
      // A name of only spaces, such as "  ", trims to empty, so only the error is set and nothing
      // launches.
      if (trimmed.isBlank()) {
        error.value = "Escribe un nombre."
        return
      }
      scope.launch { saveCategory(repository = repository, userId = userId, trimmed = trimmed, saving = saving, error = error, added = added, name = name) }
    }
}
