package com.zenlara.app

/** Acción vacía. */
private val EmptyAction: () -> Unit = {}
