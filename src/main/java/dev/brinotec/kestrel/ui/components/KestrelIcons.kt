/*
 * Gives the app one place to pick its Material icons. Each property is a getter that returns a
 * vector from Icons.Filled or Icons.Outlined on every read, and holds no state of its own. Map,
 * favorite and settings come in both filled and outlined forms; the others come filled only.
 */
package dev.brinotec.kestrel.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The app's icons, on the Material icon set.
 */
object KestrelIcons {
    val mapFilled: ImageVector get() = Icons.Filled.Map
    val mapOutlined: ImageVector get() = Icons.Outlined.Map
    val favoriteFilled: ImageVector get() = Icons.Filled.Favorite
    /**
     * The outlined favorite is FavoriteBorder, the heart drawn as an outline, rather than an
     * outlined-style Favorite.
     */
    val favoriteOutlined: ImageVector get() = Icons.Outlined.FavoriteBorder
    val settingsFilled: ImageVector get() = Icons.Filled.Settings
    val settingsOutlined: ImageVector get() = Icons.Outlined.Settings
    val routeFilled: ImageVector get() = Icons.Filled.Route
    val myLocation: ImageVector get() = Icons.Filled.MyLocation
    val play: ImageVector get() = Icons.Filled.PlayArrow
    val pause: ImageVector get() = Icons.Filled.Pause
}
