/*
 * A primary pill button that submits the typed URL. After a submit it clears the input and closes
 * the dialog by writing to the two shared state holders.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixbefen.tv.ui.components.TvPillButton

internal class PluginScreenImportButton(
  private val onImportUrl: (String) -> Unit,
  private val urlInput: MutableState<String>,
  private val showUrlDialog: MutableState<Boolean>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    TvPillButton(text = "立即导入", onClick = {
                                            if (urlInput.value.isNotBlank()) {
                                                // Input that is empty or only whitespace does
                                                // nothing. Otherwise the surrounding whitespace is
                                                // trimmed before the URL is passed on.
                                                onImportUrl(urlInput.value.trim())
                                                // The input is reset and the dialog closed only
                                                // after a real submit, so a blank attempt leaves the
                                                // dialog open with its text.
                                                urlInput.value = ""
                                                showUrlDialog.value = false
                                            }

                                        }, isPrimary = true)

  }
}
