/*
 * Holds one mutable flag, active, which starts as false.
 */
package com.ralrelor.app.manager

class ConnectionState {
    var active: Boolean = false
}
