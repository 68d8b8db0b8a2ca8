/*
 * The connection target: one server, a whole country, or the best server.
 */
package com.ralrelor.app.data.models

sealed class SelectedServer {
    data class ServerItem(val server: Server) : SelectedServer()
    data class CountryItem(val country: String, val countryCode: String) : SelectedServer()
    object BestServer : SelectedServer()
}
