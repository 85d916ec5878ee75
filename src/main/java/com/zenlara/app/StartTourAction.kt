/*
 * Callback that calls start() on the TourState it was built with.
 */
package com.zenlara.app

import com.zenlara.app.tour.TourState

class StartTourAction(private val tourState: TourState) : () -> Unit {
    override fun invoke() {
        this.tourState.start()
    }
}
