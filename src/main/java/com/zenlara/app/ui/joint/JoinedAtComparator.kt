package com.zenlara.app.ui.joint

import com.zenlara.app.data.model.JointMember

/** Ordena por fecha de ingreso, o por fecha de creación si falta. */
internal class JoinedAtComparator : Comparator<JointMember> {
    /**
     * Dates compare as strings, so order is lexical. Members with neither date use "" and sort
     * first.
     */
    override fun compare(o1: JointMember, o2: JointMember) = compareValues(o1.joinedAt ?: o1.createdAt ?: "", o2.joinedAt ?: o2.createdAt ?: "")
}
