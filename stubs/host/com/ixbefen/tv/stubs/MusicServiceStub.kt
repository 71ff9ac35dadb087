// Stand-in part of OutsideServers: the official wy/kw/kg music services (search, charts, playlists, lyrics, audio, covers).
package com.ixbefen.tv.stubs

import com.sun.net.httpserver.HttpServer

object MusicServiceStub {
    fun install(server: HttpServer) {
    }
}
