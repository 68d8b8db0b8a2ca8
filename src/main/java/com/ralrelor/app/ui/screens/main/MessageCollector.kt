/*
 * Forwards each emitted string to the view model's showMessage, one call per emission.
 */
package com.ralrelor.app.ui.screens.main

import kotlinx.coroutines.flow.FlowCollector

class MessageCollector(
    private val viewModel: MainScreenViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.showMessage(value)
    }
}
