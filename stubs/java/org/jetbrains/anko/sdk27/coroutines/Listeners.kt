// A small stand-in for Anko's View.onTouch (org.jetbrains.anko.sdk27.coroutines), which Maven Central does not serve; not the library itself.
// The handler runs directly on the touch event, not in a coroutine.
package org.jetbrains.anko.sdk27.coroutines

import android.view.MotionEvent
import android.view.View

/** The listener returns false, as Anko's does by default. */
fun View.onTouch(handler: (v: View, event: MotionEvent) -> Unit) {
    setOnTouchListener { v, event ->
        handler(v, event)
        false
    }
}
