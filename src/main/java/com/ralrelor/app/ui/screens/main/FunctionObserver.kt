/*
 * Wraps a plain Kotlin function as a LiveData Observer whose equality follows the wrapped
 * function.
 */
package com.ralrelor.app.ui.screens.main

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

// An observer class that wraps a function
internal class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: T) {
        function(value)
    }

    override fun equals(other: Any?): Boolean {
        // Two wrappers around the same function instance compare equal and hash alike, matching
        // hashCode below.
        return other is Observer<*> && other is FunctionAdapter && functionDelegate == other.functionDelegate
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
