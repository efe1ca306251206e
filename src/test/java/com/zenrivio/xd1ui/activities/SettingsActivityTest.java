package com.zenrivio.xd1ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenrivio.csplogging.CspEventLogger;
import com.zenrivio.logging.LogRouter;
import com.zenrivio.storage.CacheManager;
import com.zenrivio.storage.CameraFolderPaths;
import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.xd1ui.Phone;
import com.zenrivio.xd1ui.PhoneApplication;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The settings screen and the screens it opens, as the start's runner plays them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class SettingsActivityTest {

    private Phone phone;
    private String email;

    @After
    public void quit() {
        if (phone != null) {
            phone.quit();
        }
    }

    /** A new user signs up and lands in the gallery. */
    private void signUp() throws Exception {
        phone = Phone.start();
        email = "settings-" + System.nanoTime() + "@example.com";
        phone.signUp(email);
    }

    /** Settings, from the gallery's side menu. */
    private SyncStateManager openSettings() {
        phone.menu();
        phone.click("list", 4);
        assertTrue(phone.top() instanceof SettingsActivity);
        return SyncStateManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void signOutReturnsToTheLandingPagesAndARestartAsksForSignIn() throws Exception {
        signUp();
        openSettings();
        phone.click("signout");

        assertTrue(phone.top() instanceof SignInSignUPScreen);

        phone.quit();
        phone = Phone.start();
        phone.waitSeconds(1);

        assertTrue(phone.top() instanceof SignInSignUPScreen);
    }

    @Test
    public void aboutShowsTheVersionAccountTheEmailAndHelpItsPage() throws Exception {
        signUp();
        openSettings();
        phone.click("about_settings");
        assertEquals("1.0.0", phone.text("build_version"));
        phone.back();
        phone.click("account_settings");
        assertEquals(email, phone.text("email_id"));
        phone.back();
        phone.click("help_settings");
        assertTrue(phone.top() instanceof WebViewActivity);
        assertEquals("Help", phone.text("header"));
        phone.back();

        assertTrue(phone.top() instanceof SettingsActivity);
    }

    @Test
    public void clearingDownloadsEmptiesTheFoldersAfterItsDialog() throws Exception {
        signUp();
        Context app = RuntimeEnvironment.getApplication();
        File[] downloads = {new File(new CameraFolderPaths().getGalleryPath(), "beach.jpg"),
            new File(new CameraFolderPaths().getDocumentPath(), "notes.pdf"),
            new File(CacheManager.getInstance(app).getRemoteDir(), "cached.jpg")};
        for (File file : downloads) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[2048]);
        }
        openSettings();
        assertEquals("Downloaded files use 6 KB", phone.text("DownloadTitleSub"));
        phone.click("clear_download");
        phone.click("delete");

        for (File file : downloads) {
            assertFalse(file.exists());
        }
        assertEquals("Downloaded files use 0 Bytes", phone.text("DownloadTitleSub"));
        assertFalse(phone.top().findViewById(com.zenrivio.xd1ui.R.id.clear_download).isEnabled());
    }

    @Test
    public void shareOffersThePhonesAppsAndSendsTheInvitationWithThePickedOne() throws Exception {
        Phone.installSendApp("com.example.mail", "com.example.mail.Compose", "Mail");
        signUp();
        openSettings();
        phone.click("share_settings");
        assertTrue(phone.screen().contains("TextView shareitem \"Mail\""));
        phone.click("android:select_dialog_listview", 0);

        assertTrue(phone.screen().contains("[outside the app] com.example.mail/.Compose"));
    }

    @Test
    public void eachToggleChangesWhatItsCodeReads() throws Exception {
        signUp();
        SyncStateManager state = openSettings();
        phone.click("indicatorToggle", 0);
        phone.click("indicatorToggle", 1);
        phone.click("download_status_image");
        phone.click("indicatorToggle", 2);
        phone.waitSeconds(1);

        assertTrue(state.isDownloadOnMobileDataEnabled());
        assertFalse(state.isDonotSyncLowBattery());
        assertFalse(state.isDownloadStatusEnabled());
        assertFalse(state.isNotificationEnabled());
        assertTrue(state.isLoggingEnabled());
        assertTrue(LogRouter.getLogger() instanceof CspEventLogger);
    }
}
