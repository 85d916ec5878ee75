package com.zenlara.app.payday

import com.zenlara.app.data.model.PaymentSchedule
import java.time.LocalDate

/**
 * Cálculo del Décimo Tercer Mes.
 * Se paga en 3 partidas: el 15 de abril, el 15 de agosto y el
 * 15 de diciembre. El monto = la suma de los pagos devengados
 * dentro de la ventana de 4 meses que cierra en la fecha de
 * partida, dividido entre 12.
 */
object DecimoTercerMesCalculator {

    /** (mes, día) de cada partida del año: 15 de abril, agosto y diciembre. */
    private val PARTIDA_MONTHS_DAYS = listOf(4 to 15, 8 to 15, 12 to 15)

    /**
     * La fecha real de pago del décimo para una partida en [year]-[month].
     * Si el usuario tiene pago con quincena, el décimo cae el día de
     * pago inmediatamente ANTERIOR (o igual) al 15 de la partida; si
     * ese día de pago no cae en el mismo (mes, año), usa el 15 del
     * mes redondeado hacia atrás con PaydayCalculator.
     */
    fun fechaDePartida(schedule: PaymentSchedule, year: Int, month: Int): LocalDate {
        val quince = LocalDate.of(year, month, 15)
        if (schedule.decimoConQuincena) {
            val previo = PaydayCalculator.previousPayday(schedule, quince)
            // The previous payday can land in an earlier month; then the 15th with backward
            // rounding is used instead, so the date always stays in the partida's month.
            if (previo != null && previo.year == year && previo.monthValue == month) {
                return previo
            }
        }
        // Also the path when decimoConQuincena is false or previousPayday returns null.
        return PaydayCalculator.applyRounding(quince, "backward")
    }

    /**
     * La próxima fecha de partida del décimo sobre o después de [today],
     * buscando en el año actual y el siguiente.
     */
    fun proximaPartida(schedule: PaymentSchedule, today: LocalDate): LocalDate {
        val candidatos = buildList {
            for (offset in 0..1) {
                for ((mes, _) in PARTIDA_MONTHS_DAYS) {
                    add(fechaDePartida(schedule, today.year + offset, mes))
                }
            }
        }
        // Six candidates across two years guarantee at least one falls on or after today, so min()
        // cannot throw on an empty list.
        return candidatos.filter { !it.isBefore(today) }.min()
    }

    /**
     * Ventana de 4 meses que cierra en la fecha de partida: desde el
     * día siguiente a la fecha cuatro meses antes de la partida,
     * hasta la propia fecha de partida.
     */
    fun partidaWindow(partidaDate: LocalDate): Pair<LocalDate, LocalDate> {
        // Example: a partida on 15 April gives desde = 16 December of the prior year, so the
        // window is 16 Dec..15 Apr and consecutive partidas never overlap or leave a gap.
        val desde = partidaDate.minusMonths(4).plusDays(1)
        return desde to partidaDate
    }

    /**
     * Estima el monto de una partida sumando los pagos que caen
     * dentro de su ventana de 4 meses y dividiendo entre 12.
     */
    fun estimatedAmount(paydayAmounts: List<Pair<LocalDate, Double>>, partidaDate: LocalDate): Double {
        // Both ends are inclusive; an empty list or no payments in the window gives 0.0.
        val (desde, hasta) = partidaWindow(partidaDate)
        return paydayAmounts
            .filter { it.first >= desde && it.first <= hasta }
            .sumOf { it.second }
            .div(12.0)
    }
}
