/*
 * Suspends callers until the wrapped deferred receives its string result.
 */
package com.ixbefen.tv.plugin

import kotlinx.coroutines.CompletableDeferred

internal class CallJsAwaiter(
    private val deferred: CompletableDeferred<String>,
) {
    suspend fun await(): String = deferred.await()
}
