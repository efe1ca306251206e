package com.zenrivio.xd1ui.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.PhoneApplication;
import com.zenrivio.xd1ui.SecondPhone;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class ActivityManageDuplicatesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    static class Out implements com.zenrivio.logging.Logger {
        public void verbose(String t, String m) { System.out.println("V " + t + ": " + m); }
        public void warnWithThrowable(String t, String m, Throwable e) { System.out.println("W " + t + ": " + m + " " + e); }
        public boolean isLoggable(String t, int l) { return true; }
        public void debug(String t, String m) { System.out.println("D " + t + ": " + m); }
        public void errorWithThrowable(String t, String m, Throwable e) { System.out.println("E " + t + ": " + m + " " + e); }
        public void info(String t, String m) { System.out.println("I " + t + ": " + m); }
        public void warn(String t, String m) { System.out.println("W " + t + ": " + m); }
        public void error(String t, String m) { System.out.println("E " + t + ": " + m); }
    }

    private static void picture(File file) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(30, 90, 200));
        Paint sand = new Paint();
        sand.setColor(Color.rgb(240, 220, 150));
        canvas.drawRect(0, 150, 320, 240, sand);
        canvas.drawCircle(250, 60, 30, sand);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void probe() throws Exception {
        com.zenrivio.logging.LogRouter.setLogger(new Out());
        phone = Phone.start();
        picture(new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), "beach.jpg"));
        phone.signUp("dup-" + System.nanoTime() + "@example.com");
        phone.click("more");
        phone.click("refresh_wrapper");
        phone.waitSeconds(10);
        System.out.println("PROBE gallery\n" + phone.screen());
        SecondPhone other = SecondPhone.signIn("secret123", "Sam tablet");
        File copy = new File(tmp.newFolder("other"), "beach.jpg");
        picture(copy);
        other.scanned(copy);
        phone.click("more");
        phone.click("refresh_wrapper");
        phone.waitSeconds(10);
        com.zenrivio.storage.SyncStateManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setLastDupInfoRunTime(0);
        phone.click("more");
        phone.click("refresh_wrapper");
        phone.waitSeconds(10);
        System.out.println("PROBE refreshed\n" + phone.screen());
        phone.menu();
        phone.click("list", 2);
        phone.waitSeconds(2);
        System.out.println("PROBE review\n" + phone.screen());
    }
}
