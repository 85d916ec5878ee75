package com.zenlara.app.planning

import com.zenlara.app.data.model.PaymentSchedule
import com.zenlara.app.payday.PaydayCalculator
import com.zenlara.app.recurring.RecurringProvisioningCalculator
import java.time.LocalDate
import kotlin.math.ceil

/**
 * "Calculadora inteligente": convierte una meta con fecha límite en la cuota que hay que apartar
 * en CADA día de cobro hasta esa fecha, y avisa si lo necesario se sale de lo sano (la mitad del
 * excedente por cobro).
 */
object SmartPayoffCalculator {
    /** Resultado del cálculo: la cuota necesaria y, si no es realista, una alternativa sana. */
    data class Plan(
        /** Cuota necesaria por cobro (la primera del plan de aprovisionamiento). */
        val perPayday: Double,
        /** La fecha límite de la propia meta, sin modificar. */
        val targetDate: LocalDate,
        /** `true` si [perPayday] cabe en la mitad sana del excedente por cobro. */
        val isRealistic: Boolean,
        /** Solo cuando NO es realista: el cobro en el que lo pendiente quedaría cubierto
         *  apartando [suggestedPerPayday] en cada cobro. */
        val suggestedDate: LocalDate? = null,
        /** Solo cuando NO es realista: la cuota sana por cobro. */
        val suggestedPerPayday: Double? = null
    )

    /** Fracción del excedente por cobro que se considera sana para apartar. */
    private const val SAFE_SHARE_OF_SURPLUS = 0.5

    /**
     * Reparte [amount] (más [monthlyFee] por mes) entre los cobros hasta [targetDate].
     *
     * - Si la cuota necesaria cabe en [SAFE_SHARE_OF_SURPLUS] de [surplusPerPayday], es realista.
     * - Si no hay margen sano, no es realista y no se sugiere nada.
     * - Si no cabe pero hay margen, se sugiere apartar la cuota sana y la fecha del cobro en el que
     *   con ella se cubre el total.
     */
    fun plan(
        schedule: PaymentSchedule,
        targetDate: LocalDate,
        amount: Double,
        surplusPerPayday: Double,
        today: LocalDate = LocalDate.now(),
        monthlyFee: Double = 0.0
    ): Plan {
        // Horarios flexibles: se tratan como mensuales.
        val effectiveSchedule = if (schedule.type == "flexible") {
            // A flexible schedule becomes monthly on day 1 with no custom day and no anchor, so
            // the provisioning and payday calculators get a regular schedule.
            schedule.copy(
                type = "monthly",
                dayOfMonth1 = 1,
                dayOfMonth2 = null,
                anchorDate = null
            )
        } else {
            schedule
        }

        val plan = RecurringProvisioningCalculator.planWithMonthlyFee(
            effectiveSchedule, targetDate, amount, monthlyFee, today
        )
        // With no paydays in the plan, the full amount is returned as the quota and marked
        // realistic, since there is nothing to compare against the surplus.
        if (plan.isEmpty()) return Plan(amount, targetDate, isRealistic = true)

        // Only the first instalment is compared against the safe cap. Later instalments may
        // differ.
        val necessary = plan.first().second // cuota necesaria por cobro
        val total = plan.sumOf { it.second } // total del plan, para el cálculo de extensión

        // A negative surplus gives a cap of 0, which routes to the "not realistic, no suggestion"
        // branch.
        val surplusCap = (SAFE_SHARE_OF_SURPLUS * surplusPerPayday).coerceAtLeast(0.0)
        return if (necessary <= surplusCap) {
            // La fecha objetivo ya cabe en lo sano: la cuota necesaria manda sin más cambios.
            Plan(necessary, targetDate, isRealistic = true)
        } else if (surplusCap <= 0.0) {
            // Sin margen sano que asignar; se muestra el valor necesario y el usuario ve el límite.
            Plan(necessary, targetDate, isRealistic = false)
        } else {
            // Cobros necesarios apartando la cuota sana; la fecha sugerida es el n-ésimo cobro a
            // partir de hoy (o el último que se encuentre).
            val n = ceil(total / surplusCap).toInt()
            // If no payday is found at all, the suggested date stays as the target date.
            var realDate = targetDate
            var cursor = today
            // n is at least 1 here because total is at least necessary, which is greater than the
            // cap, which is greater than 0. Example: total 900 and cap 200 give n = 5 paydays.
            for (i in 1..n) {
                val payday = PaydayCalculator.nextPayday(effectiveSchedule, cursor) ?: break
                // Moving one day past each payday makes the next lookup skip the payday just
                // counted, so paydays are not repeated.
                cursor = payday.plusDays(1)
                realDate = payday
            }

            Plan(
                perPayday = necessary,
                targetDate = targetDate,
                isRealistic = false,
                suggestedDate = realDate,
                suggestedPerPayday = surplusCap
            )
        }
    }
}
