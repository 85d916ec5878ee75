package com.zenlara.app.ui.home

/** Clave del item en la posición `index`: aplica `key` al elemento de `items`. */
internal class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The key comes from the element rather than its position, so it follows the item when the
     * list is reordered. index must be within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
