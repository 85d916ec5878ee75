package com.zenlara.app.accounts

import com.zenlara.app.data.Timestamps
import com.zenlara.app.data.model.Account
import com.zenlara.app.data.repository.AccountRepository
import java.time.LocalDate
import java.time.ZoneId

/**
 * ¿Este gasto YA lo incluye el saldo inicial de la cuenta? Un movimiento fechado antes
 * de que la cuenta se creara ya estaba reflejado en el saldo con el que nació, así que
 * hay que descontarlo del saldo inicial para no contarlo dos veces.
 */
object YaEnElSaldo {

    /** Día en que se creó la cuenta (createdAt, en la zona local), o null si no hay
     *  createdAt o no se puede leer. */
    fun creadaEl(cuenta: Account): LocalDate? =
        cuenta.createdAt?.let { runCatching { Timestamps.parse(it).atZone(ZoneId.systemDefault()).toLocalDate() }.getOrNull() }

    /**
     * Monto a descontar del saldo inicial por ESTE gasto: [monto] si su fecha es anterior
     * a la creación de la cuenta, 0 en otro caso. Sin fecha de creación → 0.
     */
    fun ajuste(cuenta: Account, fecha: LocalDate, monto: Double): Double {
        // A missing or unreadable creation date means no adjustment.
        val creada = creadaEl(cuenta) ?: return 0.0
        // Strictly before: a movement dated on the creation day is not treated as already in the
        // balance.
        return if (fecha.isBefore(creada)) monto else 0.0
    }

    /**
     * Descuenta del saldo inicial de la cuenta [cuentaId] el [ajuste] del gasto; no hace
     * nada si la cuenta no existe o el ajuste es 0.
     */
    suspend fun aplicar(repo: AccountRepository, userId: String, cuentaId: String, fecha: LocalDate, monto: Double) {
        // Loads all of the user's accounts and picks by id; an unknown id does nothing.
        val cuenta = repo.getAll(userId).firstOrNull { it.id == cuentaId } ?: return
        val ajuste = ajuste(cuenta, fecha, monto)
        // Skips the write when there is nothing to discount.
        if (ajuste == 0.0) return
        // Name and everything else passed stay as they were; only the initial balance changes, by
        // subtracting the adjustment.
        repo.updateBasics(
            cuenta.id!!,
            cuenta.name,
            cuenta.initialBalance - ajuste,
        )
    }
}
