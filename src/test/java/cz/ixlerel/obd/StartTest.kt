/*
 * Drives MainActivity through a Compose test rule on a phone where nothing has been granted. At
 * launch the title shows, auto-connect waits in NEEDS_PERMISSION with its message on screen, and
 * the activity has asked the system for permissions. Granting them and delivering the dialog's
 * result moves auto-connect to SEARCHING once the UI is idle.
 */
package cz.ixlerel.obd

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import cz.ixlerel.obd.bluetooth.AutoConnectPhase
import cz.ixlerel.obd.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launcherStartsTheScreenAndAsksForBluetoothPermissions() {
        rule.onNodeWithText("IXLEREL OBD").assertExists()
        val status = rule.activity.controller.autoStatus
        assertEquals(AutoConnectPhase.NEEDS_PERMISSION, status.phase)
        rule.onNodeWithText("NEEDS_PERMISSION: ${status.messageCs}").assertExists()
        rule.onNodeWithText("Uložené snapshoty (0)").performScrollTo()
        // The permission request appears as an activity started for result, carrying the
        // REQUEST_PERMISSIONS action.
        val asked = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.action)

        // The user grants them in the system dialog: the search starts.
        Phone.bluetooth()
        // Phone.bluetooth() has already granted the permissions and switched the adapter on, so
        // they hold when the result arrives; the reply grants every requested name.
        val names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        val granted = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
        shadowOf(rule.activity).receiveResult(asked, Activity.RESULT_OK, granted)
        rule.waitForIdle()
        assertEquals(AutoConnectPhase.SEARCHING, rule.activity.controller.autoStatus.phase)
    }
}
