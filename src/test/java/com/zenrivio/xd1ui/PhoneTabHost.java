package com.zenrivio.xd1ui;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The phone's TabHost (set for every test in robolectric.properties): Robolectric's own shadow
 * keeps the tabs in a list, shows no tab to tap and has no current view; with this one TabHost and
 * its TabSpec run as they do on a phone.
 */
@Implements(TabHost.class)
public class PhoneTabHost extends ShadowViewGroup {

    /** The tab's spec as on a phone. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
