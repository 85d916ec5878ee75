/*
 * Blocks the calling thread until Firebase Messaging returns this device's token.
 */
package com.zenlara.app

import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging

suspend fun fetchDeviceToken(): String =
    Tasks.await(FirebaseMessaging.getInstance().token)
