/*
 * Holds fixed Compose content blocks for the premium screen: a title, back icons, tab labels,
 * button captions, a decorative premium icon, a payment badge and minus/plus icons. Each block is
 * a property of a singleton object, so it is built once when the object first loads and the same
 * instance is passed on every use. None of the blocks reads or captures outside state. Each block
 * takes its text from string resources through stringResource, and styling comes from the active
 * MaterialTheme at the point where the block is drawn.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.artzavod_gps_family_tracker.R

/**
 * Because these properties are stateless and stored once, a caller that passes one gets an
 * identical lambda on every recomposition rather than a new one each time.
 */
object PremiumScreenContent {
    internal val title: @Composable (() -> Unit) = @Composable {
        Text(stringResource(R.string.menu_premium))
    }
    internal val backIcon: @Composable (() -> Unit) = @Composable {
        Icon(
            Icons.Default.ArrowBack,
            contentDescription = stringResource(R.string.settings_back),
        )
    }
    /**
     * maxLines 1 with softWrap false keeps each tab label on one line. A long translation is cut
     * at the tab edge instead of making the tab taller. The next three tab labels follow the same
     * rule.
     */
    internal val planTabLabel: @Composable (() -> Unit) = @Composable {
        Text(
            text = stringResource(R.string.premium_tab_plan),
            maxLines = 1,
            softWrap = false,
        )
    }
    internal val subscriptionsTabLabel: @Composable (() -> Unit) = @Composable {
        Text(
            text = stringResource(R.string.premium_tab_subscriptions),
            maxLines = 1,
            softWrap = false,
        )
    }
    internal val paymentsTabLabel: @Composable (() -> Unit) = @Composable {
        Text(
            text = stringResource(R.string.premium_tab_payments),
            maxLines = 1,
            softWrap = false,
        )
    }
    internal val pricesTabLabel: @Composable (() -> Unit) = @Composable {
        Text(
            text = stringResource(R.string.premium_tab_prices),
            maxLines = 1,
            softWrap = false,
        )
    }
    internal val memberNoteBody: @Composable (() -> Unit) = @Composable {
        Text(
            text = stringResource(R.string.premium_member_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    /**
     * The RowScope receiver lets this block fill slots typed RowScope.() -> Unit, such as
     * Material3 button content. The plain () -> Unit blocks do not match those slots.
     */
    internal val renewButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(stringResource(R.string.premium_renew_current))
    }
    internal val changeSizeButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(stringResource(R.string.premium_change_size))
    }
    internal val checkoutTitle: @Composable (() -> Unit) = @Composable {
        Text(stringResource(R.string.premium_checkout_pay))
    }
    internal val payButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(stringResource(R.string.premium_checkout_pay))
    }
    internal val backButtonLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text(stringResource(R.string.settings_back))
    }
    internal val planIcon: @Composable (() -> Unit) = @Composable {
        // A Box that fills its parent and centres its content keeps the 28 dp icon in the middle,
        // whatever size the caller gives the slot. The null description marks the icon as
        // decorative for screen readers.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(
                Icons.Outlined.WorkspacePremium,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
    }
    internal val testPaymentBadge: @Composable (() -> Unit) = @Composable {
        // Padding inside the text gives it badge-like spacing. The colour comes from
        // PremiumStatAccent, which is defined in this package.
        Text(
            stringResource(R.string.premium_payment_test),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
            color = PremiumStatAccent,
            fontWeight = FontWeight.Bold,
        )
    }
    internal val minusIcon: @Composable (() -> Unit) = @Composable {
        // The minus and plus icons are 18 dp with null descriptions, so screen readers get no
        // label from the icons themselves.
        Icon(Icons.Default.Remove, contentDescription = null, modifier = Modifier.size(18.dp))
    }
    internal val plusIcon: @Composable (() -> Unit) = @Composable {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
    }
}
