/*
 * The Premium screen: the plan with its limits and usage, the subscriptions, the payment orders
 * and the price calculator with checkout. The billing status is loaded on entry and again on each
 * reload tick (a billing return from the payment page); the message of that return is shown above
 * the tabs until dismissed. Checkout creates an order on the backend and opens its payment page in
 * the browser; the plan shown here only ever comes from the backend's status. Its fixed pieces are
 * the lambdas of PremiumScreenContent.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.billing.BillingPaymentOrder
import com.example.artzavod_gps_family_tracker.billing.BillingStatus
import com.example.artzavod_gps_family_tracker.billing.BillingSubscription
import com.example.artzavod_gps_family_tracker.locale.AppCurrency
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurface
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurfaceElevation
import com.example.artzavod_gps_family_tracker.ui.theme.menuCardSurface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Colour of the plan's figures and of the test-payment badge. */
internal val PremiumStatAccent = Color(0xFFE0A100)

/** Opens the payment page in the browser. */
internal fun Context.openPaymentUrl(url: String) {
    // The URI is parsed as given and sent as an ACTION_VIEW intent, so the system picks whichever
    // app handles that link, normally a browser.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // Starting an activity from a Context that is not an Activity, such as the application
    // context, needs FLAG_ACTIVITY_NEW_TASK or Android refuses the start; an Activity context can
    // launch into its own task, so the flag is added only in the other case.
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

/**
 * The screen has two faces. While showCheckout is set and a status is loaded, it returns the
 * checkout page. Otherwise it shows the tabbed Scaffold. authToken and reloadTick key every
 * backend load. subscriptionMessage drives the banner above the tabs, and the caller clears it
 * through onDismissSubscriptionMessage.
 */
@Composable
fun PremiumScreen(
    authToken: String,
    reloadTick: Int,
    subscriptionMessage: String?,
    onDismissSubscriptionMessage: () -> Unit,
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is used for the status load, for the currency display and for runCheckout, so it
    // is read once at the top of the composition.
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when PremiumScreen leaves the composition,
    // so a retry or checkout still running at that point stops with it.
    val scope = rememberCoroutineScope()
    // The tab, the loaded status and all calculator values are held with remember, so they last
    // across recompositions but not beyond this composable's stay in the composition.
    val tab = remember { mutableStateOf(PremiumTab.Plan) }
    // A null status together with a null statusError means the load is still running. The tab area
    // shows a spinner for that case and the error with a retry button once statusError is set.
    val status = remember { mutableStateOf<BillingStatus?>(null) }
    val statusError = remember { mutableStateOf<String?>(null) }
    // The five calculator values start at 1 group, 1 member, 0 places, 0 history days and 1 month.
    // They are overwritten by applyStatus as soon as a status loads, and are handed to
    // PremiumPrices and runCheckout as MutableIntState so all of them edit the same values.
    val calcGroups = remember { mutableIntStateOf(1) }
    val calcMembers = remember { mutableIntStateOf(1) }
    val calcPlaces = remember { mutableIntStateOf(0) }
    val calcHistory = remember { mutableIntStateOf(0) }
    val calcMonths = remember { mutableIntStateOf(1) }
    // Setting this to true replaces the whole tabbed screen with the checkout page, but only once
    // a status is loaded.
    val showCheckout = remember { mutableStateOf(false) }
    // checkoutStatus is the neutral progress line and checkoutError the red one on the checkout
    // page. checkoutBusy disables its Pay button.
    val checkoutStatus = remember { mutableStateOf<String?>(null) }
    val checkoutError = remember { mutableStateOf<String?>(null) }
    val checkoutBusy = remember { mutableStateOf(false) }
    // stringResource is composable and cannot be called inside the onPay click lambda, so the
    // opening message is resolved here during composition and captured by that lambda.
    val openingText = stringResource(R.string.premium_checkout_opening)

    // The calculator starts from the plan's current size.
    val applyStatus: (Result<BillingStatus>) -> Unit = { result ->
        result.onSuccess { loaded ->
            status.value = loaded
            // A successful load clears any earlier error. A failed one leaves the previous status
            // in place and only sets statusError, so the screen keeps showing the last good plan.
            // If the exception has no message, statusError stays null and, with no status yet, the
            // spinner keeps showing.
            statusError.value = null
            // These minimums match those of the calculator's steppers (1, 1 and 0). A plan limit
            // of 0 groups, for example, starts the calculator at 1 group.
            calcGroups.intValue = loaded.limits.groups.coerceAtLeast(1)
            calcMembers.intValue = loaded.limits.membersPerGroup.coerceAtLeast(1)
            calcPlaces.intValue = loaded.limits.placesPerGroup.coerceAtLeast(0)
            // The plan's history depth is kept only if it is one of the offered options, otherwise
            // the first option is chosen. With options 7, 30 and 90 and a plan of 10 days, the
            // calculator starts at 7. first() throws on an empty list, so historyDayOptions must
            // have at least one entry.
            calcHistory.intValue = loaded.limits.historyDays.takeIf { it in loaded.historyDayOptions }
                ?: loaded.historyDayOptions.first()
            // The term is reset to the first offered option on every load, including each reload
            // tick, so a term picked earlier does not carry over. paidMonthsOptions must also be
            // non-empty here.
            calcMonths.intValue = loaded.paidMonthsOptions.first()
        }.onFailure { statusError.value = it.message }
    }

    // A change of token or tick cancels any load still running and starts a new one. Closing the
    // checkout page first means a return from the payment page lands on the tabs, with the new
    // status and the banner. The fetch runs on the IO dispatcher and its result is applied back on
    // the composition's own dispatcher.
    LaunchedEffect(authToken, reloadTick) {
        showCheckout.value = false
        applyStatus(withContext(Dispatchers.IO) { fetchBillingStatus(authToken, context) })
    }

    // Reading status.value once into a local lets Kotlin smart-cast it to non-null in the branches
    // below, and all of them see the same snapshot.
    val loaded = status.value
    // Before the first load the currency code is null. AppCurrency.displayFrom is then given only
    // the context to decide the display.
    val currency = AppCurrency.displayFrom(loaded?.currency, context)
    // If the status is still null, the showCheckout flag is ignored and the tabs are drawn, so the
    // checkout page never shows without prices.
    if (showCheckout.value && loaded != null) {
        // The back handler is registered only while the checkout page is composed. System back
        // then closes the checkout and returns to the tabs instead of leaving the Premium screen.
        BackHandler { showCheckout.value = false }
        // The monthly price comes from the loaded unit prices for the calculator's current size.
        // The total due is that figure times the months chosen, so 300 per month over 3 months
        // gives 900, formatted in the display currency from roubles.
        val monthly = loaded.unitPrices.quote(
            calcGroups.intValue, calcMembers.intValue, calcPlaces.intValue, calcHistory.intValue
        )
        // The summary passes members, groups, places and history days in that order, the same
        // argument order every other use of premium_current_breakdown in this file keeps.
        PremiumCheckoutPage(
            summary = stringResource(
                R.string.premium_current_breakdown,
                calcMembers.intValue, calcGroups.intValue, calcPlaces.intValue, calcHistory.intValue
            ),
            term = stringResource(R.string.premium_calc_term_months, calcMonths.intValue),
            totalDue = stringResource(
                R.string.premium_calc_total_due,
                currency.formatFromRub(monthly * calcMonths.intValue)
            ),
            checkoutStatus = checkoutStatus.value,
            checkoutError = checkoutError.value,
            busy = checkoutBusy.value,
            onPay = {
                checkoutBusy.value = true
                checkoutError.value = null
                checkoutStatus.value = openingText
                scope.launch {
                    // runCheckout is given the state holders themselves rather than their current
                    // values, so it can write the checkout status, error and busy flag shown on
                    // this page. Busy is set to true before the launch, which disables Pay at once
                    // and blocks a second order from a double tap. Nothing in this lambda sets
                    // busy back to false.
                    runCheckout(
                        authToken, calcGroups, calcMembers, calcPlaces, calcHistory, calcMonths,
                        context, checkoutStatus, checkoutError, checkoutBusy
                    )
                }
            },
            onBack = { showCheckout.value = false },
            modifier = modifier,
        )
        // Returning here keeps the tabbed Scaffold out of the composition while checking out. The
        // tab and calculator values survive because they are remembered above this point.
        return
    }

    // Both the top bar and the body use the low-contrast surface colour, so the bar does not stand
    // apart from the content behind it.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = PremiumScreenContent.title,
                navigationIcon = {
                    IconButton(onClick = onBackClick, content = PremiumScreenContent.backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.lowContrastSurface,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.lowContrastSurface,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // The result of a return from the payment page: "success" or "fail".
            val returnText = when (subscriptionMessage) {
                "success" -> stringResource(R.string.premium_checkout_return_success)
                "fail" -> stringResource(R.string.premium_checkout_return_fail)
                else -> null
            }
            // Only the two known return values produce a banner. Any other or null
            // subscriptionMessage shows nothing.
            if (returnText != null) {
                // A successful return is drawn on the primary container colour, and a failed one
                // on the error container colour.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    shape = MaterialTheme.shapes.medium,
                    color = if (subscriptionMessage == "success") {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.errorContainer
                    },
                ) {
                    Row(
                        modifier = Modifier.padding(start = 16.dp, end = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weight gives the message all the width left over, which pushes the
                        // dismiss button to the end of the row.
                        Text(returnText, modifier = Modifier.weight(1f))
                        // Dismissing only calls back to the caller. The banner stays until
                        // subscriptionMessage changes to a value other than the two known ones.
                        TextButton(onClick = onDismissSubscriptionMessage) {
                            Text(stringResource(R.string.action_dismiss))
                        }
                    }
                }
            }
            // The selected index is the enum's ordinal. The tabs below are built from
            // PremiumTab.entries in declaration order, so the index and the position of each tab
            // always agree.
            TabRow(
                selectedTabIndex = tab.value.ordinal,
                containerColor = MaterialTheme.colorScheme.lowContrastSurface,
            ) {
                // The when over the enum below has no else branch. Adding a PremiumTab entry
                // therefore will not compile until it is given a label.
                PremiumTab.entries.forEach { entry ->
                    Tab(
                        selected = tab.value == entry,
                        onClick = { tab.value = entry },
                        text = when (entry) {
                            PremiumTab.Plan -> PremiumScreenContent.planTabLabel
                            PremiumTab.Subscriptions -> PremiumScreenContent.subscriptionsTabLabel
                            PremiumTab.Payments -> PremiumScreenContent.paymentsTabLabel
                            PremiumTab.Prices -> PremiumScreenContent.pricesTabLabel
                        },
                    )
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The payments list loads on its own and does not need the billing status, so it
                // is shown even while the status is loading or has failed.
                if (tab.value == PremiumTab.Payments) {
                    PremiumPayments(authToken = authToken, reloadTick = reloadTick, currency = currency)
                } else if (loaded == null) {
                    val error = statusError.value
                    if (error == null) {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    } else {
                        Text(error, color = MaterialTheme.colorScheme.error)
                        // Clearing the error first switches the view back to the spinner while the
                        // retry runs. The result goes through applyStatus like the first load.
                        // This retry calls loadBillingStatus, while the keyed effect above calls
                        // fetchBillingStatus.
                        Button(onClick = {
                            statusError.value = null
                            scope.launch {
                                applyStatus(withContext(Dispatchers.IO) { loadBillingStatus(authToken, context) })
                            }
                        }) {
                            Text(stringResource(R.string.action_retry))
                        }
                    }
                } else {
                    // Payments was handled above, so its branch at the end of this when only keeps
                    // the when exhaustive.
                    when (tab.value) {
                        // Renew resets groups, members and places to the current plan's limits
                        // before opening the calculator, but keeps the chosen history and term.
                        // Change size opens the calculator with whatever values it already holds.
                        PremiumTab.Plan -> PremiumPlan(
                            status = loaded,
                            onRenew = {
                                calcGroups.intValue = loaded.limits.groups.coerceAtLeast(1)
                                calcMembers.intValue = loaded.limits.membersPerGroup.coerceAtLeast(1)
                                calcPlaces.intValue = loaded.limits.placesPerGroup
                                tab.value = PremiumTab.Prices
                            },
                            onChangeSize = { tab.value = PremiumTab.Prices },
                        )
                        // Subscriptions and Prices share the same currency display as the payments
                        // tab, so every amount is formatted one way.
                        PremiumTab.Subscriptions -> PremiumSubscriptions(
                            status = loaded,
                            currency = currency,
                            onChangeSize = { tab.value = PremiumTab.Prices },
                        )
                        // The calculator's Pay button does not start a payment. It clears any
                        // earlier checkout messages and switches to the checkout page, where the
                        // order is actually placed.
                        PremiumTab.Prices -> PremiumPrices(
                            status = loaded,
                            currency = currency,
                            calcGroups = calcGroups,
                            calcMembers = calcMembers,
                            calcPlaces = calcPlaces,
                            calcHistory = calcHistory,
                            calcMonths = calcMonths,
                            onPay = {
                                checkoutError.value = null
                                checkoutStatus.value = null
                                showCheckout.value = true
                            },
                        )
                        // This branch is only there so the when covers every enum entry.
                        PremiumTab.Payments -> Unit
                    }
                }
            }
        }
    }
}

/**
 * The card container used by every section of this screen: full width, medium shape, menu surface
 * colour, and its content stacked 8 dp apart inside 16 dp of padding.
 */
@Composable
private fun PremiumCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = menuCardSurface(),
        tonalElevation = lowContrastSurfaceElevation,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            content()
        }
    }
}

