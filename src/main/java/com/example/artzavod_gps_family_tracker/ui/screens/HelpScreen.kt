/*
 * Shows the in-app help: a list of topics, and for the chosen topic its paragraphs, a screenshot
 * carousel and links to the neighbouring topics. The bundled catalog is shown at once, then a
 * remote copy is fetched off the main thread and swapped in when it arrives. A single nullable
 * selected-topic state decides between list and detail. The system back gesture and the top-bar
 * arrow both clear that state before leaving the screen. HelpBody is stateless and reports taps
 * back through onOpenTopic, so HelpScreen owns all selection state.
 */
package com.example.artzavod_gps_family_tracker.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.artzavod_gps_family_tracker.R
import com.example.artzavod_gps_family_tracker.help.HelpCatalog
import com.example.artzavod_gps_family_tracker.help.HelpDocument
import com.example.artzavod_gps_family_tracker.help.HelpTopic
import com.example.artzavod_gps_family_tracker.ui.components.UrlImageLightbox
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurface
import com.example.artzavod_gps_family_tracker.ui.theme.lowContrastSurfaceElevation
import com.example.artzavod_gps_family_tracker.ui.theme.menuCardSurface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One shape serves both the pager's clip and its border, so the 1dp outline follows the clipped
 * 12dp corners exactly.
 */
private val HelpShotShape = RoundedCornerShape(12.dp)

// Maps a help topic id to the icon shown in the topic list.
private fun helpTopicIcon(topicId: String): ImageVector = when (topicId) {
    "language" -> Icons.Filled.Language
    "follow" -> Icons.Filled.MyLocation
    "groups" -> Icons.Filled.Groups
    "account" -> Icons.Filled.Person
    "notyet" -> Icons.Filled.Info
    "places" -> Icons.Filled.Place
    "premium" -> Icons.Filled.Star
    "updates" -> Icons.Filled.SystemUpdate
    "map" -> Icons.Filled.Map
    "sos" -> Icons.Filled.Warning
    "what" -> Icons.Filled.Visibility
    "errfilter" -> Icons.Filled.FilterList
    "trips" -> Icons.Filled.Route
    "findphone" -> Icons.Filled.PhoneInTalk
    "history" -> Icons.Filled.History
    "contact" -> Icons.Filled.Email
    "permissions" -> Icons.Filled.Security
    "tracking" -> Icons.Filled.GpsFixed
    "notifications" -> Icons.Filled.Notifications
    else -> Icons.Filled.Help
}

/**
 * Holds the loaded document and the open topic, and starts the remote refresh. The top-bar arrow
 * works like the BackHandler: with a topic open it returns to the list, and only from the list
 * does it call onBackClick.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun HelpScreen(
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The local catalog is read synchronously in the first composition so the screen never waits
    // on the network; remember keeps it from being reloaded on recomposition.
    val document = remember { mutableStateOf(HelpCatalog.loadLocal(context)) }
    // A null value means the topic list is shown; a non-null value means that topic's detail view.
    val topic = remember { mutableStateOf<HelpTopic?>(null) }
    // This is read once per composition, so the title, the arrow handler and HelpBody all see the
    // same selection.
    val current = topic.value

    // The Unit key runs the fetch once per entry into composition; the coroutine is cancelled if
    // the screen leaves before it finishes.
    LaunchedEffect(Unit) {
        // The network call runs on the IO dispatcher, and the state writes below run back on the
        // composition's dispatcher.
        val fresh = withContext(Dispatchers.IO) {
            HelpCatalog.refreshFromNetwork(context)
        }
        // A null result leaves the local document in place, so a failed fetch changes nothing on
        // screen.
        if (fresh != null) {
            document.value = fresh
            // If a topic was opened before the fetch finished, it is swapped for the fresh topic
            // with the same id so its text updates in place. If the new document lacks that id,
            // the old topic object stays open; HelpTopicPager then cannot find it and shows no
            // prev/next links.
            topic.value?.let { open ->
                topic.value = fresh.topics.find { it.id == open.id } ?: open
            }
        }
    }

    // Back is intercepted only while a topic is open; on the list it falls through to whatever
    // handler sits outside this screen.
    BackHandler(enabled = current != null) { topic.value = null }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        current?.title ?: stringResource(R.string.menu_help),
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            if (current != null) topic.value = null else onBackClick()
                        },
                    ) {
                        Icon(
                            Icons.Filled.ArrowBack,
                            contentDescription = null,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.lowContrastSurface,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.lowContrastSurface,
    ) { paddingValues ->
        HelpBody(
            document = document.value,
            topic = current,
            onOpenTopic = { topic.value = it },
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
        )
    }
}

/**
 * Renders either the topic list (topic == null) or one topic's detail. The whole column scrolls as
 * one unit, so the carousel and the pager links scroll together with the text.
 */
