/*
 * Saves a pending point or route favorite through runPersistedAction, then updates the dialog's
 * Compose state based on the outcome.
 */
package dev.brinotec.kestrel.feature.map

import androidx.compose.runtime.MutableState

import dev.brinotec.kestrel.core.library.LibraryRepository
import dev.brinotec.kestrel.ui.components.PersistedActionResult
import dev.brinotec.kestrel.ui.components.runPersistedAction

/** 成功收藏后只消费当前 Dialog 蓝图，失败保留输入与蓝图供用户重试。 */
internal suspend fun saveFavorite(
    name: String,
    pending: PendingFavorite,
    library: LibraryRepository,
    operationMessage: MutableState<String?>,
    pendingFavorite: MutableState<PendingFavorite?>,
    favoriteName: MutableState<String>,
    favoriteError: MutableState<String?>,
    favoriteSaving: MutableState<Boolean>,
) {
    // The finally block resets favoriteSaving even if the save throws or the coroutine is
    // cancelled, so the saving flag cannot stay set.
    try {
        val result = runPersistedAction(
            failureMessage = "收藏保存失败，请检查存储后重试。",
        ) {
            // Point favorites store only the target's lat and lng. Route favorites also keep the
            // waypoints, speed and the mode's enum name.
            when (pending) {
                is PendingFavorite.Point -> library.addPlace(name, pending.target.lat, pending.target.lng)
                is PendingFavorite.Route -> library.addRoute(
                    name = name,
                    waypoints = pending.waypoints,
                    speedKmh = pending.speedKmh,
                    mode = pending.mode.name,
                )
            }
        }
        // Failure only writes favoriteError, leaving operationMessage and the dialog state
        // untouched.
        when (result) {
            PersistedActionResult.Success -> {
                operationMessage.value = "已收藏 $name。"
                pendingFavorite.value = null
                favoriteName.value = ""
            }
            is PersistedActionResult.Failure -> favoriteError.value = result.message
        }
    } finally {
        favoriteSaving.value = false
    }
}
