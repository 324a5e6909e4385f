/*
 * Hosts the Compose App on Android. It sets up transparent edge-to-edge bars, persistence and
 * reminders, then posts the launch intent's URI and each later intent's URI to DeepLinkMailbox.
 * Reminders get a permission callback that answers true below Android 13 or when notifications are
 * already granted. Otherwise it stores the callback and launches the system request, whose result
 * the launcher hands back once.
 */
package kz.syranor.renvotia

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {

    /**
     * Holds at most one waiting callback; a second request before the first answers replaces it,
     * and the first callback is never called.
     */
    private var pendingPermissionResult: ((Boolean) -> Unit)? = null

    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted: Boolean ->
        pendingPermissionResult?.invoke(granted)
        pendingPermissionResult = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = android.graphics.Color.TRANSPARENT,
                darkScrim = android.graphics.Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.light(
                scrim = android.graphics.Color.TRANSPARENT,
                darkScrim = android.graphics.Color.TRANSPARENT,
            ),
        )
        super.onCreate(savedInstanceState)
        // Must run before setContent, since persistSave, persistLoad and persistClear silently do
        // nothing while the preferences are unset.
        initAndroidPersistence(this)
        initAndroidReminders(this) { onResult ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                onResult(true)
            } else if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                onResult(true)
            } else {
                pendingPermissionResult = onResult
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        DeepLinkMailbox.post(intent?.data?.toString())
        setContent {
            App()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps the activity's intent in step with the newest deep link.
        setIntent(intent)
        DeepLinkMailbox.post(intent.data?.toString())
    }
}
