package com.zenlara.app.ui.components

/**
 * Una sola fuente para los textos que piden montos con centavos exactos.
 */
object ExactAmountHints {
    /**
     * The RECURRING and MANUAL texts share the same example, so a change to the example belongs in
     * both.
     */
    const val RECURRING = "Con centavos exactos: 7.99, no 8. En un recurrente ese centavo se repite todos los meses."
    const val MANUAL = "Con centavos exactos: 7.99, no 8."
    const val ACCOUNT = "Con centavos exactos. Un saldo redondeado corre todos los balances que vengan después."
}
