/*
 * Runs a 1–10 rating survey. Each rating row is inflated into a container and tagged with its
 * score. A tap records the score as an analytics event. Scores of 9 or 10 open the app's share
 * dialog, and the screen closes once sharing reports completion. Lower scores replace this screen
 * with FeedbackActivityNPSUserInput for free-text feedback. Closing or pressing back records a
 * cancel event, and creating the screen marks the survey as shown in SyncStateManager.
 */
package com.zenrivio.xd1Base;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.logging.LogRouter;
import com.zenrivio.analytics.google.AnalyticsManager;
import com.zenrivio.resources.R;
import com.zenrivio.storage.SyncStateManager;

public class FeedbackActivityNPS extends BaseActivity {
    private ImageView closeButton;
    private LinearLayout ratingContainer;

    private View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // The close button goes through onBackPressed so the cancel event is tracked the same
            // way as the back key.
            onBackPressed();
        }
    };

    private View.OnClickListener ratingClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The tag is the Integer i + 1 set in addRatingItems, so the value here is always
            // between 1 and 10.
            int rating = (Integer) view.getTag();
            AnalyticsManager.getInstance(getApplicationContext()).trackEvent(
                    "Survey", "NPS survey", "NPS Survey value -" + rating, 1L);

            // A rating above 8 means only 9 or 10; for example, tapping 8 goes to the text-input
            // screen instead.
            if (rating > 8) {
                AppUtils.shareAppWithCallback(FeedbackActivityNPS.this,
                        getResources().getString(
                                R.string.Settings_Share_this_app_subject),
                        getResources().getString(
                                R.string.Settings_Share_this_app_body),
                        getResources().getString(
                                R.string.Settings_Share_this_app_via),
                        shareCallback);
            } else {
                finish();
                Intent intent = new Intent(getApplicationContext(),
                        FeedbackActivityNPSUserInput.class);
                startActivity(intent);
            }
        }
    };

    private AppUtils.ShareDialogCallback shareCallback = new AppUtils.ShareDialogCallback() {
        @Override
        public void onShared(String service) {
            // On the share path this is the only place the survey closes, so a share that never
            // reports completion leaves it open.
            finish();
        }

        @Override
        public String[] getHeaderText() {
            String title = getResources().getString(
                    R.string.nps_share_title);
            String subtitle = getResources().getString(
                    R.string.nps_share_sub_title);

            // The header is a two-element array with the title first and the subtitle second.
            return new String[] { title, subtitle };
        }
    };

    private void addRatingItems() {

        LinearLayout itemRating;
        // Indexes 0–9 produce the labels 1–10; each row is inflated with attachToRoot false and
        // then added explicitly.
        for (int i = 0; i < 10; i++) {
            itemRating = (LinearLayout) LayoutInflater.from(
                    getApplicationContext()).inflate(
                    R.layout.feedback_nps_rating_item, ratingContainer, false);
            ratingContainer.addView(itemRating);
            ((TextView) itemRating.findViewById(R.id.tvLabel))
                    .setText(String.valueOf(i + 1));
            // Index 0–5 (ratings 1–6) gets the first colour, 6–7 (ratings 7–8) the second, and 8–9
            // (ratings 9–10) the third, which matches the rating > 8 share threshold.
            itemRating.findViewById(R.id.indicatorView).setBackgroundColor(
                    Color.parseColor("#"
                            + (i <= 5 ? "E94327" : (i <= 7 ? "FFD966"
                                    : "385723"))));
            itemRating.setTag(i + 1);
            itemRating.setOnClickListener(ratingClickListener);
        }

    }

    @Override
    public void onBackPressed() {
        LogRouter.verbose("FeedbackActivity", "NPS Survey Cancelled");
        AnalyticsManager.getInstance(getApplicationContext()).trackEvent(
                "Survey", "NPS survey cancelled", "NPS Survey cancelled", 1L);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_feedback_new);
        closeButton = (ImageView) findViewById(R.id.close_survey);
        ratingContainer = (LinearLayout) findViewById(R.id.npsRatingContainer);
        addRatingItems();
        closeButton.setOnClickListener(closeListener);
        // The shown flag is set on creation, before any choice, so a cancelled survey still counts
        // as shown.
        SyncStateManager.getInstance(getApplicationContext()).setNfsStatusShown(true);
    }

}
