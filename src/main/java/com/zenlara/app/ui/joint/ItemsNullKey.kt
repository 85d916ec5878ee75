package com.zenlara.app.ui.joint

// 모든 항목에 대해 null 을 반환하는 기본 람다.
private object ItemsNullKey : (Any?) -> Any? {
    /**
     * A null key here means the item has no key of its own.
     */
    override fun invoke(item: Any?): Nothing? = null
}
