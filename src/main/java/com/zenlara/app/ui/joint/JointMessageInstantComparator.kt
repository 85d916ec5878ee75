package com.zenlara.app.ui.joint

import com.zenlara.app.data.model.JointMessage

/** Comparador por instante de ordenación del mensaje. */
private class JointMessageInstantComparator :
    Comparator<JointMessage> {
    /**
     * Ties return 0, so messages with equal sort instants keep their relative order under a stable
     * sort.
     */
    override fun compare(
        a: JointMessage,
        b: JointMessage,
    ): Int = compareValues(a.sortInstant(), b.sortInstant())
}
