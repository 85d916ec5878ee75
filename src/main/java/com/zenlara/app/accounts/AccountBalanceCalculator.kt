package com.zenlara.app.accounts

object AccountBalanceCalculator {

    /**
     * @param signedAmounts positivo para ingreso y negativo para gasto, ya calculados por quien llama.
     */
    fun currentBalance(initialBalance: Double, signedAmounts: List<Double>): Double =
        initialBalance + signedAmounts.sum()
}
