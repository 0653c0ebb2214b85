/*
 * Checks under Robolectric that the app's launch intent names Activity, and that starting Activity
 * with that intent brings it to RESUMED, since setup() runs create, start and resume in order.
 */
package com.telralia.musicplayer;

import static org.junit.Assert.assertEquals;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
    @Test
    public void launcherStartsTheActivityAndItReachesResumed() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.telralia.musicplayer");
        // If no launcher activity is declared, the launch intent is null and this line throws.
        assertEquals(Activity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(Activity.class, launch).setup().get();

        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
    }
}
