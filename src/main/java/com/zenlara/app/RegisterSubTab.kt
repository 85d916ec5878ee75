package com.zenlara.app

/**
 * Sub-tabs for registering a record: manual, classify and receipt.
 */
enum class RegisterSubTab { MANUAL, CLASSIFY, RECEIPT }
