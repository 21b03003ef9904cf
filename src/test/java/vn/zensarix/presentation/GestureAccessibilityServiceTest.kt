/*
 * Checks that GestureAccessibilityService is declared with the bind permission and an
 * accessibility meta-data resource. It then checks that each event type gives the expected log
 * line under the appdebug tag, and that a null event adds no line.
 */
package vn.zensarix.presentation

import android.Manifest
import android.content.ComponentName
import android.content.pm.PackageManager
import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GestureAccessibilityServiceTest {
    @Test
    fun isDeclaredAsAnAccessibilityServiceAndLogsEachEventByType() {
        val context = TestSupport.context
        val info = context.packageManager.getServiceInfo(
            ComponentName(context, GestureAccessibilityService::class.java), PackageManager.GET_META_DATA
        )
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, info.permission)
        assertTrue(info.metaData.getInt("android.accessibilityservice") != 0)

        val service = Robolectric.buildService(GestureAccessibilityService::class.java).create().get()
        // Clears the log after creation, so only lines from the events below are compared.
        ShadowLog.clear()
        for (type in listOf(AccessibilityEvent.TYPE_VIEW_CLICKED, AccessibilityEvent.TYPE_VIEW_SCROLLED, AccessibilityEvent.TYPE_VIEW_LONG_CLICKED)) {
            service.onAccessibilityEvent(AccessibilityEvent(type))
        }
        service.onAccessibilityEvent(null)
        val logged = ShadowLog.getLogsForTag("appdebug").map { it.msg }
        // Four calls give three lines: the null event logs nothing, and the long click falls to
        // the generic message with its type value 2.
        assertEquals(listOf("👉 Pinch gesture (chọn)", "👉 Open hand (next item)", "Sự kiện khác: 2"), logged)
    }
}
