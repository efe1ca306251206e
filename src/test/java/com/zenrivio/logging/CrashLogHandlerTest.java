package com.zenrivio.logging;

import static com.zenrivio.core.CorePhone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's log file, and a crash written into it before the phone ends the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashLogHandlerTest {

    @Test
    public void aCrashOnAnyThreadIsWrittenToTheLogFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a new process: no log writer of an earlier one
        Field writer = FileLogger.class.getDeclaredField("logger");
        writer.setAccessible(true);
        writer.set(null, null);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> ended = new ArrayList<Throwable>();
        // the phone's own handler, which ends the app
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ended.add(e));
        try {
            // as XD1Application starts
            LogRouter.setLogger(new FileLogger(app));
            Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler());

            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom", new IOException("disk gone"));
            });
            crashing.start();
            crashing.join();

            File log = new File(FileLogger.getLogDirectory(), "PCM.log");
            await(() -> log.exists() && text(log).contains("java.io.IOException: disk gone"));
            assertTrue(text(log).contains("java.lang.IllegalStateException: boom"));
            assertEquals(1, ended.size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
