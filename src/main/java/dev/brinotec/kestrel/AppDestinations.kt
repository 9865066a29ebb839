/*
 * Lists the app's three top-level destinations, each with a display label and two icons.
 */
package dev.brinotec.kestrel

import androidx.compose.ui.graphics.vector.ImageVector
import dev.brinotec.kestrel.ui.components.KestrelIcons

/**
 * Every entry puts its filled icon in icon and its outlined icon in unselectedIcon.
 */
enum class AppDestinations(
    val label: String,
    val icon: ImageVector,
    val unselectedIcon: ImageVector,
) {
    HOME("地图", KestrelIcons.mapFilled, KestrelIcons.mapOutlined),
    FAVORITES("收藏", KestrelIcons.favoriteFilled, KestrelIcons.favoriteOutlined),
    SETTINGS("设置", KestrelIcons.settingsFilled, KestrelIcons.settingsOutlined),
}
