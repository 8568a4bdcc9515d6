/*
 * Stand-in for androidx.core's AccessibilityEventCompat under its shrunk name, which no registry
 * here serves: wraps an event so that JsKit can set its source.
 */
package e.h.l.k0;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

public final class b {
    private final AccessibilityEvent event;

    private b(AccessibilityEvent event) {
        this.event = event;
    }

    public static b a(AccessibilityEvent event) {
        return new b(event);
    }

    /** Sets the event's source. */
    public void a(View view) {
        event.setSource(view);
    }
}
