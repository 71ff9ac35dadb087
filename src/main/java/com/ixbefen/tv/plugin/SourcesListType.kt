/*
 * Supplies Gson with the generic list type needed to deserialize plugin source specs.
 */
package com.ixbefen.tv.plugin

import com.ixbefen.tv.data.model.PluginSourceSpec
import com.google.gson.reflect.TypeToken

internal class SourcesListType : TypeToken<List<PluginSourceSpec>>()
