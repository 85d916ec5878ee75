/*
 * Builds the column content that shows the calendar for the active scope and records which day the
 * user tapped into caller-owned state.
 */
package com.zenlara.app.ui.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable

import com.zenlara.app.data.model.Account
import com.zenlara.app.data.model.Expense
import com.zenlara.app.home.HomeScope

import java.time.LocalDate

/**
 * Expenses and accounts both count as ready whenever loading is false. The refresh trigger's value
 * is read here, so a change to it recomposes this content and passes the new number down.
 */
internal fun calendarSectionContent(
    userId: String,
    scopedExpenses: List<Expense>,
    scopedAccounts: List<Account>,
    activeScope: HomeScope,
    loading: MutableState<Boolean>,
    calendarRefreshTrigger: MutableState<Int>,
    selectedDay: MutableState<LocalDate?>,
    selectedIsPayday: MutableState<Boolean>,
    selectedDayAccountId: MutableState<String?>,
): @Composable ColumnScope.() -> Unit = {
    CalendarScreen(
        userId = userId,
        expenses = scopedExpenses,
        expensesLoaded = !loading.value,
        accounts = scopedAccounts,
        accountsResolved = !loading.value,
        scopeIsPersonal = activeScope is HomeScope.Personal,
        refreshTrigger = calendarRefreshTrigger.value,
        onDayClick =
            remember {
                { day: LocalDate, isPayday: Boolean, account: Account? ->
                    selectedDay.value = day
                    // Day, payday flag and account id are written together so the selection stays
                    // consistent. A tap without an account stores null as the id.
                    selectedIsPayday.value = isPayday
                    selectedDayAccountId.value = account?.id
                }
            },
    )
}
