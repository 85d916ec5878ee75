/*
 * Content-type function that gives null for every item it receives.
 */
package com.zenlara.app.ui.home

object NullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
