package com.zenlara.app.tour

import com.zenlara.app.MoneyLogTab

/**
 * One coach-mark step of the guided tour. [anchorId] pairs with a tourAnchor()
 * registration; [tab] is the tab that anchor lives on.
 */
data class TourStep(
    val anchorId: String,
    val tab: MoneyLogTab,
    val text: String,
)
