package dev.brinotec.kestrel.feature.favorites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.brinotec.kestrel.core.data.FavoritesSortMode
import dev.brinotec.kestrel.core.data.KestrelPrefs
import dev.brinotec.kestrel.core.library.LibraryItemKind
import dev.brinotec.kestrel.core.library.LibraryItemWithContent
import dev.brinotec.kestrel.core.library.LibraryRepository
import dev.brinotec.kestrel.ui.components.KestrelCard
import dev.brinotec.kestrel.ui.components.KestrelIconBadge
import dev.brinotec.kestrel.ui.components.KestrelIcons
import dev.brinotec.kestrel.ui.components.KestrelSectionHeader
import dev.brinotec.kestrel.ui.components.PersistedActionResult
import dev.brinotec.kestrel.ui.components.runPersistedAction
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

/**
 * The 收藏 tab: the saved points and routes in the chosen sort mode. Using one marks it used and
 * hands it to [onUse] (the map loads it); deleting one removes it with its place or route.
 */
@Composable
fun FavoritesScreen(modifier: Modifier = Modifier, onUse: (LibraryItemWithContent) -> Unit = {}) {
    val context = LocalContext.current
    val prefs = remember { KestrelPrefs(context) }
    val library = remember { LibraryRepository.get(context) }
    val scope = rememberCoroutineScope()
    val sort by prefs.favoritesSortMode.collectAsState(null)
    val items by remember(sort) { sort?.let(library::items) ?: emptyFlow() }
        .collectAsState(emptyList())
    val error = remember { mutableStateOf<String?>(null) }

    fun persist(failureMessage: String, action: suspend () -> Unit) = scope.launch {
        val result = runPersistedAction(failureMessage, action)
        error.value = (result as? PersistedActionResult.Failure)?.message
    }

    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            KestrelSectionHeader("我的收藏", if (items.isEmpty()) "在地图上选好点或路线后即可收藏。" else "共 ${items.size} 项")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FavoritesSortMode.Mode.entries.forEach { mode ->
                    FilterChip(
                        selected = sort?.mode == mode,
                        onClick = { persist("排序方式保存失败。") { prefs.setFavoritesSortMode(FavoritesSortMode(mode)) } },
                        label = { Text(mode.label()) },
                    )
                }
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        items(items, key = { it.item.id }) { entry ->
            KestrelCard {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    KestrelIconBadge(
                        if (entry.kind == LibraryItemKind.Route) KestrelIcons.routeFilled else KestrelIcons.myLocation,
                        MaterialTheme.colorScheme.primaryContainer,
                        MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                    KestrelSectionHeader(entry.name, entry.summary())
                }
                Row {
                    TextButton(onClick = {
                        persist("收藏使用失败，请重试。") {
                            library.touch(entry.item.id)
                            onUse(entry)
                        }
                    }) { Text("使用") }
                    TextButton(onClick = { persist("收藏删除失败，请重试。") { library.delete(entry.item.id) } }) {
                        Text("删除")
                    }
                }
            }
        }
    }
}

private fun FavoritesSortMode.Mode.label(): String = when (this) {
    FavoritesSortMode.Mode.Manual -> "手动"
    FavoritesSortMode.Mode.Recent -> "最近使用"
    FavoritesSortMode.Mode.Alphabetical -> "名称"
}

/** The kind and what it holds: a point's coordinates, a route's points and speed. */
private fun LibraryItemWithContent.summary(): String = when (kind) {
    LibraryItemKind.Place -> "地点 · %.5f, %.5f".format(place?.lat, place?.lng)
    LibraryItemKind.Route -> "路线 · ${waypoints.size} 个点 · %.1f km/h".format(route?.defaultSpeedKmh)
}
