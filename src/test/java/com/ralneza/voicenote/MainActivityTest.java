/*
 * Robolectric checks of how MainActivity starts. After Phone.setUp it binds the recorder and shows
 * two tabs with the recording page selected. Without that setup it finishes and opens
 * PermissionActivity.
 */
package com.ralneza.voicenote;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsRecordingPageWithIdleButtons() {
        Phone.setUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets the service connection and the page registration run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.getRecorder());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        View record = activity.findViewById(R.id.recordButton);
        assertTrue(record.isShown());
        assertTrue(record.isEnabled());
        // Stop starts disabled while record is shown and enabled.
        assertFalse(activity.findViewById(R.id.stopButton).isEnabled());
    }

    @Test
    public void startWithoutPermissionsOpensPermissionScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // No setup here, so the permission check in onCreate sends the user on and finishes.
        assertTrue(activity.isFinishing());
        assertEquals(PermissionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
