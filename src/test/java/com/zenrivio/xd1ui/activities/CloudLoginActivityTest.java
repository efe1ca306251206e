package com.zenrivio.xd1ui.activities;

import static com.zenrivio.source.SignedInPhone.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenrivio.source.ISource;
import com.zenrivio.source.SignedInPhone;
import com.zenrivio.source.factory.SourceFactory;
import com.zenrivio.xd1ui.ResourceIds;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Facebook linked through the web sign-in page, whose redirect carries the token. */
@RunWith(RobolectricTestRunner.class)
public class CloudLoginActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theRedirectsTokenLinksTheFacebookAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.setProperty("xd1.cloud.dir", tmp.newFolder("facebook").getPath());
        SignedInPhone.signIn(app, "web@example.com");
        SignedInPhone.runSourceService(app);

        CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class,
                new Intent("com.zenrivio.facebook.login")).setup().get();
        ViewGroup frame = login.findViewById(ResourceIds.IdRes.cloudLogin);
        WebView page = (WebView) frame.getChildAt(frame.getChildCount() - 1);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "https://redirect.example/redirect_cloud.html#access_token=fb-web-token&expires_in=5183999");
        assertTrue(login.isFinishing());

        await(() -> {
            for (ISource source : SourceFactory.getFactory(app).getSourceList()) {
                if (source.getSourceName().equals("Facebook")
                        && source.getSourceToken().getAccessToken().equals("fb-web-token")) {
                    return true;
                }
            }
            return false;
        });
    }
}
