// Stand-in for androidx.appcompat.app.AppCompatActivity, written for this
// project (no registry here serves it): a platform Activity.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /** The window's platform action bar, wrapped; null when the theme has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
