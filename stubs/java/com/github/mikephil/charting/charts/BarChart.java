// Stand-in for the MPAndroidChart library (not served here), written from its callers in the app.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * A plain bar chart view. It keeps the data, the visible x window, the highlight, the marker and
 * the selection listener, and draws each visible bar as a rectangle scaled to the largest value,
 * the highlighted one tinted with its set's highlight colour and marked by the marker, with the X
 * labels below.
 *
 * The visible window is setVisibleXRange's largest range wide and starts at the x given to
 * moveViewToX, kept within the data (each bar at x occupies x - 0.5 .. x + 0.5).
 */
public class BarChart extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private BarData data;
    private Highlight[] highlighted;
    private IMarker marker;
    private OnChartValueSelectedListener listener;
    private boolean touchEnabled = true;
    private float maxVisibleXRange = Float.MAX_VALUE;
    private float requestedLowestX = -Float.MAX_VALUE;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BarData getData() {
        return data;
    }

    /** Shows new data. The highlight stays (it is looked up in the new data when drawn). */
    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    /** Drops the data and the highlight. */
    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    /** Re-reads the data after its sets changed. */
    public void notifyDataSetChanged() {
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
        invalidate();
    }

    public IMarker getMarker() {
        return marker;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /** Taps select a bar (see onTouchEvent). */
    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** At most maxXRange x units are visible; minXRange (a zoom limit) has no use here. */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        maxVisibleXRange = maxXRange;
        invalidate();
    }

    /** Moves the window so that its left edge is at xValue (kept within the data). */
    public void moveViewToX(float xValue) {
        requestedLowestX = xValue;
        invalidate();
    }

    /** Left edge of the visible window, in x units. */
    public float getLowestVisibleX() {
        if (data == null || data.getXMin() > data.getXMax()) {
            return 0f;
        }
        float start = data.getXMin() - 0.5f;
        float end = data.getXMax() + 0.5f;
        float range = Math.min(maxVisibleXRange, end - start);
        return Math.max(start, Math.min(requestedLowestX, end - range));
    }

    /** Right edge of the visible window, in x units. */
    public float getHighestVisibleX() {
        if (data == null || data.getXMin() > data.getXMax()) {
            return 0f;
        }
        float start = data.getXMin() - 0.5f;
        float end = data.getXMax() + 0.5f;
        return getLowestVisibleX() + Math.min(maxVisibleXRange, end - start);
    }

    /**
     * Highlights the bar at h's x in data set h.getDataSetIndex() (null removes the highlight).
     * With callListener the listener hears it as it would a tap: onValueSelected(entry, h) with
     * the entry at that x, or onNothingSelected when there is none.
     */
    public void highlightValue(Highlight h, boolean callListener) {
        highlighted = h == null ? null : new Highlight[] {h};
        invalidate();
        if (callListener && listener != null) {
            Entry entry = entryFor(h);
            if (entry == null) {
                listener.onNothingSelected();
            } else {
                listener.onValueSelected(entry, h);
            }
        }
    }

    /** The highlighted bars, or null when none. */
    public Highlight[] getHighlighted() {
        return highlighted;
    }

    // Settings for zoom, drag, shadows, borders, grid background, value labels, bar fitting and
    // animation: this stand-in has none of these, so they are accepted and change nothing.

    public void setPinchZoom(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDragXEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDrawBorders(boolean enabled) {
    }

    public void setMaxVisibleValueCount(int count) {
    }

    public void setFitBars(boolean enabled) {
    }

    public void animateY(int durationMillis) {
    }

    private Entry entryFor(Highlight h) {
        if (h == null || data == null) {
            return null;
        }
        IBarDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
        return set == null || !set.isHighlightEnabled() ? null : set.getEntryForXValue(h.getX());
    }

    /** A tap on a bar selects it; a tap on the selected bar or beside the bars deselects. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float low = getLowestVisibleX();
            float x = Math.round(low + event.getX() / getWidth() * (getHighestVisibleX() - low));
            Highlight tapped = null;
            for (int i = 0; i < data.getDataSetCount() && tapped == null; i++) {
                Highlight h = new Highlight(x, i, 0);
                if (entryFor(h) != null) {
                    tapped = h;
                }
            }
            boolean same = tapped != null && highlighted != null
                    && highlighted[0].getX() == tapped.getX()
                    && highlighted[0].getDataSetIndex() == tapped.getDataSetIndex();
            highlightValue(same ? null : tapped, true);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getXMin() > data.getXMax()) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        boolean labels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        labelPaint.setTextSize(xAxis.getTextSize() * density);
        labelPaint.setColor(xAxis.getTextColor());
        labelPaint.setTextAlign(Paint.Align.CENTER);

        float top = 8 * density;
        float bottom = getHeight() - (labels ? labelPaint.getTextSize() * 2 : 0);
        float low = getLowestVisibleX();
        float unit = getWidth() / (getHighestVisibleX() - low);
        float min = axisLeft.getAxisMinimum();
        float max = Math.max(data.getYMax(), min + 1f);
        float half = data.getBarWidth() / 2f;
        Entry highlightedEntry = highlighted == null ? null : entryFor(highlighted[0]);
        float markerX = Float.NaN;
        float markerY = Float.NaN;

        for (int s = 0; s < data.getDataSetCount(); s++) {
            IBarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry entry = set.getEntryForIndex(i);
                float left = (entry.getX() - half - low) * unit;
                float right = (entry.getX() + half - low) * unit;
                if (right < 0 || left > getWidth()) {
                    continue;
                }
                float barTop = bottom - (Math.max(entry.getY(), min) - min) / (max - min) * (bottom - top);
                barPaint.setShader(new LinearGradient(0, barTop, 0, bottom,
                        set.getGradientStartColor(), set.getGradientEndColor(), Shader.TileMode.CLAMP));
                canvas.drawRect(left, barTop, right, bottom, barPaint);
                barPaint.setShader(null);
                if (entry == highlightedEntry) {
                    highlightPaint.setColor(set.getHighLightColor());
                    highlightPaint.setAlpha(120);
                    canvas.drawRect(left, barTop, right, bottom, highlightPaint);
                    markerX = (left + right) / 2f;
                    markerY = barTop;
                }
            }
        }

        ValueFormatter formatter = xAxis.getValueFormatter();
        if (labels && formatter != null) {
            float baseline = bottom + labelPaint.getTextSize() * 1.4f;
            for (float x = (float) Math.ceil(low); x <= getHighestVisibleX(); x++) {
                canvas.drawText(formatter.getFormattedValue(x), (x - low) * unit, baseline, labelPaint);
            }
        }

        if (marker != null && !Float.isNaN(markerX)) {
            marker.refreshContent(highlightedEntry, highlighted[0]);
            marker.draw(canvas, markerX, markerY);
        }
    }
}
