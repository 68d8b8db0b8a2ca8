/*
 * Shows a rounded, auto-advancing carousel of advertisement images and reports taps on the visible
 * ad. A launched effect moves the pager forward every five seconds and wraps to the first page
 * after the last. A press sets shared interaction state, which restarts that effect, so advancing
 * pauses while a finger is down. Nothing is drawn when the ad list is empty.
 */
package com.ralrelor.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.google.accompanist.pager.ExperimentalPagerApi
import com.google.accompanist.pager.HorizontalPager
import com.google.accompanist.pager.HorizontalPagerIndicator
import com.google.accompanist.pager.rememberPagerState
import com.ralrelor.app.AppConfig
import com.ralrelor.app.data.models.Advertisement
import kotlinx.coroutines.delay

/**
 * Takes the ads to page through and a callback that receives the ad on the pager's current page
 * when it is tapped.
 */
@OptIn(ExperimentalPagerApi::class)
@Composable
fun AdBanner(
    ads: List<Advertisement>,
    modifier: Modifier = Modifier,
    onAdClick: (Advertisement) -> Unit
) {
    // This guard keeps the modulo by ads.size below from dividing by zero and keeps the pager from
    // having no pages.
    if (ads.isNotEmpty()) {
        val context = LocalContext.current
        val imageLoader = ImageLoader.Builder(context)
            .build()

        val pagerState = rememberPagerState()
        val coroutineScope = rememberCoroutineScope()
        var isUserInteracting by remember { mutableStateOf(false) }

        // Because the effect is keyed on isUserInteracting, each press or release cancels the
        // running loop and starts a new one, so after a release the next advance comes a full
        // delay later.
        LaunchedEffect(pagerState, isUserInteracting) {
            if (isUserInteracting) return@LaunchedEffect
            delay(AUTO_SCROLL_DELAY_MS)
            while (true) {
                // With 3 ads on page 2, (2 + 1) % 3 = 0, so the pager wraps back to the first ad.
                val nextPage = (pagerState.currentPage + 1) % ads.size
                pagerState.animateScrollToPage(nextPage)
                // This also stops the loop when a press began while the scroll animation was
                // running.
                if (isUserInteracting) break
                delay(AUTO_SCROLL_DELAY_MS)
            }
        }

        Box(
            modifier = modifier
                .background(
                    color = Color.Unspecified,
                    shape = RoundedCornerShape(10.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            val interactionSource = remember { MutableInteractionSource() }
            HorizontalPager(
                count = ads.size,
                state = pagerState,
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // onPress keeps isUserInteracting true until the pointer is released or
                        // the gesture is cancelled, which pauses auto-scroll for the length of the
                        // press.
                        detectTapGestures(
                            onPress = {
                                isUserInteracting = true
                                tryAwaitRelease()
                                isUserInteracting = false
                            },
                            onTap = { onAdClick(ads[pagerState.currentPage]) }
                        )
                    }
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null
                    ) {
                        // The ad is looked up from the pager's current page, not from the page
                        // item that drew it.
                        onAdClick(ads[pagerState.currentPage])
                    }
            ) { page ->
                val ad = ads[page]
                // The URL is AppConfig.IMAGES_URL with the ad's imageUrl appended directly, so
                // imageUrl must be a path relative to that base, and cropping fills the whole
                // page.
                Image(
                    painter = rememberAsyncImagePainter(
                        model = ImageRequest.Builder(context)
                            .data("${AppConfig.IMAGES_URL}${ad.imageUrl}")
                            .build(),
                        imageLoader = imageLoader
                    ),
                    contentDescription = ad.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            // The indicator is drawn over the bottom edge of the pager and follows the same
            // pagerState.
            HorizontalPagerIndicator(
                pagerState = pagerState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(16.dp)
            )
        }
    }
}

/**
 * This is the wait before the first automatic advance and between later ones, in milliseconds.
 */
private const val AUTO_SCROLL_DELAY_MS = 5000L
