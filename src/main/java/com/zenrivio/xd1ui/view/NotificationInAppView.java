package com.zenrivio.xd1ui.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.storage.SyncStateManager;
import com.zenrivio.xd1.ui.utils.FadeAnimator;
import com.zenrivio.xd1ui.ResourceIds;

/**
 * Bubble message that fades in and hides itself after a timeout. Calling show while it is visible
 * only replaces the text and restarts the timer.
 */
public class NotificationInAppView extends RelativeLayout {

    private TextView messageView;
    private LayoutInflater inflater;
    private Context context;
    private NotificationDismissListener dismissListener;

    private Handler handler = new Handler();
    private boolean isShowing = false;
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide(true);
        }
    };

    public interface NotificationDismissListener {

        void onDismissed(boolean timeout);

    }

    public NotificationInAppView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(
        		ResourceIds.LayoutRes.notification_inapp, this, true);

        messageView = (TextView) findViewById(ResourceIds.IdRes.notification_inapp_text);
    }

    public void show(String message, int duration) {
        show(message, null, duration);
    }

    public void show(String message, NotificationDismissListener notificationDismissListener) {
        // Default timeout is 10 * 1000 = 10000 ms.
        show(message, notificationDismissListener, 10 * 1000);
    }

    public void show(String message, NotificationDismissListener notificationDismissListener, int duration) {

        // the listener is only taken when the view was not already showing
        if (!isShowing) {
            setVisibility(View.VISIBLE);
            FadeAnimator.fadeView(this, 200, true);
            dismissListener = notificationDismissListener;
        }
        isShowing = true;

        messageView.setText(message);

        // The pending hide is removed first, so only the latest show's timeout fires.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, duration);
    }

    public void hide(boolean timeout) {

        // mark this as not showing. This is important for the request to show more than once
        // so that onDismiss is called and old listeners are not invoked
        isShowing = false;

        // The hide time is recorded on every call, even when the view is not on screen.
        SyncStateManager.getInstance(context).setBubbleNotificationShownMillis(System.currentTimeMillis());

        // The listener is called only if the view is currently shown, and onDismissed receives
        // the given timeout flag.
        if (isShown()) {
            setVisibility(View.GONE);
            FadeAnimator.fadeView(this, 200, false);

            if (dismissListener != null) {
                dismissListener.onDismissed(timeout);
            }
        }

    }

}
