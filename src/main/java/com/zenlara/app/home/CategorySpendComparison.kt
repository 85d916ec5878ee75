package com.zenlara.app.home

object CategorySpendComparison {

    enum class Direction { ABOVE, BELOW, SAME, NO_BASELINE }

    data class Comparison(
        val direction: Direction,
        val difference: Double,
        val percentChange: Double?,
    )

    // A difference no larger than this is treated as SAME; an average no larger
    // than this counts as having no baseline.
    private const val EPSILON = 0.005

    fun of(spend: Double, average: Double): Comparison {
        // Keeps the percent division below away from zero. An average of 0.004 gives NO_BASELINE,
        // with the whole spend as the difference.
        if (average <= EPSILON) {
            return Comparison(Direction.NO_BASELINE, difference = spend, percentChange = null)
        }
        val delta = spend - average
        val direction = when {
            kotlin.math.abs(delta) <= EPSILON -> Direction.SAME
            delta > 0 -> Direction.ABOVE
            else -> Direction.BELOW
        }
        return Comparison(
            direction,
            difference = kotlin.math.abs(delta),
            percentChange = kotlin.math.abs(delta) / average * 100.0,
        )
    }
}
