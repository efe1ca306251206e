package com.zenrivio.xd1ui;

import android.content.Context;

/**
 * XD1Application as the phone starts it: before the app's own onCreate runs, its process is new
 * (Phone.prepare) and its data folder is the one kept for this device (Phone.mountData).
 */
public class PhoneApplication extends XD1Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Phone.mountData(base);
    }

    @Override
    public void onCreate() {
        Phone.prepare(this);
        super.onCreate();
    }
}
