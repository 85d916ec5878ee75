package com.zenlara.app

import android.content.Context
import android.widget.Toast

/** Short messages from the app's services to the user. */
object MoneyLogConnectivityMonitor {
    fun showServiceMessage(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
