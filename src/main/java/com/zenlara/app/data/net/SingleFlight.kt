package com.zenlara.app.data.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Fusiona llamadas concurrentes en un único deferred en vuelo; las llamadas
 * secuenciales lanzan su propio bloque (sin cache de resultado).
 * Las cancelaciones de los colaboradores solo cancelan su await, no al líder.
 */
class SingleFlight<T> {

    /**
     * El bloque corre en un scope propio con SupervisorJob, así que el Deferred
     * no depende de la coroutine de quien lo haya lanzado.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private var inFlight: Deferred<T>? = null

    suspend fun run(block: suspend () -> T): T {
        val job = lock.withLock {
            val current = inFlight
            // A finished or cancelled deferred counts as absent, so a call made after completion
            // runs the block again instead of reusing the old result.
            if (current == null || !current.isActive) {
                scope.async(start = CoroutineStart.DEFAULT) {
                    block()
                }.also { inFlight = it }
            } else {
                current
            }
        }
        try {
            // Cancelling this caller only cancels its await; an exception from the block reaches
            // every caller sharing this deferred.
            return job.await()
        } finally {
            // Limpia solo si nadie ha lanzado ya otro deferred.
            lock.withLock {
                // The identity check keeps a newer deferred, started by a later caller, from being
                // cleared.
                if (inFlight === job) inFlight = null
            }
        }
    }
}
