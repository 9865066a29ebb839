/*
 * Hosts the app's three tabs in one Compose scaffold and passes OIDC redirects to
 * CloudAuthRepository, both at launch and when a new intent arrives while the app runs. The
 * selected tab survives activity recreation. The favorite chosen for use is kept only in memory:
 * the favorites tab hands it to the map tab, which can reset it. Remote-control polling is
 * requested on every create, and RemoteControlPoller.start ignores the request while a poll job is
 * already active.
 */
package dev.brinotec.kestrel

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import dev.brinotec.kestrel.core.library.LibraryItemWithContent
import dev.brinotec.kestrel.core.cloud.CloudAuthRepository
import dev.brinotec.kestrel.core.cloud.RemoteControlPoller
import dev.brinotec.kestrel.feature.favorites.FavoritesScreen
import dev.brinotec.kestrel.feature.map.MapScreen
import dev.brinotec.kestrel.feature.options.OptionsScreen

/**
 * The launcher activity: one scaffold whose navigation bar switches between the three tabs.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A cold start through the redirect brings the OIDC callback in the launch intent. It is
        // recorded before setContent so the start-tab choice below can see it. Any other URI is
        // ignored.
        CloudAuthRepository.receiveOidcCallback(intent.data)
        // Remote control goes on polling from the last run when it is enabled and signed in.
        RemoteControlPoller.start(this)
        setContent {
            MaterialTheme(colorScheme = lightColorScheme()) {
                // When an OIDC callback is waiting, the app opens on the settings tab so the login
                // can finish there. rememberSaveable restores the saved tab after recreation, so
                // this choice applies only to the first composition.
                var current by rememberSaveable { mutableStateOf(if (CloudAuthRepository.oidcCallback.value != null) AppDestinations.SETTINGS else AppDestinations.HOME) }
                // Plain remember, so the pending favorite is dropped on a configuration change,
                // unlike the tab.
                var used by remember { mutableStateOf<LibraryItemWithContent?>(null) }
                Scaffold(
                    bottomBar = {
                        NavigationBar {
                            // Builds one bar item per destination in declaration order. The
                            // selected item shows the filled icon, and the others show the
                            // unselected one.
                            AppDestinations.entries.forEach { destination ->
                                val selected = destination == current
                                NavigationBarItem(
                                    selected = selected,
                                    onClick = { current = destination },
                                    icon = {
                                        Icon(
                                            if (selected) destination.icon else destination.unselectedIcon,
                                            contentDescription = null,
                                        )
                                    },
                                    label = { Text(destination.label) },
                                )
                            }
                        }
                    },
                ) { padding ->
                    val modifier = Modifier.padding(padding)
                    when (current) {
                        // MapScreen receives the pending favorite and a lambda that resets it to
                        // null.
                        AppDestinations.HOME -> MapScreen(modifier, used) { used = null }
                        // One click both stores the favorite and switches to the map tab, so
                        // MapScreen first composes with it already set.
                        AppDestinations.FAVORITES -> FavoritesScreen(modifier, onUse = { used = it; current = AppDestinations.HOME })
                        AppDestinations.SETTINGS -> OptionsScreen(modifier)
                    }
                }
            }
        }
    }

    /** The OIDC redirect comes back here while the app runs; the cloud card resumes the login. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only the pending-callback flow changes here. The shown tab stays as it is, since the tab
        // lives in composition state.
        CloudAuthRepository.receiveOidcCallback(intent.data)
    }
}
