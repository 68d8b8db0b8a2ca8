/*
 * A plan offered for purchase: traffic allowance as text, duration in days, and price.
 */
package com.ralrelor.app.data.models

data class SubscriptionPlan(
    val id: Int,
    val name: String,
    val traffic: String,
    val days: Int,
    val price: Double
)
