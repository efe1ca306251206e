package com.zenrivio.logging;

import static org.junit.Assert.assertTrue;

import com.zenrivio.csplogging.CspEventLogger;
import com.zenrivio.xd1ui.Phone;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's log file with logging on in the settings, and a crash written into it by the crash handler. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogHandlerTest {

    private Phone phone;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    @Test
    public void withLoggingOnACrashOnAnyThreadIsWrittenToTheLogFile() throws Exception {
        // a new process: no log writer of an earlier one, whose file lies in an earlier storage folder
        Field writer = FileLogger.class.getDeclaredField("logger");
        writer.setAccessible(true);
        writer.set(null, null);
        phone = Phone.start();
        phone.signUp("crash-" + System.nanoTime() + "@example.com");
        phone.menu();
        phone.click("list", 4);
        phone.click("indicatorToggle", 2);
        for (long end = System.currentTimeMillis() + 60000;
                !(LogRouter.getLogger() instanceof CspEventLogger) && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom", new IOException("disk gone"));
        });
        crashing.start();
        crashing.join();

        File log = new File(FileLogger.getLogDirectory(), "PCM.log");
        for (long end = System.currentTimeMillis() + 60000;
                !text(log).contains("java.io.IOException: disk gone") && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        assertTrue(text(log).contains("java.lang.IllegalStateException: boom"));
        assertTrue(text(log).contains("java.io.IOException: disk gone"));
    }

    private static String text(File file) throws IOException {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
