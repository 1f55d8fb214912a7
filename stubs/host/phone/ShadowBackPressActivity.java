/*
 * Robolectric shadow that makes Back behave as on a phone: Robolectric's built-in ShadowActivity
 * finishes the activity on Back, where Android first pops the activity's fragment back stack.
 */
package phone;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowBackPressActivity extends ShadowActivity {
    @Implementation
    @Override
    protected void onBackPressed() {
        if (!realActivity.getFragmentManager().popBackStackImmediate()) {
            realActivity.finish();
        }
    }
}
