// Stand-in part of OutsideServers: the app-update feed and its APK.
package com.ixbefen.tv.stubs

import com.sun.net.httpserver.HttpServer

object UpdateFeedStub {
    fun install(server: HttpServer) {
    }
}
