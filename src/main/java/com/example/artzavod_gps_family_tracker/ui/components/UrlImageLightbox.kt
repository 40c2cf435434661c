/*
 * A full-screen viewer for images given by URL: a black dialog with a pager that starts at the
 * tapped image, a close button and, for more than one image, the position "n / total". Images are
 * loaded through Coil and fitted to the screen.
 */
package com.example.artzavod_gps_family_tracker.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.example.artzavod_gps_family_tracker.R

/**
 * startIndex is a position in urls, and the pager shows the images in list order.
 */
@Composable
fun UrlImageLightbox(
    urls: List<String>,
    startIndex: Int,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // coerceAtLeast(0) keeps the upper bound from dropping below the lower one, since coerceIn(0,
    // -1) would throw for an empty list. The start page is clamped, so 5 with three URLs opens
    // page 2 and -1 opens page 0. The pageCount lambda reads urls.size each time it is asked.
    val pagerState = rememberPagerState(
        initialPage = startIndex.coerceIn(0, (urls.size - 1).coerceAtLeast(0)),
        pageCount = { urls.size },
    )
    // Turning off usePlatformDefaultWidth lets the dialog span the whole screen width instead of
    // the platform's narrower dialog width. A dismiss request, such as back, goes to onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
        ) {
            // Every page builds its own request for its URL, and crossfade fades the image in once
            // it arrives. ContentScale.Fit shows the whole image, with the black background
            // filling the leftover space.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
            ) { page ->
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(urls[page])
                        .crossfade(true)
                        .build(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
            // The close button is declared after the pager, so the Box draws it on top and it
            // receives taps before the pager does.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp),
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = stringResource(R.string.action_close),
                    tint = Color.White,
                )
            }
            // The counter is hidden for a single image. currentPage is zero-based, so the third of
            // five images shows "3 / 5".
            if (urls.size > 1) {
                Text(
                    text = "${pagerState.currentPage + 1} / ${urls.size}",
                    color = Color.White,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(16.dp),
                )
            }
        }
    }
}
