package com.zenrivio.xd1ui;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: the app on the phone (Phone), driven by one command a line on standard input, with
 * the screen printed after each. Robolectric runs only inside JUnit, so main() runs this class
 * through JUnitCore; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class PhoneRunner {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PhoneRunner.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTestHeader() + ": " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // the screens go to standard output; what the app prints goes with its log, as on a phone
        PrintStream out = System.out;
        System.setOut(System.err);
        // an app that takes the sends the app makes, as a phone has one: the app lists those that
        // take text and sends its photos and videos to the one picked
        Phone.installSendApp("com.example.messages", "com.example.messages.Send", "Messages");
        Phone phone = Phone.start();
        out.print(phone.screen());
        out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            try {
                out.print(phone.run(line));
            } catch (Exception e) {
                out.println("! " + e);
                e.printStackTrace();
            }
            out.flush();
        }
        phone.quit();
    }
}