@Composable
private fun HelpBody(
    document: HelpDocument,
    topic: HelpTopic?,
    onOpenTopic: (HelpTopic) -> Unit,
    modifier: Modifier = Modifier,
) {
    // verticalScroll comes before padding, so the 16dp inset scrolls with the content instead of
    // staying fixed at the edges.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (topic == null) {
            // A blank intro is skipped entirely, so no empty Text adds a 12dp gap above the first
            // card.
            if (document.intro.isNotBlank()) {
                Text(
                    text = document.intro,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Cards follow the order of document.topics, and HelpTopicPager uses the same order
            // for prev/next.
            document.topics.forEach { item ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onOpenTopic(item) },
                    shape = MaterialTheme.shapes.medium,
                    color = menuCardSurface(),
                    tonalElevation = lowContrastSurfaceElevation,
                ) {
                    // SpaceBetween together with the weighted inner row keeps the chevron pinned
                    // to the right edge.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 14.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) gives the icon and title all the space left over by the
                        // chevron, so a long title wraps instead of pushing the chevron off the
                        // card.
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .padding(end = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Unknown ids get the generic help icon from helpTopicIcon's else
                            // branch.
                            Icon(
                                imageVector = helpTopicIcon(item.id),
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(
                                text = item.title,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                        // The chevron is drawn at 60% alpha so it reads as a quieter hint than the
                        // topic icon.
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowRight,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                        )
                    }
                }
            }
        } else {
            // All paragraphs share one card, so the topic body reads as a single block.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = menuCardSurface(),
                tonalElevation = lowContrastSurfaceElevation,
            ) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each paragraph is its own Text, and the column's 12dp spacing separates
                    // them.
                    topic.paragraphs.forEach { paragraph ->
                        Text(
                            text = paragraph,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // The carousel is left out when a topic has no shots, so no zero-page pager or empty
            // frame is drawn.
            if (topic.shots.isNotEmpty()) {
                // Keying by topic id discards the carousel's remembered pager position and
                // lightbox index when the topic changes. A newly opened topic therefore starts on
                // its first shot with the lightbox closed.
                key(topic.id) {
                    HelpShotCarousel(topic.shots)
                }
            }

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme.outlineVariant,
            )
            // Prev/next navigation goes through the same onOpenTopic used by the list, so it
            // replaces the open topic instead of stacking it.
            HelpTopicPager(
                document = document,
                topic = topic,
                onOpenTopic = onOpenTopic,
            )
        }
    }
}

