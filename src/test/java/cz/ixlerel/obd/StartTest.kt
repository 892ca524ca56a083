package cz.ixlerel.obd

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
        val asked = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.action)
    }
}
