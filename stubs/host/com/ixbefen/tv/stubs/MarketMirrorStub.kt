// Stand-in part of OutsideServers: the plugin-market mirror (ceru-list.json and ceru-plugins/<file>).
package com.ixbefen.tv.stubs

import com.sun.net.httpserver.HttpServer

object MarketMirrorStub {
    fun install(server: HttpServer) {
    }
}