/**
 * Pages through screenshot URLs with wrap-around arrows and indicator dots, and opens a
 * full-screen lightbox at the tapped shot. The pager state drives the arrows and dots;
 * lightboxIndex drives the lightbox.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HelpShotCarousel(shots: List<String>) {
    val context = LocalContext.current
    // pageCount is a lambda, so the pager reads the current list size whenever it asks for it.
    val pagerState = rememberPagerState(pageCount = { shots.size })
    val scope = rememberCoroutineScope()
    // A value of -1 means the lightbox is closed; any other value is the index of the shot shown
    // in it.
    val lightboxIndex = remember { mutableIntStateOf(-1) }
    val outline = MaterialTheme.colorScheme.outline.copy(alpha = 0.55f)
    // Arrows and dots appear only when there is more than one shot; a single shot is shown bare.
    val multi = shots.size > 1

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (multi) {
                // mod (not rem) makes this wrap backwards: with 3 shots on page 0, (0 - 1).mod(3)
                // = 2 jumps to the last shot.
                IconButton(
                    onClick = {
                        val prev = (pagerState.currentPage - 1).mod(shots.size)
                        scope.launch { pagerState.animateScrollToPage(prev) }
                    },
                ) {
                    Icon(
                        Icons.Filled.KeyboardArrowLeft,
                        contentDescription = null,
                    )
                }
            }
            // The pager is a fixed 236dp wide. The 0.46153846 width-to-height ratio makes each
            // image about 236 / 0.4615 ≈ 511dp tall, cropped to fill. Tapping an image stores its
            // page index, which opens the lightbox below.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .width(236.dp)
                    .clip(HelpShotShape)
                    .border(1.dp, outline, HelpShotShape),
            ) { page ->
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(shots[page])
                        .crossfade(true)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(0.46153846f)
                        .clickable { lightboxIndex.intValue = page },
                    contentScale = ContentScale.Crop,
                )
            }
            if (multi) {
                // Forward also wraps: with 3 shots on page 2, (2 + 1).mod(3) = 0 returns to the
                // first shot.
                IconButton(
                    onClick = {
                        val next = (pagerState.currentPage + 1).mod(shots.size)
                        scope.launch { pagerState.animateScrollToPage(next) }
                    },
                ) {
                    Icon(
                        Icons.Filled.KeyboardArrowRight,
                        contentDescription = null,
                    )
                }
            }
        }
        if (multi) {
            // The dot row sizes itself to its content and is centered by the parent column's
            // horizontal alignment.
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot for the current page is drawn at 8dp in the primary colour; the others
                // are 6dp and faded. Because currentPage is read here, the dots recompose as the
                // pager settles.
                repeat(shots.size) { index ->
                    val selected = pagerState.currentPage == index
                    Box(
                        modifier = Modifier
                            .size(if (selected) 8.dp else 6.dp)
                            .clip(CircleShape)
                            .background(
                                if (selected) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
                                },
                            )
                            .clickable {
                                // animateScrollToPage suspends, so it must be launched in the
                                // remembered scope rather than called from the click handler.
                                scope.launch { pagerState.animateScrollToPage(index) }
                            },
                    )
                }
            }
        }
    }

    // The lightbox receives the whole list and the starting index, so it can page further on its
    // own. Its dismiss callback resets the index to -1, which removes it on the next composition.
    val openIndex = lightboxIndex.intValue
    if (openIndex >= 0) {
        UrlImageLightbox(
            shots,
            openIndex,
            { lightboxIndex.intValue = -1 },
        )
    }
}

/**
 * Finds the open topic's position in the document and renders links to its neighbours. When a
 * neighbour is missing, an empty weighted box takes its place.
 */
@Composable
private fun HelpTopicPager(
    document: HelpDocument,
    topic: HelpTopic,
    onOpenTopic: (HelpTopic) -> Unit,
) {
    // The lookup is by id rather than by identity, so a topic object from the earlier document
    // still matches after a refresh, as long as its id survived.
    val index = document.topics.indexOfFirst { it.id == topic.id }
    // An id absent from the current document renders nothing.
    if (index < 0) return
    // getOrNull covers both ends: with 3 topics and index 0, prev is null and next is topics[1];
    // with index 2, next is null.
    val prev = document.topics.getOrNull(index - 1)
    val next = document.topics.getOrNull(index + 1)
    // A document with a single topic has no neighbours, so the row is left out entirely.
    if (prev == null && next == null) return

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (prev != null) {
            HelpPagerLink(
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.help_topic_prev),
                title = prev.title,
                isNext = false,
                onClick = { onOpenTopic(prev) },
            )
        } else {
            // The empty weighted box holds the left half, so a lone next link stays on the right.
            Box(modifier = Modifier.weight(1f))
        }
        if (next != null) {
            HelpPagerLink(
                modifier = Modifier.weight(1f),
                label = stringResource(R.string.help_topic_next),
                title = next.title,
                isNext = true,
                onClick = { onOpenTopic(next) },
            )
        } else {
            // Likewise, a lone prev link stays on the left half.
            Box(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Draws one clickable neighbour card. isNext mirrors the layout: content alignment, which side the
 * arrow sits on, and the text alignment.
 */
@Composable
private fun HelpPagerLink(
    modifier: Modifier = Modifier,
    label: String,
    title: String,
    isNext: Boolean,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = menuCardSurface(),
        tonalElevation = lowContrastSurfaceElevation,
    ) {
        // Next links align to the end and prev links to the start, pointing toward the direction
        // of travel.
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (isNext) {
                Alignment.End
            } else {
                Alignment.Start
            },
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // For a prev link the back arrow comes before the label.
                if (!isNext) {
                    Icon(
                        imageVector = Icons.Filled.ArrowBack,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // For a next link the forward arrow comes after the label.
                if (isNext) {
                    Icon(
                        imageVector = Icons.Filled.ArrowForward,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The title is capped at two lines with an ellipsis, so a long topic title cannot grow
            // the card without limit.
            Text(
                text = title,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = if (isNext) TextAlign.End else TextAlign.Start,
            )
        }
    }
}
