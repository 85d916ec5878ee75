/*
 * Lists savings-goal choices as dropdown items. A fixed "Sin objetivo" entry comes first, then one
 * item per goal in list order, and each item closes the menu when picked.
 */
package com.zenlara.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenlara.app.data.model.SavingsGoal

@Composable
private fun ColumnScope.TransferDialogGoalMenu(
    goalMenuExpandedState: MutableState<Boolean>,
    goalIdState: MutableState<String?>,
    goalsState: MutableState<List<SavingsGoal>>,
) {
    DropdownMenuItem(
        text = { Text("Sin objetivo") },
        onClick = {
            goalMenuExpandedState.value = false
            goalIdState.value = null
        }
    )
    // goalsState is read during composition, so a new list replaces these items. An empty list
    // leaves only the no-goal entry.
    goalsState.value.forEach { goal ->
        DropdownMenuItem(
            text = { Text(goal.name) },
            onClick = {
                goalMenuExpandedState.value = false
                goalIdState.value = goal.id
            }
        )
    }
}
