/*
 * Lists the sub-tabs the finance area of the app can show.
 */
package com.zenlara.app

enum class FinanceSubTab { CATEGORIES, ACCOUNTS, DEBTS, SAVINGS, RECURRING }
