package com.zenlara.app.notifications.parser

/** Direction of a transaction. */
enum class TransactionType { INCOME, EXPENSE }