/**
 * The Plan tab shows a summary card, four usage tiles and a limits card. Below them are either the
 * purchase buttons or, for someone who cannot buy, the member note.
 */
@Composable
private fun PremiumPlan(
    status: BillingStatus,
    onRenew: () -> Unit,
    onChangeSize: () -> Unit,
) {
    PremiumCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The plan icon sits in a 48 dp primary-container circle, with the icon itself taken
            // from PremiumScreenContent.
            Surface(
                modifier = Modifier.size(48.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primaryContainer,
                content = PremiumScreenContent.planIcon,
            )
            Column {
                Text(
                    stringResource(R.string.premium_current_title),
                    style = MaterialTheme.typography.titleMedium,
                )
                // A free plan shows only the free wording. Any other plan shows its type and
                // status labels joined by a middle dot.
                Text(
                    if (status.isFree) {
                        stringResource(R.string.premium_on_free)
                    } else {
                        "${typeLabel(status.type)} · ${statusLabel(status.status)}"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // The when keeps this order. A lifetime plan shows the lifetime line whatever its end
        // date. A grace status with an end date shows the grace line. Any other plan with an end
        // date shows the active-until line. With no end date and no lifetime type, no line is
        // shown.
        if (!status.isFree) {
            val ends = status.endsAt
            when {
                status.type == "lifetime" -> Text(stringResource(R.string.premium_plan_lifetime))
                status.status == "grace" && ends != null ->
                    Text(stringResource(R.string.premium_plan_grace, ends))
                ends != null -> Text(stringResource(R.string.premium_plan_active, ends))
            }
        }
        // The trial line appears only when the backend sends a number of trial days left.
        status.trialDaysLeft?.let { Text(stringResource(R.string.premium_trial_left, it)) }
        // When usage is over the plan's limits, a warning is shown in the error colour.
        if (status.overLimit) {
            Text(
                stringResource(R.string.premium_over_limit),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
    // Usage against the plan's limits (members are counted in the fullest group).
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each tile reads "used / limit", for example 2 / 3 groups. History has no usage figure,
        // so its tile shows only the limit in days.
        PremiumStat(stringResource(R.string.premium_stat_groups), "${status.usage.groups} / ${status.limits.groups}")
        PremiumStat(stringResource(R.string.premium_stat_members), "${status.usage.members} / ${status.limits.membersPerGroup}")
        PremiumStat(stringResource(R.string.premium_stat_places), "${status.usage.places} / ${status.limits.placesPerGroup}")
        PremiumStat(stringResource(R.string.premium_stat_history), "${status.limits.historyDays}")
    }
    PremiumCard {
        Text(
            stringResource(
                R.string.premium_limits_line,
                status.limits.membersPerGroup, status.limits.groups, status.limits.placesPerGroup
            ),
        )
        Text(stringResource(R.string.premium_history_breakdown, status.limits.historyDays))
    }
    // Buying is offered only when canPurchase is set. Renew is added just for a paid plan, while
    // change size is always offered. Without canPurchase, the member note replaces both buttons.
    if (status.canPurchase) {
        if (!status.isFree) {
            Button(onClick = onRenew, modifier = Modifier.fillMaxWidth(), content = PremiumScreenContent.renewButtonLabel)
        }
        OutlinedButton(onClick = onChangeSize, modifier = Modifier.fillMaxWidth(), content = PremiumScreenContent.changeSizeButtonLabel)
    } else {
        PremiumMemberNote()
    }
}

/**
 * The RowScope receiver is what allows weight(1f), so the four tiles in the row share its width
 * equally.
 */
@Composable
private fun RowScope.PremiumStat(label: String, value: String) {
    Surface(
        modifier = Modifier.weight(1f),
        shape = MaterialTheme.shapes.medium,
        color = menuCardSurface(),
        tonalElevation = lowContrastSurfaceElevation,
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                value,
                style = MaterialTheme.typography.titleMedium,
                color = PremiumStatAccent,
                fontWeight = FontWeight.Bold,
            )
            // The label is held to one line so that tiles with longer captions keep the same
            // height.
            Text(label, style = MaterialTheme.typography.labelSmall, maxLines = 1)
        }
    }
}

/** A member of someone else's group: the owner manages its plan. */
@Composable
private fun PremiumMemberNote() {
    // The note's body comes from PremiumScreenContent, while its title is resolved here.
    PremiumCard {
        Text(stringResource(R.string.premium_member_title), style = MaterialTheme.typography.titleMedium)
        PremiumScreenContent.memberNoteBody()
    }
}

/**
 * A null or unrecognised type falls to the paid label, so every subscription gets some type label.
 */
@Composable
private fun typeLabel(type: String?): String = when (type) {
    "trial" -> stringResource(R.string.premium_type_trial)
    "lifetime" -> stringResource(R.string.premium_type_lifetime)
    "complimentary" -> stringResource(R.string.premium_type_complimentary)
    else -> stringResource(R.string.premium_type_paid)
}

/**
 * Both spellings of canceled map to one label, and any status not listed is shown raw as the
 * backend sent it.
 */
@Composable
private fun statusLabel(status: String): String = when (status) {
    "active" -> stringResource(R.string.premium_status_active)
    "grace" -> stringResource(R.string.premium_status_grace)
    "scheduled" -> stringResource(R.string.premium_status_scheduled)
    "canceled", "cancelled" -> stringResource(R.string.premium_status_canceled)
    "expired" -> stringResource(R.string.premium_status_expired)
    else -> status
}

/**
 * The three sections (active, scheduled, archive) are drawn by one loop over triples of a title,
 * an empty message and a list. Each section shows its empty message when its list is empty, then
 * one card per subscription.
 */
@Composable
private fun PremiumSubscriptions(
    status: BillingStatus,
    currency: AppCurrency.Display,
    onChangeSize: () -> Unit,
) {
    listOf(
        Triple(R.string.premium_active_title, R.string.premium_active_empty, status.activeSubscriptions),
        Triple(R.string.premium_scheduled_title, R.string.premium_scheduled_empty, status.scheduledSubscriptions),
        Triple(R.string.premium_archive_title, R.string.premium_archive_empty, status.archiveSubscriptions),
    ).forEach { (title, empty, subs) ->
        Text(stringResource(title), style = MaterialTheme.typography.titleMedium)
        if (subs.isEmpty()) {
            Text(
                stringResource(empty),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // A card is marked as current when its id equals the status's subscriptionId. If
        // subscriptionId is null, no card is marked.
        subs.forEach { sub -> PremiumSubscriptionCard(sub, currency, current = sub.id == status.subscriptionId) }
    }
    if (status.canPurchase) {
        OutlinedButton(onClick = onChangeSize, modifier = Modifier.fillMaxWidth(), content = PremiumScreenContent.changeSizeButtonLabel)
    } else {
        PremiumMemberNote()
    }
}

/**
 * Missing start or end dates show the dash string instead of a blank.
 */
@Composable
private fun PremiumSubscriptionCard(sub: BillingSubscription, currency: AppCurrency.Display, current: Boolean) {
    val dash = stringResource(R.string.premium_payment_dash)
    PremiumCard {
        if (current) {
            Text(
                stringResource(R.string.premium_current_subscription),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        Text("${typeLabel(sub.type)} · ${statusLabel(sub.status)}", style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.premium_sub_line, sub.startsAt ?: dash, sub.endsAt ?: dash))
        Text(
            stringResource(
                R.string.premium_current_breakdown,
                sub.limits.membersPerGroup, sub.limits.groups, sub.limits.placesPerGroup, sub.limits.historyDays
            ),
            style = MaterialTheme.typography.bodySmall,
        )
        // The monthly quote is stored in roubles and converted only for display.
        Text(stringResource(R.string.premium_quote_month, currency.formatFromRub(sub.quoteRub)))
    }
}

/**
 * The unit price list is always shown. The calculator and its Pay button appear only for someone
 * who can purchase.
 */
@Composable
private fun PremiumPrices(
    status: BillingStatus,
    currency: AppCurrency.Display,
    calcGroups: MutableIntState,
    calcMembers: MutableIntState,
    calcPlaces: MutableIntState,
    calcHistory: MutableIntState,
    calcMonths: MutableIntState,
    onPay: () -> Unit,
) {
    val prices = status.unitPrices
    PremiumCard {
        Text(stringResource(R.string.premium_prices_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.premium_price_line, stringResource(R.string.premium_price_group), currency.formatFromRub(prices.group)))
        Text(stringResource(R.string.premium_price_line, stringResource(R.string.premium_price_member), currency.formatFromRub(prices.member)))
        Text(stringResource(R.string.premium_price_line, stringResource(R.string.premium_price_place), currency.formatFromRub(prices.place)))
        Text(
            stringResource(
                R.string.premium_price_line,
                stringResource(R.string.premium_price_history),
                currency.formatFromRub(prices.history) + " " + stringResource(R.string.premium_price_history_unit)
            ),
        )
    }
    // Returning early skips the calculator entirely, so its states are neither read nor changed
    // here.
    if (!status.canPurchase) {
        PremiumMemberNote()
        return
    }
    // Because intValue is read during composition, any change from a stepper or chip recomposes
    // this function and recalculates the monthly and total figures at once.
    val monthly = prices.quote(calcGroups.intValue, calcMembers.intValue, calcPlaces.intValue, calcHistory.intValue)
    val total = currency.formatFromRub(monthly * calcMonths.intValue)
    PremiumCard {
        Text(stringResource(R.string.premium_calculator_title), style = MaterialTheme.typography.titleMedium)
        // The minimums here match those applied in applyStatus: at least one group and one member,
        // and places may be zero.
        PremiumStepper(stringResource(R.string.premium_calc_groups), calcGroups, min = 1)
        PremiumStepper(stringResource(R.string.premium_calc_members), calcMembers, min = 1)
        PremiumStepper(stringResource(R.string.premium_calc_places), calcPlaces, min = 0)
        Text(stringResource(R.string.premium_calc_history), style = MaterialTheme.typography.bodyLarge)
        Text(
            stringResource(R.string.premium_calc_history_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        val historyUnit = stringResource(R.string.premium_calc_history_unit)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip is selected only if the current history value is in the offered options. For
            // a value outside them, such as 0 before any status loads, no chip is marked.
            status.historyDayOptions.forEach { days ->
                FilterChip(
                    selected = calcHistory.intValue == days,
                    onClick = { calcHistory.intValue = days },
                    label = { Text("$days $historyUnit") },
                )
            }
        }
        Text(stringResource(R.string.premium_calc_term), style = MaterialTheme.typography.bodyLarge)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The term chips work the same way as the history chips and write into calcMonths.
            status.paidMonthsOptions.forEach { months ->
                FilterChip(
                    selected = calcMonths.intValue == months,
                    onClick = { calcMonths.intValue = months },
                    label = { Text(stringResource(R.string.premium_calc_term_months, months)) },
                )
            }
        }
        // This shows the monthly price times the month count, for example 300 × 3, and the line
        // below shows the product.
        Text(
            stringResource(R.string.premium_calc_total) + ": " + stringResource(
                R.string.premium_calc_monthly_times,
                currency.formatFromRub(monthly),
                calcMonths.intValue
            ),
        )
        Text(
            stringResource(R.string.premium_calc_total_due, total),
            style = MaterialTheme.typography.titleMedium,
        )
        // The Pay button's label repeats the formatted total so the amount is visible on the
        // button itself.
        Button(onClick = onPay, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.premium_checkout_pay_total, total))
        }
    }
}

/**
 * A label on the left takes the free width, followed by minus, the current value and plus.
 */
@Composable
private fun PremiumStepper(label: String, value: MutableIntState, min: Int) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        // Decrement is clamped to min and the button is disabled at min, so the value never drops
        // below it.
        IconButton(
            onClick = { value.intValue = (value.intValue - 1).coerceAtLeast(min) },
            enabled = value.intValue > min,
            content = PremiumScreenContent.minusIcon,
        )
        Text("${value.intValue}", style = MaterialTheme.typography.titleMedium)
        // Increment has no upper bound here.
        IconButton(onClick = { value.intValue += 1 }, content = PremiumScreenContent.plusIcon)
    }
}

/** Confirms the calculator's choice and starts the checkout. */
@Composable
private fun PremiumCheckoutPage(
    summary: String,
    term: String,
    totalDue: String,
    checkoutStatus: String?,
    checkoutError: String?,
    busy: Boolean,
    onPay: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The checkout page has its own Scaffold and top bar. Both back paths, the top bar arrow and
    // the outlined button, call the same onBack.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = PremiumScreenContent.checkoutTitle,
                navigationIcon = { IconButton(onClick = onBack, content = PremiumScreenContent.backIcon) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.lowContrastSurface,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.lowContrastSurface,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The summary, term and total are passed in as finished strings, already formatted by
            // PremiumScreen.
            PremiumCard {
                Text(summary)
                Text(term)
                Text(totalDue, style = MaterialTheme.typography.titleMedium)
            }
            // Status and error lines appear only when set. Both can show at once, since this page
            // does not clear either one.
            checkoutStatus?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            checkoutError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Pay stays disabled while busy is set. Back remains enabled, so the user can leave
            // this page during checkout.
            Button(
                onClick = onPay,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                content = PremiumScreenContent.payButtonLabel,
            )
            OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth(), content = PremiumScreenContent.backButtonLabel)
        }
    }
}

