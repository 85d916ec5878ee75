package com.zenlara.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 반복 지출 금액 히스토리 모델
 *
 * 월별로 다른 금액을 사용할 수 있도록 지원합니다.
 */
@Serializable
data class RecurringExpenseAmount(
    val id: String? = null,
    @SerialName("user_id")
    val userId: String,
    @SerialName("recurring_expense_id")
    val recurringExpenseId: String,
    @SerialName("year_month")
    val yearMonth: String,
    val amount: Double,
    @SerialName("created_at")
    val createdAt: String? = null
)
