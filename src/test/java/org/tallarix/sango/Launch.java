/*
 * Starts SangoActivity once under Robolectric, idles the main looper, and prints the activity name
 * and the first child of its content view, the SDL surface; it asserts nothing and fails only if
 * startup throws.
 */
package org.tallarix.sango;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: builds SangoActivity under Robolectric as Android would, with the runtime
 * library from stubs/. Plain `mvn test` skips it; run it with `mvn -B -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        SangoActivity activity = Robolectric.buildActivity(SangoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + activity.getLocalClassName() + " with its SDL surface "
                + ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    }
}
