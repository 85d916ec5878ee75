/*
 * Immutable value holding one candidate's item type, reference id, name and amount.
 */
package com.zenlara.app.payday

data class ChecklistCandidate(
    val itemType: String,
    val itemRefId: String,
    val name: String,
    val amount: Double,
)
