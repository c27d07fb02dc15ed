/*
 * Checks what LogViewerActivity puts in its text_log view: the string extra "log_summary" when the
 * intent carries it, otherwise the text the layout already holds, "No log".
 */
package com.lanvilia.alone.util;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lanvilia.alone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogViewerActivityTest {

    private TextView launch(Intent intent) {
        // setup() runs create, start and resume, so the view is filled before it is read.
        LogViewerActivity activity = Robolectric.buildActivity(LogViewerActivity.class, intent).setup().get();
        return activity.findViewById(R.id.text_log);
    }

    @Test
    public void showsTheLogSummaryExtra() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogViewerActivity.class);
        intent.putExtra("log_summary", "crash at line 3");
        assertEquals("crash at line 3", launch(intent).getText().toString());
    }

    @Test
    public void keepsTheLayoutTextWithoutTheExtra() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogViewerActivity.class);
        // No extra at all: the activity leaves the layout's text in place.
        assertEquals("No log", launch(intent).getText().toString());
    }
}
