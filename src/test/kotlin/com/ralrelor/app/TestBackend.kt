/*
 * Starts BackendStub once for each loaded copy of this object, guarded by a synchronized flag. On
 * every call it rewrites the ralrelor API, WebSocket and image URL properties to that stub's
 * address.
 */
package com.ralrelor.app

import stubs.backend.BackendStub

/**
 * Starts the backend stand-in once per sandbox on a free port and points AppConfig's URLs at it. Call
 * it before the Application is created (e.g. from a companion @BeforeClass).
 */
object TestBackend {
    private var started = false

    @Synchronized
    fun start(): BackendStub {
        if (!started) {
            BackendStub.start(0)
            started = true
        }
        // Robolectric may load this class again in another sandbox, with its own stand-in: the
        // properties always name the stand-in of the calling test class.
        System.setProperty("ralrelor.api_url", BackendStub.url("/api/"))
        // Only the first http is replaced, so an http base becomes ws and an https one becomes
        // wss.
        System.setProperty("ralrelor.ws_url", BackendStub.url("/ws/vpn/").replaceFirst("http", "ws"))
        System.setProperty("ralrelor.images_url", BackendStub.url("/images/"))
        return BackendStub
    }
}
