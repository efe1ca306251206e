package com.zenrivio.xd1ui.activities;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.logging.Logger;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.PhoneApplication;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class GalleryViewExtTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    static class Out implements Logger {
        public void verbose(String t, String m) { System.out.println("V " + t + ": " + m); }
        public void warnWithThrowable(String t, String m, Throwable e) { System.out.println("W " + t + ": " + m + " " + e); }
        public boolean isLoggable(String t, int l) { return true; }
        public void debug(String t, String m) { System.out.println("D " + t + ": " + m); }
        public void errorWithThrowable(String t, String m, Throwable e) { System.out.println("E " + t + ": " + m); e.printStackTrace(System.out); }
        public void info(String t, String m) { System.out.println("I " + t + ": " + m); }
        public void warn(String t, String m) { System.out.println("W " + t + ": " + m); }
        public void error(String t, String m) { System.out.println("E " + t + ": " + m); }
    }

    private void show(String label) {
        System.out.println("SCREEN-" + label + " " + phone.screen());
    }

    private void tryRun(String... lines) {
        for (String line : lines) {
            try {
                if (line.startsWith("pause")) {
                    Thread.sleep(Integer.parseInt(line.substring(6)) * 1000L);
                    line = "wait 1";
                }
                System.out.println("SCREEN> " + line + "\n" + phone.run(line));
            } catch (Throwable e) {
                System.out.println("SCREEN> " + line + " FAILED " + e);
                e.printStackTrace(System.out);
            }
        }
    }

    @Test
    public void debug() throws Exception {
        LogRouter.setLogger(new Out());
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", new File(camera, "beach.jpg"));
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", new File(camera, "city.jpg"));
        Files.write(new File(camera, "clip.mp4").toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        long t0 = System.currentTimeMillis();
        phone = Phone.start();
        phone.signUp("gal-" + System.nanoTime() + "@example.com");
        System.out.println("SIGNUP took " + (System.currentTimeMillis() - t0));
        tryRun("pause 15", "click more", "click refresh_wrapper", "wait 10", "click photos", "click videos", "click favorites", "click all",
                "click searchIcon", "type searchTextbox beach", "enter searchTextbox", "click MainMenu",
                "click searchIcon", "type searchTextbox zzzz", "enter searchTextbox", "click MainMenu",
                "click more", "click sort_wrapper", "click lvSortList 1", "click apply", "click more", "click sort_wrapper", "click lvSortList 0", "click apply",
                "longclick gallerygrid 2", "click favouriteConainer", "wait 2", "click favorites", "click all",
                "longclick gallerygrid 2", "click tagConainer", "type edittext_usertag holiday", "click Tick_Ico", "wait 2",
                "click editbutton", "type editLocation Lisbon", "click tickbutton", "wait 2",
                "click chkState", "click chkState",
                "click oobe_tour1_next", "click oobe_tour2_next", "click oobe_tour3_next", "click got_It",
                "click gallerygrid 2", "back",
                "longclick gallerygrid 3", "click deleteContainer", "click delete", "wait 3",
                "click userid", "click userid", "click userid", "click userid", "click userid", "back",
                "click MainMenu", "screen");
    }
}
