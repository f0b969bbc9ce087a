// Stand-in for an unidentified library call, g.a.a.a.a_2.a(Activity), made in
// OpenActivity.onCreate. The library it belongs to cannot be identified, so this does nothing.
package g.a.a.a;

import android.app.Activity;

public final class a_2 {
    private a_2() {
    }

    /** Does nothing: the call it stands in for is unidentified. */
    public static void a(Activity activity) {
    }
}
