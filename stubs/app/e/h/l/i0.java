/*
 * Stand-in for androidx.core's WindowInsetsCompat under its shrunk name, which no registry here
 * serves: only the bar types JsKit asks for, from the platform (API 30).
 */
package e.h.l;

import android.view.WindowInsets;

public final class i0 {

    public static final class m {

        public static int a() {
            return WindowInsets.Type.statusBars();
        }

        public static int b() {
            return WindowInsets.Type.navigationBars();
        }

        public static int c() {
            return WindowInsets.Type.systemBars();
        }
    }
}
