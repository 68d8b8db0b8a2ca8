/*
 * Copies each emitted protocol name straight into the view model's _currentProtocol state.
 */
package com.ralrelor.app.ui.screens.main

import kotlinx.coroutines.flow.FlowCollector

class ProtocolCollector(
    private val viewModel: MainScreenViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._currentProtocol.value = value
    }
}
