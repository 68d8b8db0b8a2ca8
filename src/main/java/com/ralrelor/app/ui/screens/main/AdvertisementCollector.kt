package com.ralrelor.app.ui.screens.main

import com.ralrelor.app.data.models.Advertisement
import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

/**
 * A FlowCollector for a List of Advertisement that filters advertisements.
 * Only advertisements with non-empty imageUrl and targetUrl are set on the ViewModel's advertisements.
 */
class AdvertisementCollector(
    private val viewModel: MainScreenViewModel,
) : FlowCollector<List<Advertisement>> {
    override suspend fun emit(value: List<Advertisement>) {
        // Ads missing either URL are dropped. An empty result still replaces the old list and
        // clears any shown ads.
        val activeAds = value.filter { ad ->
            ad.imageUrl.isNotEmpty() && ad.targetUrl.isNotEmpty()
        }
        Timber.d("✅ Active Ads: $activeAds")
        viewModel._advertisements.value = activeAds
    }
}
