/*
 * Lists the five top-level tabs; ordinal follows declaration order.
 */
package com.zenlara.app

enum class MoneyLogTab { HOME, FINANCES, SUMMARY, GROUP, SETTINGS }
