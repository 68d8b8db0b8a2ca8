/*
 * Backend server entry; config holds the connection setup that ServerTestManager parses for host
 * and port.
 */
package com.ralrelor.app.data.models

data class Server(
    val id: Int,
    val name: String,
    val location: String,
    val locationCode: String,
    val protocols: String,
    val isPremium: Boolean,
    val isActive: Boolean,
    val config: String,
    val currentConnections: Int,
    val maxConnections: Int
)
