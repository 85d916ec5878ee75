package com.zenlara.app

/** El resultado del permiso de notificaciones se ignora. */
private val onNotificationPermissionResult: (Boolean) -> Unit = { _ -> }
