/*
 * Drives PremiumScreen in Robolectric against the backend set up by withBackendAndHostActivity,
 * checking the plan summary, the checkout flow and the payments list. Each test registers a fresh
 * user with registerUser and may seed data through GroupRepository or BillingRepository before
 * setting the content. Loading is asynchronous, so every check first waits for a known text to
 * appear. Assertions then cover both the rendered text and the billing state read back from
 * BillingRepository.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.artzavod_gps_family_tracker.billing.BillingRepository
import com.example.artzavod_gps_family_tracker.groups.GroupRepository
import com.example.artzavod_gps_family_tracker.registerUser
import com.example.artzavod_gps_family_tracker.withBackendAndHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Premium screen (issue 13) driven standalone against the backend stand-in, which answers unpaid. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class PremiumScreenTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Handed to withBackendAndHostActivity below, whose returned chain JUnit applies around each
     * test, so setContent and waitUntil can be used inside test bodies.
     */
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withBackendAndHostActivity(compose)

    /**
     * Every wait in this class gives up and fails after 30 000 ms.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000, condition)

    /**
     * Queries all matching nodes because onNodeWithText would throw while the text is still
     * absent; an empty list just means keep polling.
     */
    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun planShowsTheFreePlanWithItsLimitsAndUsageEvenAfterASuccessReturn() {
        val ann = registerUser("Ann")
        // Creating one group makes the new user its only member, which is what the usage counts
        // below reflect.
        GroupRepository.createGroup(ann, "Home").getOrThrow()
        var dismissed = false
        // reloadTick 1 with subscriptionMessage "success" puts the screen in the state it is in
        // after returning from payment.
        compose.setContent {
            PremiumScreen(
                authToken = ann,
                reloadTick = 1,
                subscriptionMessage = "success",
                onDismissSubscriptionMessage = { dismissed = true },
                onBackClick = {},
            )
        }
        // The plan summary appears only after the status call returns, so later assertions are
        // safe once this text exists.
        waitForText("You are on the free plan.")
        compose.onNodeWithText("Members: 2 · Groups: 2 · Places: 2").assertExists()
        compose.onNodeWithText("History: 0 days").assertExists()
        // Usage against the limits: one group of two, one member of two, no place of two.
        compose.onAllNodesWithText("1 / 2").assertCountEquals(2)
        compose.onNodeWithText("0 / 2").assertExists()
        // The success banner still shows even though the plan reported is free.
        compose.onNodeWithText("Payment received. Thank you!").assertExists()
        compose.onNodeWithText("Dismiss").performClick()
        assertTrue(dismissed)
    }

    @Test
    fun checkoutOpensThePaymentPageAndThePlanStaysFree() {
        val ann = registerUser("Ann")
        compose.setContent {
            PremiumScreen(authToken = ann, reloadTick = 0, subscriptionMessage = null, onDismissSubscriptionMessage = {}, onBackClick = {})
        }
        waitForText("You are on the free plan.")
        compose.onNodeWithText("Prices").performClick()
        // Scrolled first because the option can sit below the visible 891dp height, and clicks
        // need the node on screen.
        compose.onNodeWithText("7 days").performScrollTo().performClick()
        // Matches the clickable node whose text contains "Pay " followed by more text, which keeps
        // it apart from the exact "Pay" button pressed on the next step.
        compose.onNode(hasText("Pay ", substring = true) and hasClickAction()).performScrollTo().performClick()
        compose.onNodeWithText("Members: 2 · Groups: 2 · Places: 2 · History: 7 days").assertExists()
        compose.onNode(hasText("Pay") and hasClickAction()).performClick()

        val app = shadowOf(context as Application)
        var opened: Intent? = null
        // nextStartedActivity removes one recorded intent per call and returns null when none
        // remain, so the sequence drains the recorded intents up to the first VIEW one; intents
        // with other actions are consumed and dropped.
        waitFor {
            generateSequence { app.nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
                ?.also { opened = it } != null
        }
        val url = opened!!.dataString!!
        assertTrue(url, url.startsWith("https://api.tracker.example/api/billing/pay/"))
        // single() fails if checkout created no order or more than one.
        val order = BillingRepository.orders(ann).getOrThrow().single()
        assertEquals("pending", order.status)
        // 7 billable history days × 2 members × 2 ₽, for one month.
        assertEquals(28, order.amountRub)
        // Opening the payment page leaves the plan free, with a history limit of zero days.
        val status = BillingRepository.status(ann).getOrThrow()
        assertTrue(status.isFree)
        assertEquals(0, status.limits.historyDays)
    }

    @Test
    fun paymentsListThePendingOrder() {
        val ann = registerUser("Ann")
        // The order is created before the screen exists, so the Payments tab has exactly this
        // pending order to list.
        val order = BillingRepository.checkout(ann, groups = 1, members = 3, places = 1, history = 0, months = 3).getOrThrow()
        compose.setContent {
            PremiumScreen(authToken = ann, reloadTick = 0, subscriptionMessage = null, onDismissSubscriptionMessage = {}, onBackClick = {})
        }
        compose.onNodeWithText("Payments").performClick()
        // The list is fetched when the tab opens, so the test waits for the order's row.
        waitForText("Order #${order.orderId}")
        compose.onNodeWithText("Pending").assertExists()
        compose.onNodeWithText("TEST").assertExists()
        compose.onNodeWithText("Members: 3 · Groups: 1 · Places: 1 · History: 0 days").assertExists()
        // The three-month checkout above is shown as "3 months".
        compose.onNodeWithText("3 months").assertExists()
    }
}
