/*
 * Opens the app cold through the splash and checks that it leads to the mobile data screen, which
 * then shows today's mobile total from DEVICE.
 */
package com.app.usage.datamanager;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.text.format.Formatter;
import android.widget.TextView;

import com.app.usage.datamanager.ui.MobileDataActivity;

import org.junit.Test;

public class FirstStartTest extends AppTestBase {

    @Test
    public void splashCollectsUsageAndOpensMobileScreenWithTodaysTotal() {
        Intent next = runSplash();
        assertEquals(MobileDataActivity.class.getName(), next.getComponent().getClassName());

        MobileDataActivity screen = open(MobileDataActivity.class, next);
        // The total is filled in asynchronously, so the test waits for non-empty text. 5200000 is
        // 3000000 + 1000000 + 500000 + 500000 + 200000, today's mobile lines in DEVICE.
        waitUntil(() -> ((TextView) screen.findViewById(R.id.daily_mobile_usage)).getText().length() > 0);
        assertEquals(Formatter.formatFileSize(screen, 5200000),
                ((TextView) screen.findViewById(R.id.daily_mobile_usage)).getText().toString());
    }
}
