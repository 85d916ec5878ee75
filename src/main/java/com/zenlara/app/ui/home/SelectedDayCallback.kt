package com.zenlara.app.ui.home

import androidx.compose.runtime.MutableState

import com.zenlara.app.data.model.Account

import java.time.LocalDate

/** Guarda el día tocado en el calendario, si es día de pago y la cuenta asociada. */
internal fun SelectedDayCallback(
    selectedDay: MutableState<LocalDate>,
    selectedIsPayday: MutableState<Boolean>,
    selectedDayAccountId: MutableState<String?>,
): (LocalDate, Boolean, Account?) -> Unit =
    { date, isPayday, account ->
        selectedDay.value = date
        selectedIsPayday.value = isPayday
        selectedDayAccountId.value = account?.id
    }
