package dev.brinotec.kestrel.feature.favorites

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The 收藏 tab.
 */
@Composable
fun FavoritesScreen(modifier: Modifier = Modifier) {
    Column(modifier) {
        Text("收藏")
    }
}
