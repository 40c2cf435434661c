/*
 * Shows a screen for typing a six-character invite code and joining a group with it. Keystrokes go
 * into a nearly invisible text field, which strips them to uppercase letters and digits;
 * InviteCodeBoxes draws the code as one InviteCodeCell per character. Once the code is complete
 * and a token is present, a debounced lookup marks it valid or invalid, and only a valid code
 * enables the button that passes it to onJoin. The caller reports progress back through isLoading
 * and statusMessage, and the screen watches for loading to finish so it can clear the form or flag
 * an error.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource

import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.ui.theme.FormErrorRed
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurface
import com.example.artzavod_gps_family_tracker.ui.theme.menuCardSurface

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Length of a complete code; it sets the sanitizing cut-off, the condition that starts a lookup,
 * the number of cells and where the dash goes.
 */
private const val InviteCodeLength = 6

/** Border and character color for a verified invite code. */
private val InviteCodeOk = Color(0xFF2ECC71)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JoinGroupScreen(
    authToken: String,
    isLoading: Boolean,
    statusMessage: String?,
    onBackClick: () -> Unit,
    onJoin: (code: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Stored as a TextFieldValue rather than a String so each edit can put the caret back at the
    // end of the text.
    var codeValue by remember { mutableStateOf(TextFieldValue("", TextRange(0))) }
    val code = codeValue.text
    val focusRequester = remember { FocusRequester() }
    val codeBringIntoViewRequester = remember { BringIntoViewRequester() }
    var hasFocus by remember { mutableStateOf(false) }
    var isJoinError by remember { mutableStateOf(false) }
    // The isLoading value from the previous run of the status effect, kept so the effect reacts
    // only when loading ends and not on every status change.
    var wasLoading by remember { mutableStateOf(false) }
    // Lookup state for the current code; it returns to Idle whenever the code changes or is
    // incomplete.
    var inviteLookup by remember { mutableStateOf(InviteLookup.Idle) }
    val scrollBg = MaterialTheme.colorScheme.lowContrastSurface

    // Either a failed join or a lookup that reported the code as unknown turns the filled cells
    // red.
    val showError = isJoinError || inviteLookup == InviteLookup.Invalid
    // A join error outranks a positive lookup, so the cells go red and the button stays disabled
    // until the code is edited.
    val isInviteValid = inviteLookup == InviteLookup.Valid && !isJoinError

    // Runs again on every focus change. It waits 120 ms and then asks for the code row to be
    // scrolled into view; if focus is lost first, the coroutine is cancelled and no scroll
    // happens.
    LaunchedEffect(hasFocus) {
        if (hasFocus) {
            delay(120)
            codeBringIntoViewRequester.bringIntoView()
        }
    }

    // Runs again whenever either the loading flag or the message changes.
    LaunchedEffect(isLoading, statusMessage) {
        val status = statusMessage.orEmpty()
        // Acts only when loading goes from true to false. For example, a status of "Group joined"
        // clears the code and all flags, while "Code expired" sets isJoinError; a blank status
        // changes nothing.
        if (wasLoading && !isLoading) {
            when {
                status.contains("joined", ignoreCase = true) -> {
                    codeValue = TextFieldValue("", TextRange(0))
                    isJoinError = false
                    inviteLookup = InviteLookup.Idle
                }
                status.isNotBlank() -> isJoinError = true
            }
        }
        // Saved after the check, so the next run compares against this run's value.
        wasLoading = isLoading
    }

    // Keyed on the code and the token, so every edit cancels a lookup in flight and starts a new
    // one.
    LaunchedEffect(code, authToken) {
        // With fewer than six characters or no token, no lookup is made and any earlier result is
        // cleared.
        if (code.length != InviteCodeLength || authToken.isBlank()) {
            inviteLookup = InviteLookup.Idle
            return@LaunchedEffect
        }
        inviteLookup = InviteLookup.Checking
        // A 280 ms debounce: if the sixth character is deleted within this window, the effect is
        // cancelled before checkInvite is called.
        delay(280)
        // Runs checkInvite on the IO dispatcher, so the lookup does not block the main thread.
        val result = withContext(Dispatchers.IO) {
            checkInvite(authToken, code)
        }
        // Drop the result if the code was edited while the lookup ran.
        if (codeValue.text != code) return@LaunchedEffect
        // On success the Boolean picks Valid or Invalid; on failure the state returns to Idle,
        // which shows neither red nor green and leaves the button disabled.
        result
            .onSuccess { exists ->
                inviteLookup = if (exists) InviteLookup.Valid else InviteLookup.Invalid
                // An unknown code already shows red through Invalid, so a stale join error is
                // dropped and showError then rests only on the lookup.
                if (!exists) isJoinError = false
            }
            .onFailure { inviteLookup = InviteLookup.Idle }
    }

    // Asks for focus once, on first composition, so typing can start without a tap.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(R.string.map_join_by_code),
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.settings_back),
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = scrollBg,
                ),
            )
        },
        containerColor = scrollBg,
    ) { innerPadding ->
        val scrollState = rememberScrollState()
        // Gives the column maxHeight as a minimum height, so the content is centred in the visible
        // area. verticalScroll still lets it grow taller when imePadding shrinks the space for the
        // keyboard.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = maxHeight)
                    .verticalScroll(scrollState)
                    .padding(horizontal = 24.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.group_join_enter_code),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )

                Spacer(modifier = Modifier.height(28.dp))

                val interactionSource = remember { MutableInteractionSource() }
                // A tap anywhere on the row moves focus back to the hidden field. There is no
                // ripple, and taps are ignored while a join is in progress.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .bringIntoViewRequester(codeBringIntoViewRequester)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            enabled = !isLoading,
                        ) {
                            // Focus goes to the invisible field because the visible boxes cannot
                            // take input themselves.
                            focusRequester.requestFocus()
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Nearly invisible field that takes keyboard input; the boxes below show the code.
                    BasicTextField(
                        value = codeValue,
                        onValueChange = { newValue ->
                            if (isLoading) return@BasicTextField
                            val sanitized = newValue.text
                                .filter { it.isLetterOrDigit() }
                                .uppercase()
                                .take(InviteCodeLength)
                            if (sanitized != code) {
                                // Input has already been cleaned by this point: pasting "ab-12cd9"
                                // gives "AB12CD" (dash dropped, uppercased, cut to six). Only a
                                // real change to the text resets the join error and the lookup; a
                                // change that moves only the selection leaves both as they are.
                                isJoinError = false
                                inviteLookup = InviteLookup.Idle
                            }
                            codeValue = TextFieldValue(
                                text = sanitized,
                                selection = TextRange(sanitized.length),
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp)
                            .alpha(0.01f)
                            .focusRequester(focusRequester)
                            .onFocusChanged { hasFocus = it.isFocused },
                        enabled = !isLoading,
                        textStyle = TextStyle(color = Color.Transparent, fontSize = 1.sp),
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            autoCorrectEnabled = false,
                            keyboardType = KeyboardType.Ascii,
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(Color.Transparent),
                    )
                    // Drawn over the hidden field in the same centred Box. It gets focus and
                    // colour state from this screen, not from the field.
                    InviteCodeBoxes(
                        code = code,
                        isFocused = hasFocus,
                        isError = showError,
                        isValid = isInviteValid,
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                Text(
                    text = stringResource(R.string.group_join_code_hint),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )

                Spacer(modifier = Modifier.height(28.dp))

                // onClick checks the same condition as enabled, so onJoin only receives a code
                // that passed the lookup while no join is running.
                Button(
                    onClick = { if (isInviteValid && !isLoading) onJoin(code) },
                    modifier = Modifier.fillMaxWidth(0.72f),
                    enabled = isInviteValid && !isLoading,
                ) {
                    // The button is disabled in both spinner cases, because Checking is never
                    // Valid. The spinner is labelled "joining" during a join and "join" during a
                    // lookup.
                    val checking = inviteLookup == InviteLookup.Checking
                    if (isLoading || checking) {
                        Row(
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = MaterialTheme.colorScheme.onPrimary,
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                if (isLoading) stringResource(R.string.group_joining)
                                else stringResource(R.string.action_join),
                            )
                        }
                    } else {
                        Text(stringResource(R.string.action_join))
                    }
                }
            }
        }
    }
}

