/*
 * Shows a four-page swipeable intro with sign-in and create-account buttons, and routes each
 * button to its own screen. onCreate builds the page data before it attaches the pager adapter,
 * because the adapter reads splashPages for its page count and content. It also clears the
 * launcher badge and starts ServiceMgr. A button click goes through dispatchAction, which posts a
 * message to messageHandler; the handler then opens SignInScreen or SignUpScreen according to the
 * view id carried in the message. A scroll listener keeps the four indicator images in step with
 * the pager position.
 */
package com.zenrivio.xd1ui.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.core.csp.CspManager;
import com.zenrivio.core.services.ServiceMgr;
import com.zenrivio.utils.FontLoader;
import com.zenrivio.xd1.ui.utils.DepthPageTransformer;
import com.zenrivio.xd1Base.BaseActivity;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.data.ListItemInfo;

import java.util.ArrayList;

public class SignInSignUPScreen extends BaseActivity implements View.OnClickListener {
    Button signInButton;
    Button signUpButton;
    ImageView firstPageIndicator, secondPageIndicator, thirdPageIndicator, fourthPageIndicator;
    private ViewPager viewPager;
    /**
     * Filled by initSplashPages and read by SplashPagerAdapter. For each item, type holds the icon
     * drawable id, title and subtitle hold resolved strings, and sort order holds the page
     * background drawable id.
     */
    ArrayList<ListItemInfo> splashPages;

    /**
     * Runs on a later pass of the message queue, after dispatchAction has posted to it, so the
     * progress shown there is visible before navigation. A nonzero arg1 means proceed, and arg2
     * carries the clicked view id. Any other id only hides progress. Example: a tap on btnsignin
     * posts arg1 1 and arg2 btnsignin, so the SignIn event is tracked and SignInScreen starts.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            if (msg.arg1 != 0) {
                if (msg.arg2 == ResourceIds.IdRes.btnsignin) {
                    AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Login", "SignIn Selected",
                            "SignIn Selected", 1L);
                    Intent intent = new Intent(SignInSignUPScreen.this, SignInScreen.class);
                    startActivity(intent);
                } else if (msg.arg2 == ResourceIds.IdRes.btnsignUp) {
                    AnalyticsManager.getInstance(getApplicationContext()).trackEvent("Login", "Create Account Selected",
                            "Create Account Click", 1L);
                    Intent intent = new Intent(SignInSignUPScreen.this, SignUpScreen.class);
                    startActivity(intent);
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Both buttons share this listener. The view id is passed along so that messageHandler can
        // pick the target screen.
        dispatchAction(view.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsManager.getInstance(getApplicationContext()).trackActivityStart(this);
        setContentView(ResourceIds.LayoutRes.signinsignup);

        // Reset badge count.
        me.leolin.shortcutbadger.ShortcutBadger.with(getApplicationContext()).count(0);
        // Must run before the adapter is set, because getCount and instantiateItem read
        // splashPages.
        initSplashPages();
        startService(new Intent(this, ServiceMgr.class));
        signInButton = (Button) findViewById(ResourceIds.IdRes.btnsignin);
        signUpButton = (Button) findViewById(ResourceIds.IdRes.btnsignUp);
        viewPager = (ViewPager) findViewById(ResourceIds.IdRes.viewPager);
        // Passing true makes ViewPager draw its pages in reverse order while the transformer
        // alters them during a swipe.
        viewPager.setPageTransformer(true, new DepthPageTransformer());

        firstPageIndicator = (ImageView) findViewById(ResourceIds.IdRes.firstPage);
        secondPageIndicator = (ImageView) findViewById(ResourceIds.IdRes.secondpage);
        thirdPageIndicator = (ImageView) findViewById(ResourceIds.IdRes.thirdpage);
        fourthPageIndicator = (ImageView) findViewById(ResourceIds.IdRes.fourthpage);

        // set adapter
        viewPager.setAdapter(new SplashPagerAdapter());

        // set click listener
        signUpButton.setOnClickListener(this);
        signInButton.setOnClickListener(this);

        applyTypeface();

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            // position is the page at the left edge while a swipe is in progress. When swiping
            // forward from page 0, the highlight stays on the first dot until page 1 reaches that
            // edge. Positions 0 to 3 match the four pages, and any other value leaves the
            // indicators unchanged.
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // Highlight the indicator of the current page.
                switch (position) {
                    // Each case sets all four images, so whichever dot was active before is reset,
                    // whatever page it belonged to.
                    case 0:
                        firstPageIndicator.setImageResource(ResourceIds.DrawableRes.img_pagination_active);
                        secondPageIndicator.setImageResource(ResourceIds.DrawableRes.img_pagination_default);
                        thirdPageIndicator.setImageResource(ResourceIds.DrawableRes.img_pagination_default);
                        fourthPageIndicator.setImageResource(ResourceIds.DrawableRes.img_pagination_default);
                        break;
                    case 1:
                        secondPageIndicator.setImageResource(ResourceIds.DrawableRes.img_pagination_active);
                        firstPageIndicator.setImageResource(ResourceIds.DrawableRes.img_pagination_default);
                        thirdPageIndicator.setImageResource(ResourceIds.DrawableRes.img_pagination_default);
                        fourthPageIndicator.setImageResource(ResourceIds.DrawableRes.img_pagination_default);
                        break;
                    case 2:
                        thirdPageIndicator.setImageResource(ResourceIds.DrawableRes.img_pagination_active);
                        secondPageIndicator.setImageResource(ResourceIds.DrawableRes.img_pagination_default);
                        firstPageIndicator.setImageResource(ResourceIds.DrawableRes.img_pagination_default);
                        fourthPageIndicator.setImageResource(ResourceIds.DrawableRes.img_pagination_default);
                        break;

                    case 3:
                        firstPageIndicator.setImageResource(ResourceIds.DrawableRes.img_pagination_default);
                        secondPageIndicator.setImageResource(ResourceIds.DrawableRes.img_pagination_default);
                        thirdPageIndicator.setImageResource(ResourceIds.DrawableRes.img_pagination_default);
                        fourthPageIndicator.setImageResource(ResourceIds.DrawableRes.img_pagination_active);
                        break;

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    private void applyTypeface() {
        // One loaded typeface is shared by both buttons. This must be called after the buttons are
        // found, since it dereferences them.
        Typeface fontFace = FontLoader.loadFont(this, ResourceIds.StyleRes.intelclear_rg);
        signInButton.setTypeface(fontFace);
        signUpButton.setTypeface(fontFace);
    }

    private void dispatchAction(int itemId) {
        // Shows an empty progress message and registers the CspManager receivers. It then posts to
        // messageHandler instead of navigating directly. arg1 is always 1 here, so the handler's
        // nonzero check passes.
        showProgress("");
        CspManager.getInstance(this).registerReceivers();
        Message m = new Message();
        m.arg1 = 1;
        m.arg2 = itemId;
        messageHandler.sendMessage(m);
    }

    /**
     * Builds the four intro pages in display order. Each page's list index is both its ViewPager
     * position and its case in the indicator switch.
     */
    private void initSplashPages() {
        splashPages = new ArrayList<ListItemInfo>();
        ListItemInfo splashPageNode1 = new ListItemInfo();
        splashPageNode1.setType(ResourceIds.DrawableRes.signin_signup_splash1_icon);
        splashPageNode1.setTitle(getResources().getString(ResourceIds
                .StringRes.signin_signup_splash1_textmain1));
        splashPageNode1.setSubtitle(getResources().getString(ResourceIds
                .StringRes.signin_signup_splash1_textmain3));
        splashPageNode1.setSortOrder(ResourceIds.DrawableRes.signin_signup_splash1);
        splashPages.add(splashPageNode1);

        ListItemInfo splashPageNode2 = new ListItemInfo();
        splashPageNode2.setType(ResourceIds.DrawableRes.signin_signup_splash2_icon);
        splashPageNode2.setTitle(getResources().getString(ResourceIds
                .StringRes.signin_signup_splash2_textmain1));
        splashPageNode2.setSubtitle(getResources().getString(ResourceIds
                .StringRes.signin_signup_splash2_textmain3));
        splashPageNode2.setSortOrder(ResourceIds.DrawableRes.signin_signup_splash2);

        splashPages.add(splashPageNode2);

        ListItemInfo splashPageNode3 = new ListItemInfo();
        splashPageNode3.setType(ResourceIds.DrawableRes.signin_signup_splash3_icon);
        splashPageNode3.setTitle(getResources().getString(ResourceIds
                .StringRes.signin_signup_splash3_textmain1));
        splashPageNode3.setSubtitle(getResources().getString(ResourceIds
                .StringRes.signin_signup_splash3_textmain3));
        splashPageNode3.setSortOrder(ResourceIds.DrawableRes.signin_signup_splash3);
        splashPages.add(splashPageNode3);

        ListItemInfo splashPageNode4 = new ListItemInfo();
        splashPageNode4.setType(ResourceIds.DrawableRes.signin_signup_splash4_icon);
        splashPageNode4.setTitle(getResources().getString(ResourceIds
                .StringRes.signin_signup_splash4_textmain1));
        splashPageNode4.setSubtitle(getResources().getString(ResourceIds
                .StringRes.signin_signup_splash4_textmain3));
        splashPageNode4.setSortOrder(ResourceIds.DrawableRes.signin_signup_splash4);
        splashPages.add(splashPageNode4);
    }

