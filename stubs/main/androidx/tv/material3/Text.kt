// Stand-in for androidx.tv:tv-material's Text (that artifact is not served here): draws the text with Compose Material3.
package androidx.tv.material3

import androidx.compose.runtime.Composable

@Composable
fun Text(text: String) {
    androidx.compose.material3.Text(text = text)
}
