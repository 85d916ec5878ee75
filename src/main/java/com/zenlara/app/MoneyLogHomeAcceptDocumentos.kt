/*
 * Records that the user accepted the current documents version through a new ProfileRepository.
 * Only if that call returns without throwing is faltaAceptar set to false. Cancellation is
 * rethrown, and any other exception leaves the flag unchanged and shows a short Toast.
 */
package com.zenlara.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.repository.ProfileRepository
import java.util.concurrent.CancellationException
import com.zenlara.app.ui.settings.VERSION_DE_DOCUMENTOS

/** Registra la aceptación de los documentos; si falla, avisa con un Toast. */
internal suspend fun moneyLogHomeAcceptDocumentos(
    userId: String,
    contextoDelSaludo: Context,
    faltaAceptar: MutableState<Boolean>,
) {

    try {

        val repository =
            ProfileRepository()

        repository.aceptarDocumentos(
            userId = userId,
            version = VERSION_DE_DOCUMENTOS,
        )

        faltaAceptar.value =
            false

    } catch (

        exception: CancellationException,
    ) {

        // This rethrow keeps the general Exception handler below from swallowing coroutine
        // cancellation and showing an error Toast for it.
        throw exception

    } catch (

        _: Exception,
    ) {

        Toast
            .makeText(
                contextoDelSaludo,
                "No se pudo guardar. Revisa tu conexi\u00f3n.",
                Toast.LENGTH_SHORT,
            )
            .show()
    }
}
