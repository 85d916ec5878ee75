/*
 * Looks up items[index] and returns the key computed for it.
 */
package com.zenlara.app.ui.home

class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
