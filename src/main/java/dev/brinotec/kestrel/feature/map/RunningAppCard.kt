/*
 * Lets the user pick a launcher activity from another app with the system activity picker, saves
 * the choice in private shared preferences, and starts that activity on demand. The chosen
 * component is stored in flattened form together with its label, and both are read back into
 * Compose state when the card is first composed. Failures from either button are turned into a
 * message by launchRunningApp and shown beneath the row.
 */
package dev.brinotec.kestrel.feature.map

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.brinotec.kestrel.ui.components.KestrelCard
import dev.brinotec.kestrel.ui.components.RunningAppOpenLabel
import dev.brinotec.kestrel.ui.components.SectionLabel

@Composable
fun RunningAppCard() {
    val context = LocalContext.current
    val preferences =
        remember { context.getSharedPreferences("running_app", Context.MODE_PRIVATE) }
    // Read from preferences only once per composition lifetime. A null value means nothing has
    // been chosen yet, which disables the open button and changes the picker button's caption.
    var component by remember { mutableStateOf(preferences.getString("component", null)) }
    var label by remember { mutableStateOf(preferences.getString("label", null)) }
    // Holds the last failure message. It is reset to null after a successful pick or launch.
    var error by remember { mutableStateOf<String?>(null) }
    val picker =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) {
                return@rememberLauncherForActivityResult
            }
            // The picker returns the chosen intent, whose component names the selected activity. A
            // result with no component has nothing to store.
            val selected = result.data?.component ?: return@rememberLauncherForActivityResult
            // getActivityInfo throws when the component is not installed. runCatching turns that
            // into null, so the rejection branch below handles it.
            val activity =
                runCatching { context.packageManager.getActivityInfo(selected, 0) }.getOrNull()
            // Only accept exported activities of other apps
            if (activity == null || !activity.exported || selected.packageName == context.packageName) {
                error = "请选择可打开的运动软件"
                return@rememberLauncherForActivityResult
            }
            // The flattened package/class string is what unflattenFromString parses back in the
            // open button.
            component = selected.flattenToString()
            label = activity.loadLabel(context.packageManager).toString()
            // apply writes in the background. The Compose state above is already updated, so the
            // card refreshes without waiting for the write.
            preferences.edit().putString("component", component).putString("label", label).apply()
            error = null
        }
    KestrelCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                SectionLabel("运动软件")
                Text(label ?: "请选择手机上已安装的软件", style = MaterialTheme.typography.bodyMedium)
            }
            TextButton(onClick = {
                error = launchRunningApp {
                    // EXTRA_INTENT restricts the picker's list to activities that handle a
                    // launcher MAIN intent.
                    picker.launch(
                        Intent(Intent.ACTION_PICK_ACTIVITY)
                            .putExtra(
                                Intent.EXTRA_INTENT,
                                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                            )
                            .putExtra(Intent.EXTRA_TITLE, "选择运动软件")
                    )
                }
            }) { Text(if (component == null) "选择" else "更换") }
            // If the stored string cannot be parsed into a component, the button shows the
            // re-select message instead of launching.
            TextButton(
                onClick = {
                    val target = component?.let(ComponentName::unflattenFromString)
                    error = if (target == null) "请重新选择运动软件" else launchRunningApp {
                        context.startActivity(Intent.makeMainActivity(target))
                    }
                },
                enabled = component != null
            ) { RunningAppOpenLabel() }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}

// Runs the action and returns an error message, or null on success
private fun launchRunningApp(action: () -> Unit): String? = try {
    // Only ActivityNotFoundException and SecurityException become messages. Any other exception
    // still propagates to the caller.
    action()
    null
} catch (_: ActivityNotFoundException) {
    "软件无法打开，请确认已安装后重新选择"
} catch (_: SecurityException) {
    "系统不允许打开此软件，请重新选择"
}