    @Override
    protected void onDestroy() {
        // Pairs with trackActivityStart in onCreate, and runs before super.onDestroy.
        AnalyticsManager.getInstance(getApplicationContext()).trackActivityEnd(this);
        super.onDestroy();

    }
    /**
     * Each page is a freshly inflated view that is added to the pager and returned as its key.
     * isViewFromObject compares by identity, which holds because the key is the view itself.
     * destroyItem removes that same view.
     */
    private class SplashPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            LayoutInflater inflater = getLayoutInflater();
            // attachToRoot is false because the view is added to the collection explicitly further
            // down.
            View view = inflater.inflate(ResourceIds.LayoutRes.signin_signup, collection, false);
            TextView title = (TextView) view.findViewById(ResourceIds.IdRes.title);
            TextView subtitle = (TextView) view.findViewById(ResourceIds.IdRes.sub_title);
            RelativeLayout relParent = (RelativeLayout) view.findViewById(ResourceIds.IdRes.container);

            ImageView imageView = (ImageView) view.findViewById(ResourceIds.IdRes.imageView2);
            imageView.setImageResource(splashPages.get(position).getType());
            title.setText(splashPages.get(position).getTitle());
            subtitle.setText(splashPages.get(position).getSubtitle());
            relParent.setBackgroundResource(splashPages.get(position).getSortOrder());
            collection.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            // Four pages, as built in initSplashPages. An empty list would show no pages.
            return splashPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