/** The payment orders, loaded each time the tab opens and on each reload tick. */
@Composable
private fun PremiumPayments(authToken: String, reloadTick: Int, currency: AppCurrency.Display) {
    // A null value means the first load has not finished yet. Otherwise it holds the success or
    // failure result.
    val orders = remember { mutableStateOf<Result<List<BillingPaymentOrder>>?>(null) }
    // A change of token or tick reloads the orders, and the old list stays on screen until the new
    // result replaces it. Switching tabs removes this composable, so its remembered orders are
    // dropped and the next visit loads them again.
    LaunchedEffect(authToken, reloadTick) {
        orders.value = withContext(Dispatchers.IO) { loadPaymentOrders(authToken) }
    }
    val result = orders.value
    when {
        result == null -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // A failure shows its message in the error colour, or empty text if the exception has
        // none.
        result.isFailure -> Text(
            result.exceptionOrNull()?.message.orEmpty(),
            color = MaterialTheme.colorScheme.error,
        )
        else -> {
            // getOrThrow cannot throw here because the failure case was handled above.
            val list = result.getOrThrow()
            Text(stringResource(R.string.premium_payments_title), style = MaterialTheme.typography.titleMedium)
            if (list.isEmpty()) {
                Text(
                    stringResource(R.string.premium_payments_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            list.forEach { order -> PremiumOrderCard(order, currency) }
        }
    }
}

@Composable
private fun PremiumOrderCard(order: BillingPaymentOrder, currency: AppCurrency.Display) {
    val dash = stringResource(R.string.premium_payment_dash)
    PremiumCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${stringResource(R.string.premium_payment_order)} #${order.id}",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            // Test orders get a small badge with a faint tint of the accent colour, 15% alpha.
            if (order.isTest) {
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = PremiumStatAccent.copy(alpha = 0.15f),
                    content = PremiumScreenContent.testPaymentBadge,
                )
            }
            // Known order statuses map to labels, both spellings of canceled share one, and any
            // other status is shown raw.
            Text(
                when (order.status) {
                    "pending" -> stringResource(R.string.premium_payment_status_pending)
                    "paid" -> stringResource(R.string.premium_payment_status_paid)
                    "failed" -> stringResource(R.string.premium_payment_status_failed)
                    "canceled", "cancelled" -> stringResource(R.string.premium_payment_status_canceled)
                    "expired" -> stringResource(R.string.premium_payment_status_expired)
                    else -> order.status
                },
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // Every optional field falls back to the dash string, so each order card has the same rows
        // in the same order.
        PremiumOrderLine(R.string.premium_payment_date, order.createdAt ?: dash)
        PremiumOrderLine(
            R.string.premium_payment_size,
            stringResource(
                R.string.premium_current_breakdown,
                order.membersPerGroup, order.groups, order.placesPerGroup, order.historyDays
            ),
        )
        PremiumOrderLine(R.string.premium_payment_term, stringResource(R.string.premium_calc_term_months, order.months))
        PremiumOrderLine(R.string.premium_payment_amount, currency.formatFromRub(order.amountRub))
        PremiumOrderLine(R.string.premium_payment_paid_at, order.paidAt ?: dash)
        PremiumOrderLine(R.string.premium_payment_invoice, order.invoiceId ?: dash)
        PremiumOrderLine(R.string.premium_payment_method, order.paymentMethod ?: dash)
        PremiumOrderLine(R.string.premium_payment_account, order.incAccount ?: dash)
        PremiumOrderLine(R.string.premium_payment_fee, order.fee ?: dash)
    }
}

/**
 * Each row gives 40% of the width to the label and 60% to the value, so the values line up across
 * all rows of the card.
 */
@Composable
private fun PremiumOrderLine(label: Int, value: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(label),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(0.4f),
        )
        Text(value, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(0.6f))
    }
}
