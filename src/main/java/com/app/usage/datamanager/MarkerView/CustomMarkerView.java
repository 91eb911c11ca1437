/*
 * Shows the highlighted chart entry's y value as a byte size in a marker drawn above the point.
 * The chart library calls refreshContent with the entry before drawing, then uses getOffset to
 * place the marker relative to that point.
 */
package com.app.usage.datamanager.MarkerView;

import android.content.Context;
import android.text.format.Formatter;
import android.widget.TextView;

import com.app.usage.datamanager.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * The chart's marker: shows the highlighted bar's value (bytes) as a file size, centred above the
 * bar.
 */
public class CustomMarkerView extends MarkerView {

    private final TextView tvContent;

    public CustomMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The float y is cut down to whole bytes before formatting, so 1536.7 is formatted as 1536
        // bytes.
        tvContent.setText(Formatter.formatFileSize(getContext(), (long) e.getY()));
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Minus half the width centres the marker on the point, and minus the full height puts its
        // bottom edge on the point.
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
