/*
 * A custom RelativeLayout that inflates the dashboard pie chart layout, finds its child views and
 * configures a PieChart once at construction. The chart stays unfilled until showChart() runs;
 * that call makes the chart and its indicator visible, loads a fixed six-slice data set and starts
 * the chart's 1400 ms entry animation. showSelectedDevice() scales the device image in from its
 * centre. The manage-duplicates button opens ActivityManageDuplicates.
 */
package com.zenrivio.xd1ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.b.o;
import com.github.mikephil.charting.b.s;
import com.github.mikephil.charting.b.t;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.f.a_2;
import com.github.mikephil.charting.f.e;
import com.github.mikephil.charting.f.k;
import com.zenrivio.xd1.ui.utils.InterpolatorFactory;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.activities.ActivityManageDuplicates;

import java.util.ArrayList;

public class DashBoardPieChartView extends
		RelativeLayout {
	private PieChart pieChart;
	/**
	 * Public so other classes can reach these views; both are assigned in initViews() during
	 * construction.
	 */
	public ImageView arrowNext;
	private ImageView selectedDevice;
	public View manageDuplicatesButton;

	public DashBoardPieChartView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		// Passing this as the root attaches the inflated children to this layout, so the
		// findViewById calls in initViews() can find them.
		LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.dashboard_pie_chart, this);
		initViews();
		// Must follow initViews(), because pieChart is only assigned there.
		setupChart();
	}

	private void initViews() {
		arrowNext = (ImageView) findViewById(ResourceIds.IdRes.ivArrowNext);
		selectedDevice = (ImageView) findViewById(ResourceIds.IdRes.ivSelectedDevice);
		pieChart = (PieChart) findViewById(ResourceIds.IdRes.pieChart);
		manageDuplicatesButton = findViewById(ResourceIds.IdRes.btnManageDuplicates);
		manageDuplicatesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openManageDuplicates();
			}
		});
	}

	private void openManageDuplicates() {
		Intent intent = new Intent(getContext(), ActivityManageDuplicates.class);
		// getContext() is not guaranteed to be an Activity, and starting an activity from a
		// non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}

	private void setupChart() {
		// With percent values on, each slice's label shows its share of the total rather than its
		// raw value.
		pieChart.setUsePercentValues(true);
		pieChart.setDescription("");
		pieChart.b(0, 0, 0, 0);

		pieChart.setDragDecelerationFrictionCoef(0.95f);
		pieChart.setCenterText("Text");

		// The hole and the transparent circle share one radius and the section background colour,
		// so no band of the circle shows outside the hole.
		pieChart.setDrawHoleEnabled(true);
		pieChart.setHoleColor(getResources().getColor(ResourceIds.ColorRes.dash_graph_section_bg));

		pieChart.setTransparentCircleColor(getResources().getColor(ResourceIds.ColorRes.dash_graph_section_bg));
		pieChart.setHoleRadius(48f);
		pieChart.setTransparentCircleRadius(48f);

		// Centre text is set above but not drawn while this is false.
		pieChart.setDrawCenterText(false);

		pieChart.setRotationAngle(0);
		pieChart.setRotationEnabled(false);
	}

	/**
	 * The six values add up to 100 (50+15+5+20+4+6). With percent values on, each slice's share
	 * therefore equals its value; for example, the first entry is 50 %.
	 */
	private void loadChartData(){
		ArrayList<o> entries = new ArrayList<o>();
		entries.add(new o(50f, 0));
		entries.add(new o(15f, 1));
		entries.add(new o(5f, 2));
		entries.add(new o(20f, 3));
		entries.add(new o(4f, 4));
		entries.add(new o(6f, 5));

		// Labels pair with the entries above by position: label 0 goes with value 50f, and so on.
		ArrayList<String> xVals = new ArrayList<String>();
		xVals.add("0df");
		xVals.add("02 GB");
		xVals.add("15%");
		xVals.add("03 GB");
		xVals.add("20%");
		xVals.add("01 GB");

		t dataSet = new t(entries, " "); // add entries to dataset
		dataSet.b(0f);
		dataSet.c(5f);
		// The first six colours match entries 0 to 5 by position. The values from a_2 are appended
		// only after those six.
		ArrayList<Integer> colors = new ArrayList<Integer>();

		colors.add(Color.parseColor("#f2f2f2"));
		colors.add(Color.parseColor("#967bdc"));
		colors.add(getResources().getColor(ResourceIds.ColorRes.dash_graph_pie_duplicate));
		colors.add(Color.parseColor("#48cfae"));
		colors.add(getResources().getColor(ResourceIds.ColorRes.dash_graph_pie_duplicate));
		colors.add(Color.parseColor("#ff9900"));

		for (int c : a_2.d)
			colors.add(c);

		for (int c : a_2.a)
			colors.add(c);

		for (int c : a_2.c)
			colors.add(c);

		colors.add(a_2.a());

		dataSet.a(colors);

		s data = new s(xVals, dataSet);
		data.a(11f);
		data.b(Color.WHITE);

		pieChart.setData(data);

		pieChart.a((e[]) null);
		pieChart.invalidate();

		// The formatter returns an empty string for every value.
		data.a(new k() {
			@Override
			public String a(float value) {
				return "";
			}
		});
	}

	/**
	 * Makes the image visible first so the animation can be seen. It then scales the image from 0
	 * to full size on both axes over 700 ms, pivoting on its own centre (0.5, 0.5).
	 */
	public void showSelectedDevice() {
		selectedDevice.setVisibility(VISIBLE);
		AnimationSet set = new AnimationSet(true);
		ScaleAnimation animation = new ScaleAnimation(0, 1,0,1,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(700);

		set.setInterpolator(InterpolatorFactory.getInterpolator(4));
		set.addAnimation(animation);

		selectedDevice.startAnimation(set);
	}

	/**
	 * Order: views are made visible, the data is loaded, and then the animation plays over 1400 ms
	 * with ease-in-out easing.
	 */
	public void showChart() {
		pieChart.setVisibility(VISIBLE);
		findViewById(ResourceIds.IdRes.indicatorParent).setVisibility(VISIBLE);
		loadChartData();
		pieChart.a(1400, Easing.EasingOption.EaseInOutQuad);
		pieChart.getLegend().a(false);
	}

}
