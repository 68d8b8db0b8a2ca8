/*
 * Row of the server list: a single server, or a country grouping its servers.
 */
package com.ralrelor.app.data.models

sealed class ServerListItem {
    data class ServerItemData(val server: Server) : ServerListItem()
    data class CountryItemData(
        val countryName: String,
        val countryCode: String,
        val servers: List<Server>
    ) : ServerListItem()
}