/**
 * Lays out one weighted cell per code position, with a dash before the middle cell, and decides
 * which cell shows the cursor.
 */
@Composable
private fun InviteCodeBoxes(
    code: String,
    isFocused: Boolean,
    isError: Boolean,
    isValid: Boolean,
) {
    // The cursor stays on the last cell once the code is complete.
    val activeIndex = if (code.length >= InviteCodeLength) {
        // For example, "AB1" puts the cursor on index 3, the first empty cell, while "AB12CD"
        // keeps it on index 5.
        InviteCodeLength - 1
    } else {
        code.length
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(InviteCodeLength) { index ->
            if (index == InviteCodeLength / 2) {
                // Inserted when index is 3, so with six cells it sits between the third and
                // fourth. It takes its natural width, and the cells share the remaining space
                // through weight.
                Text(
                    text = "–",
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // getOrNull returns null for positions past the end of the code, and those cells stay
            // blank.
            val char = code.getOrNull(index)
            val showCursor = isFocused && index == activeIndex
            // The error and valid colours apply only to filled cells, so empty cells keep the
            // neutral or cursor border.
            InviteCodeCell(
                character = char,
                isCursor = showCursor,
                isError = isError && char != null,
                isValid = isValid && char != null,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun InviteCodeCell(
    character: Char?,
    isCursor: Boolean,
    isError: Boolean,
    isValid: Boolean,
    modifier: Modifier = Modifier,
) {
    val cellShape = RoundedCornerShape(12.dp)
    // Priority runs error, then valid, then cursor, then neutral. A cursor cell in a valid code
    // therefore has a green border, though it still gets the thicker 2 dp width.
    val borderColor = when {
        isError -> FormErrorRed
        isValid -> InviteCodeOk
        isCursor -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.22f)
    }
    // Same order as the border but without the cursor case, so the character colour depends only
    // on error or valid state.
    val textColor = when {
        isError -> FormErrorRed
        isValid -> InviteCodeOk
        else -> MaterialTheme.colorScheme.onSurface
    }
    // Clipping comes before the background, so the fill takes the rounded shape, and the border is
    // drawn with the same shape so the two line up.
    Box(
        modifier = modifier
            .height(56.dp)
            .clip(cellShape)
            .background(menuCardSurface())
            .border(
                width = if (isCursor) 2.dp else 1.5.dp,
                color = borderColor,
                shape = cellShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // An empty cell gets an empty string, so every cell keeps the same height whether or not
        // it holds a character.
        Text(
            text = character?.toString().orEmpty(),
            style = TextStyle(
                color = textColor,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
            ),
        )
    }
}
