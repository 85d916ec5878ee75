/*
 * Holds an empty lambda for callbacks on this screen that must do nothing.
 */
package com.zenlara.app.ui.settings

internal val PaymentScheduleScreenNoOpAction: () -> Unit = {}
