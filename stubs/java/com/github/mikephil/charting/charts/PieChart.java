package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.b.o;
import com.github.mikephil.charting.b.s;
import com.github.mikephil.charting.f.e;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Stand-in for a chart widget (com.github.mikephil.charting) that no registry serves: a view that
 * draws the pie of the data it is given. Each entry is a slice as large as its share of the
 * total, in the data set's colours taken in turn, from the rotation angle clockwise; on each
 * slice its x label and its value (as a percent with percent values on); a hole in the middle
 * with a translucent ring around it and the centre text; the description at the bottom right and
 * a legend along the bottom. The pie does not turn by touch and draws no highlights.
 */
public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final Legend legend = new Legend();

    private s data;
    private boolean usePercentValues;
    private String description = "";
    private float[] extraOffsets = new float[4];
    private String centerText;
    private boolean drawCenterText = true;
    private boolean drawHoleEnabled = true;
    private int holeColor = Color.WHITE;
    private int transparentCircleColor = Color.WHITE;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private float rotationAngle = 270f;
    private float phase = 1f;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setUsePercentValues(boolean usePercentValues) {
        this.usePercentValues = usePercentValues;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Sets room left around the pie, in dp. */
    public void b(float left, float top, float right, float bottom) {
        extraOffsets = new float[] { left, top, right, bottom };
    }

    /** The pie does not turn by touch, so there is no turning to slow down. */
    public void setDragDecelerationFrictionCoef(float coefficient) {
    }

    /** The pie does not turn by touch. */
    public void setRotationEnabled(boolean enabled) {
    }

    public void setCenterText(String centerText) {
        this.centerText = centerText;
    }

    public void setDrawCenterText(boolean drawCenterText) {
        this.drawCenterText = drawCenterText;
    }

    public void setDrawHoleEnabled(boolean drawHoleEnabled) {
        this.drawHoleEnabled = drawHoleEnabled;
    }

    public void setHoleColor(int holeColor) {
        this.holeColor = holeColor;
    }

    public void setTransparentCircleColor(int transparentCircleColor) {
        this.transparentCircleColor = transparentCircleColor;
    }

    /** Sets the hole's radius, in percent of the pie's. */
    public void setHoleRadius(float holeRadius) {
        this.holeRadius = holeRadius;
    }

    /** Sets the translucent ring's radius, in percent of the pie's. */
    public void setTransparentCircleRadius(float transparentCircleRadius) {
        this.transparentCircleRadius = transparentCircleRadius;
    }

    /** Sets where the first slice starts, in degrees clockwise from 3 o'clock. */
    public void setRotationAngle(float rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    public void setData(s data) {
        this.data = data;
        invalidate();
    }

    /** Highlights values; the stand-in draws no highlights. */
    public void a(e[] highlights) {
        invalidate();
    }

    /** Grows the slices from nothing over durationMillis, along easing. */
    public void a(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public Legend getLegend() {
        return legend;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        List<o> entries = data.dataSet.entries;
        float total = 0;
        for (o entry : entries) {
            total += entry.value;
        }
        float density = getResources().getDisplayMetrics().density;
        textPaint.setTextSize(data.valueTextSize * density);
        float lineHeight = textPaint.getFontSpacing();
        float left = getPaddingLeft() + extraOffsets[0] * density;
        float top = getPaddingTop() + extraOffsets[1] * density;
        float right = getWidth() - getPaddingRight() - extraOffsets[2] * density;
        float bottom = getHeight() - getPaddingBottom() - extraOffsets[3] * density;
        if (legend.enabled) {
            bottom -= lineHeight * 1.5f;
        }
        float radius = Math.min(right - left, bottom - top) / 2f - data.dataSet.selectionShift * density;
        if (total <= 0 || radius <= 0) {
            return;
        }
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);

        float angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            float sweep = entries.get(i).value / total * 360f * phase;
            float space = Math.min(data.dataSet.sliceSpace, sweep);
            paint.setColor(colorOf(i));
            canvas.drawArc(oval, angle + space / 2f, sweep - space, true, paint);
            angle += sweep;
        }
        if (drawHoleEnabled) {
            paint.setColor(transparentCircleColor);
            paint.setAlpha(100);
            canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, paint);
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
        }

        textPaint.setColor(data.valueTextColor);
        float textRadius = drawHoleEnabled ? radius * (1f + holeRadius / 100f) / 2f : radius * 0.65f;
        angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            o entry = entries.get(i);
            float sweep = entry.value / total * 360f * phase;
            double middle = Math.toRadians(angle + sweep / 2f);
            float x = cx + (float) (textRadius * Math.cos(middle));
            float y = cy + (float) (textRadius * Math.sin(middle));
            String label = labelOf(entry);
            String value = format(usePercentValues ? entry.value / total * 100f : entry.value);
            if (label != null && value.length() > 0) {
                canvas.drawText(label, x, y, textPaint);
                canvas.drawText(value, x, y + lineHeight, textPaint);
            } else {
                canvas.drawText(label != null ? label : value, x, y + lineHeight / 3f, textPaint);
            }
            angle += sweep;
        }
        if (drawHoleEnabled && drawCenterText && centerText != null) {
            canvas.drawText(centerText, cx, cy + lineHeight / 3f, textPaint);
        }
        if (description != null && description.length() > 0) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), textPaint);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
        if (legend.enabled) {
            drawLegend(canvas, entries, left, getHeight() - getPaddingBottom() - lineHeight / 2f, lineHeight);
        }
    }

    private void drawLegend(Canvas canvas, List<o> entries, float x, float y, float lineHeight) {
        textPaint.setTextAlign(Paint.Align.LEFT);
        float box = lineHeight / 2f;
        for (int i = 0; i < entries.size(); i++) {
            String label = labelOf(entries.get(i));
            paint.setColor(colorOf(i));
            canvas.drawRect(x, y - box, x + box, y, paint);
            x += box * 1.5f;
            if (label != null) {
                canvas.drawText(label, x, y, textPaint);
                x += textPaint.measureText(label);
            }
            x += box * 2f;
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private int colorOf(int index) {
        List<Integer> colors = data.dataSet.colors;
        return colors.isEmpty() ? Color.GRAY : colors.get(index % colors.size());
    }

    private String labelOf(o entry) {
        return entry.xIndex >= 0 && entry.xIndex < data.xVals.size() ? data.xVals.get(entry.xIndex) : null;
    }

    private String format(float value) {
        if (data.valueFormatter != null) {
            return data.valueFormatter.a(value);
        }
        return new DecimalFormat("###,##0.0").format(value) + (usePercentValues ? " %" : "");
    }

    /** The legend: each slice's colour and x label, along the bottom. */
    public static class Legend {
        boolean enabled = true;

        /** Shows or hides the legend. */
        public void a(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
