package com.ralrelor.app.ui.screens.main

import com.ralrelor.app.data.models.Server

// Comparator for servers sorted by location.
class ServerLocationComparator : Comparator<Server> {
    override fun compare(a: Server, b: Server): Int {
        // Natural ordering of location, with nulls sorting first.
        return compareValues(a.location, b.location)
    }
}
