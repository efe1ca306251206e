package com.zenrivio.telemetry.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zenrivio.core.CorePhone;
import com.zenrivio.xd1ui.ActivityTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The session telemetry that ActivityTracker sends as the app comes to the foreground and leaves it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateDeviceSessionTest {

    @Test
    public void comingToTheForegroundAndLeavingItPostASessionStartThenAnEnd() throws Exception {
        CorePhone phone = CorePhone.signedIn();
        ActivityTracker tracker = new ActivityTracker();
        Activity activity = Robolectric.buildActivity(Activity.class).get();

        tracker.onActivityStarted(activity);
        tracker.onActivityResumed(activity);
        tracker.onActivityPaused(activity);
        tracker.onActivityStopped(activity);

        List<Integer> sessionTypes = new ArrayList<Integer>();
        Intent started;
        while ((started = shadowOf(phone.app).getNextStartedService()) != null) {
            if (UpdateDeviceSession.class.getName().equals(started.getComponent().getClassName())) {
                sessionTypes.add(started.getIntExtra("sessiontype", 0));
                Robolectric.buildIntentService(UpdateDeviceSession.class, started).create().handleIntent();
            }
        }
        assertEquals(Arrays.asList(1, 2), sessionTypes);
    }
}
