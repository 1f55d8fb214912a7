/*
 * Robolectric shadow that lets ViewAnimator run its own code, as on a phone: Robolectric's built-in
 * shadow keeps the displayed child apart from the one ViewSwitcher.getNextView reads, so every
 * TextSwitcher.setText after the first would write into the view it then hides.
 */
package phone;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class ShadowViewAnimator extends ShadowViewGroup {
}
