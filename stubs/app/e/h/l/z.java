/*
 * Stand-in for androidx.core's ViewCompat under its shrunk name, which no registry here serves:
 * only the member JsKit calls, on the platform's own window insets controller (API 30).
 */
package e.h.l;

import android.view.View;
import android.view.WindowInsetsController;

public final class z {

    /** The view's window insets controller, or null when it has none. */
    public static Controller C(View view) {
        WindowInsetsController controller = view.getWindowInsetsController();
        return controller == null ? null : new Controller(controller);
    }

    public static final class Controller {
        private final WindowInsetsController controller;

        Controller(WindowInsetsController controller) {
            this.controller = controller;
        }

        /** Hides the bars of these types. */
        public void a(int types) {
            controller.hide(types);
        }

        /** Sets the bars' behaviour. */
        public void b(int behavior) {
            controller.setSystemBarsBehavior(behavior);
        }
    }
}
