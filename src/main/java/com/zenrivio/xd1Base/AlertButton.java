/*
 * A plain TextView preset as a centred dialog-style button, with a light grey background, blue
 * 14sp text and fixed padding.
 */
package com.zenrivio.xd1Base;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AlertButton extends TextView {

	public AlertButton(Context context) {
		super(context);

		setBackgroundColor(Color.parseColor("#ebebec"));

		setTextSize(14f);
		setTextColor(Color.parseColor("#0086C9"));
		setPadding(10, 20, 10, 20);
		setGravity(Gravity.CENTER);
	}
}
