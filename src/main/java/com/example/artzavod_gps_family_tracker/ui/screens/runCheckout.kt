/*
 * Runs the checkout flow for the UI. It builds the order off the main thread, then either opens
 * the returned payment URL or stores the error message. In both cases it clears the status text
 * and then resets the busy flag. checkoutError is written only on failure, so a success leaves any
 * earlier error in place. An exception without a message stores null.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Готовим checkout и открываем ссылку оплаты
internal suspend fun runCheckout(
    authToken: String,
    calcGroups: MutableIntState,
    calcMembers: MutableIntState,
    calcPlaces: MutableIntState,
    calcHistory: MutableIntState,
    calcMonths: MutableIntState,
    context: Context,
    checkoutStatus: MutableState<String?>,
    checkoutError: MutableState<String?>,
    checkoutBusy: MutableState<Boolean>
) {
    // Запускаем работу с биллингом на фоновом потоке
    val result = withContext(Dispatchers.IO) {
        // Only the repository call runs on the IO dispatcher. The handlers below run back in the
        // caller's coroutine context, where the UI state and the URL opening are handled.
        startCheckout(
            authToken = authToken,
            calcGroups = calcGroups,
            calcMembers = calcMembers,
            calcPlaces = calcPlaces,
            calcHistory = calcHistory,
            calcMonths = calcMonths
        )
    }
    // Получаем созданный платежный заказ
    result.onSuccess { checkout ->
        // Убираем сообщение о создании платежной ссылки
        checkoutStatus.value = null
        // Открываем платежную ссылку
        context.openPaymentUrl(checkout.paymentUrl)
    }.onFailure { exception ->
        // Сохраняем ошибку создания платежной ссылки
        checkoutError.value = exception.message
        // Убираем сообщение о создании платежной ссылки
        checkoutStatus.value = null
    }
    // Возвращаем кнопке обычное состояние
    checkoutBusy.value = false
}
