/*
 * Builds a dialog with no system title from an icon resource, title, message and button labels
 * passed to the constructor. The constructor only stores these values. onCreate sets the
 * alert_custom layout and then applies them through populateDialog. Each label becomes an inflated
 * button of equal width in the button row, with VerticalSeparator lines between buttons. A click
 * reports the dialog and the button's index to the DialogButtonListener.
 */
package com.zenrivio.xd1Base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.resources.Resources2.Ids;
import com.zenrivio.resources.Resources2.Layouts;

/**
 * AlertDialogView creates custom dialog.
 */
public class AlertDialogView extends Dialog {
    private Context context;
    private int iconResource;
    private String title;
    private String message;
    private String buttons[];
    private DialogButtonListener listener;

    public AlertDialogView(Context context,int iconResource, String title, String message, String[] buttons, DialogButtonListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        this.iconResource = iconResource;
        this.title = title;
        this.message = message;
        this.buttons = buttons;

        // Requested in the constructor because window features have to be set before any content
        // view, and onCreate sets one.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Set title, body text, icon, number of buttons and on click behaviour
     * @param iconRes       Icon
     * @param title         Title
     * @param text          Body Text
     * @param buttonLabels  buttonLabels and click behaviour
     */
    private void populateDialog(int iconRes, String title, String text, String buttonLabels[]) {
        LinearLayout titleLayout = (LinearLayout) findViewById(Ids.alert_title_layout);
        LinearLayout buttonLayout = (LinearLayout) findViewById(Ids.alert_button_layout);
        TextView titleTv = (TextView) findViewById(Ids.alert_title);
        TextView textTv = (TextView) findViewById(Ids.alert_note);
        ImageView iconImg = (ImageView) findViewById(Ids.alert_icon);

        // if title passed, set it, and icon if it is passed too
        if (!TextUtils.isEmpty(title)) {
            titleLayout.setVisibility(View.VISIBLE);
            titleTv.setText(title);
            // -1 means no icon. The icon is only shown when a title is shown too, because this
            // check sits inside the title branch.
            if (iconRes != -1) {
                iconImg.setVisibility(View.VISIBLE);
                iconImg.setImageResource(iconRes);
            }
        }

        // set the body text in the middle
        if (!TextUtils.isEmpty(text))
            textTv.setText(text);

        if (buttonLabels != null) {
            RelativeLayout button;

            // Each button gets an equal share of the row; for example, three labels give each a
            // weight of 1/3. An empty array adds no buttons, because the loop never runs.
            float weight = 1.0f / buttonLabels.length;

            for (int i = 0; i < buttonLabels.length; i++) {
                button = (RelativeLayout) LayoutInflater.from(context).inflate(Layouts.alert_button, buttonLayout, false);
                buttonLayout.addView(button);
                TextView tvLabel = (TextView) button.findViewById(Ids.tvLabel);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
                params.weight = weight;
                button.setLayoutParams(params);
                tvLabel.setText(buttonLabels[i]);
                // The view id is set to the label's index so that the one shared click handler can
                // report which button was hit, for example 0 for the first label.
                button.setId(i);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        listener.onButtonClick(AlertDialogView.this, arg0.getId());
                    }
                });

                // Separators go only between buttons, so n labels add n-1 separators.
                if (i < buttonLabels.length - 1) {
                    buttonLayout.addView(new VerticalSeparator(context));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before populateDialog looks up its views by id.
        setContentView(Layouts.alert_custom);
        populateDialog(iconResource, title, message, buttons);
    }
}
