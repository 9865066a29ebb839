/*
 * Launches MainActivity under Robolectric and drives the navigation tabs. It checks that HOME is
 * selected at start and that clicking each destination's tab selects that tab.
 */
package dev.brinotec.kestrel

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheMapTabAndSwitchesThroughAllThree() {
        // Matching on both the label and selectability finds the tab itself, not some other node
        // that shows the same text.
        fun tab(destination: AppDestinations) = compose.onNode(hasText(destination.label) and isSelectable())
        tab(AppDestinations.HOME).assertIsSelected()
        for (destination in AppDestinations.entries.reversed()) {
            tab(destination).performClick()
            // The check runs right after each click, so a click that selects a different
            // destination fails at once.
            tab(destination).assertIsSelected()
        }
    }
}
