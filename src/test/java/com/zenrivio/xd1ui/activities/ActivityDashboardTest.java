package com.zenrivio.xd1ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;

import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.PhoneApplication;
import com.zenrivio.xd1ui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The dashboard screens with their sample data, opened as the gallery's menu handler opens the
 * dashboard (no menu row names it), and moving from one to the next.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class ActivityDashboardTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void theDashboardScreensShowTheirDataAndLeadToEachOther() throws Exception {
        phone = Phone.start();
        phone.signUp("dash-" + System.nanoTime() + "@example.com");
        GalleryViewExt gallery = (GalleryViewExt) phone.top();
        gallery.onMenuItemSelected(gallery.getString(R.string.DASHBOARD));
        phone.waitSeconds(1);

        assertTrue(phone.top() instanceof ActivityDashboard);
        assertEquals("328 GB", phone.text("valueLeft"));
        ViewGroup bars = (ViewGroup) phone.top().findViewById(R.id.graphContaienr);
        assertEquals(5, bars.getChildCount());
        phone.click("btnFullScreen", 0);
        assertEquals(7, ((ListView) phone.top().findViewById(R.id.lvItems)).getCount());
        phone.back();
        View lists = phone.top().findViewById(R.id.bottomSection);
        bars.getChildAt(1).performClick();

        // the dashboard's lists fade out behind the bar's own screen
        Animation fade = lists.getAnimation();
        Transformation end = new Transformation();
        fade.initialize(100, 100, 100, 100);
        fade.setStartTime(0);
        fade.getTransformation(2000, end);
        assertEquals(0f, end.getAlpha(), 0.01f);
        phone.waitSeconds(1);
        assertTrue(phone.top() instanceof ActivityDashboardDataView);
        assertEquals("Space on Alex's iPhone", phone.text("headerLeftTextView"));
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.pieChart).getVisibility());
        phone.click("ivArrowNext");
        phone.waitSeconds(1);
        assertTrue(phone.top() instanceof ActivityDashboardCleanView);
        assertEquals("14 GB", phone.text("valueLeft"));
        phone.click("ivArrowPrev");
        phone.click("btnManageDuplicates");
        assertEquals("No duplicates found", phone.text("tvNoDuplicates"));
        phone.back();

        // the side menu of the device's screen leads on
        phone.menu();
        phone.click("list", 4);
        assertTrue(phone.top() instanceof SettingsActivity);
    }
}
