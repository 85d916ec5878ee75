/*
 * Draws the delete icon for one savings goal, with the goal's name in its content description for
 * accessibility services.
 */
package com.zenlara.app.ui.savings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.zenlara.app.data.model.SavingsGoal

/**
 * Being a composable function type, an instance can be passed straight to a composable content
 * parameter.
 */
internal class SavingsGoalDeleteIcon(
    private val goal: SavingsGoal
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = "Eliminar ${goal.name}"
        )
    }
}
