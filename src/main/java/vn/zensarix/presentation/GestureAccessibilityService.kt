/*
 * Accessibility service that only writes log lines under the "appdebug" tag: one when the service
 * connects, one when it is interrupted, and one for each received event, picked by its type.
 */
package vn.zensarix.presentation

import android.accessibilityservice.AccessibilityService
import android.util.Log
import android.view.accessibility.AccessibilityEvent

class GestureAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.d("appdebug", "AccessibilityService đã được bật!")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // A null event is ignored; scrolled, clicked, window-state-changed and focused events each
        // get a fixed message, and any other type logs its numeric value.
        event?.let {
            when (it.eventType) {

                AccessibilityEvent.TYPE_VIEW_SCROLLED -> {
                    Log.d("appdebug", "👉 Open hand (next item)") // 4096
                }

                AccessibilityEvent.TYPE_VIEW_CLICKED -> {
                    Log.d("appdebug", "👉 Pinch gesture (chọn)") // 0x00000001
                }

                AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                    Log.d("appdebug", "👉 Double pinch (back)") // 0x00000020
                }

                AccessibilityEvent.TYPE_VIEW_FOCUSED -> {
                    Log.d("appdebug", "👉 Có focus mới (có thể do gesture)") // 0x00000008
                }
                else -> {
                    Log.d("appdebug", "Sự kiện khác: ${it.eventType}")
                }
            }
        }
    }


    override fun onInterrupt() {
        Log.d("appdebug", "AccessibilityService bị dừng");
    }
}
