package com.zenlara.app

/**
 * Sub-tabs for registering a record: manual, classify and receipt.
 */
enum class RegisterSubTab { MANUAL, CLASSIFY, RECEIPT }

/** Label of the sub-tab's chip; the receipt scan has no entry in the string tables. */
fun RegisterSubTab.title(strings: com.zenlara.app.i18n.Strings): String = when (this) {
    RegisterSubTab.MANUAL -> strings.tabManual
    RegisterSubTab.CLASSIFY -> strings.tabClassify
    RegisterSubTab.RECEIPT -> "Recibo"
}
