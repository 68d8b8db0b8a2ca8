/*
 * Subscription block of the user profile; plan and used traffic may be null when the backend sends
 * none.
 */
package com.ralrelor.app.data.models

/**
 * usedTraffic is in GB; plan.traffic is e.g. "10GB" or "Unlimited".
 */
data class SubscriptionData(
    val isActive: Boolean,
    val startDate: String,
    val endDate: String,
    val plan: Plan?,
    val usedTraffic: Double?
) {
    data class Plan(val name: String, val traffic: String)
}
