package com.ralrelor.app.manager

/**
 * Decides whether server testing stops at the first working server or compares all of them.
 */
enum class TestMode {
    FIRST,  // Показать первый найденный рабочий сервер
    BEST    // Найти самый быстрый сервер перед показом
}
