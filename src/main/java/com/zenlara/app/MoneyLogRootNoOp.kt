package com.zenlara.app

/** Callback vacío. */
internal fun moneyLogRootNoOp() {
}
