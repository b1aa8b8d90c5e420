/*
 * Checks what launching NativeActivity sets up for crash reporting. It starts App Center with
 * Analytics and Crashes, asks the native side for a cached id, sets an empty user id, and points
 * Breakpad at files/error/minidump/new. It then takes the error attachments from the Crashes
 * listener the activity installed and compares their text with NativeCrashManager's log string.
 */
package jp.elbeza.mylittledoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Before
    public void setUp() {
        ShadowLog.clear();
        // Clearing the listener makes getListener below return the one installed by this launch,
        // not one left by an earlier test.
        Crashes.setListener(null);
    }

    @Test
    public void startsAppCenterAndAttachesLogs() {
        Activity activity = Robolectric.buildActivity(NativeActivity.class).setup().get();
        List<String> appCenter = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppCenter")) appCenter.add(item.msg);
        assertTrue(appCenter.toString(), appCenter.contains("start appSecret="
                + activity.getString(R.string.appcenter_app_secret) + " services: Analytics Crashes"));
        assertTrue(NativeLog.has("NativeActivity.getCachedMid()"));
        // The trailing space with nothing after it means the user id passed was empty.
        assertTrue(appCenter.contains("setUserId "));
        String dump = new File(activity.getFilesDir(), "error/minidump/new").getAbsolutePath();
        assertTrue(NativeLog.has("NativeActivity.setupBreakpad(" + dump + ")"));

        List<ErrorAttachmentLog> attachments = new ArrayList<>();
        // The listener ignores the report argument here, since null is passed and one attachment
        // still comes back.
        for (ErrorAttachmentLog log : Crashes.getListener().getErrorAttachments(null)) attachments.add(log);
        assertEquals(1, attachments.size());
        String text = attachments.get(0).getText();
        String expected = NativeCrashManager.getLogString();
        // Only the text before "Date: " is compared, because the part from there on may differ
        // between the two calls.
        assertEquals(expected.substring(0, expected.indexOf("Date: ")), text.substring(0, text.indexOf("Date: ")));
        // The attachment must end in exactly one newline.
        assertTrue(text, text.endsWith("\n") && !text.endsWith("\n\n"));
        assertTrue(attachments.get(0).getFileName().endsWith(".faketrace"));
    }
}
