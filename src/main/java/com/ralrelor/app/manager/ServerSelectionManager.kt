package com.ralrelor.app.manager

import com.ralrelor.app.data.models.SelectedServer
import com.ralrelor.app.data.models.Server
import javax.inject.Inject
import javax.inject.Singleton
import timber.log.Timber

@Singleton
class ServerSelectionManager @Inject constructor() {

    /**
     * Получает список серверов-кандидатов для подключения на основе выбранного элемента списка.
     * @param selected Выбранный пользователем элемент (сервер, страна или режим "Best Server").
     * @param servers Полный список всех доступных серверов.
     * @return Список серверов, к которым можно подключиться.
     */
    fun getCandidateServers(
        selected: SelectedServer,
        servers: List<Server>
    ): List<Server> {
        // An expression when with no else branch must cover every SelectedServer subtype, so a new
        // subtype fails to compile here.
        return when (selected) {
            is SelectedServer.ServerItem -> {
                // Если выбран один конкретный сервер, он и является единственным кандидатом.
                Timber.d("Selected mode: Single Server. Returning server: ${selected.server.name}")
                // The servers list is not consulted, so this server is returned even if it is
                // absent from that list.
                listOf(selected.server)
            }
            is SelectedServer.CountryItem -> {
                // Если выбрана страна, фильтруем полный список по имени страны.
                val candidates = servers.filter { it.location.equals(selected.country, ignoreCase = true) }
                Timber.d("Selected mode: Country. Found ${candidates.size} candidate servers for country: ${selected.country}")
                candidates
            }
            is SelectedServer.BestServer -> {
                // Если выбран "Best Server", кандидатами является весь список.
                Timber.d("Selected mode: Best Server. Returning full server list with ${servers.size} servers.")
                // The list is returned as given, with no sorting, filtering or copying.
                servers
            }
        }
    }
}
