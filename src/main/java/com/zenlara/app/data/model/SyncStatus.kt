package com.zenlara.app.data.model

/** Estado de sincronización de un movimiento. */
enum class SyncStatus { SYNCED, DRAFT }
