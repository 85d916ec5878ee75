/*
 * Supplies a formatter that renders an account as its name.
 */
package com.zenlara.app.ui.home

import com.zenlara.app.data.model.Account

internal fun accountNameFormatter(): (Account) -> CharSequence = { it.name }
