/*
 * Checks two logging helpers. DebugManager.printLog splits a long message between the "TANE" and
 * "--- more ---" tags. BillUtil appends timestamped lines to a billing log, whose path and zip
 * path are read from private static fields, and removeAllFiles deletes both files.
 */
package jp.elbeza.mylittledoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import jp.elbeza.mylittledoll.billing.BillUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    @Before
    public void setUp() {
        ShadowLog.clear();
    }

    private static String repeat(char c, int n) {
        // A new char array is filled with '\0', so replacing it gives n copies of c; for example,
        // repeat('x', 3) is "xxx".
        return new String(new char[n]).replace('\0', c);
    }

    @Test
    public void longDebugMessageIsLoggedInPieces() {
        // The first 3000 characters go into one "TANE" entry and the remaining 500 into one "---
        // more ---" entry. Each piece is followed by " \n\tat " and a call location.
        String a = repeat('a', 3000), b = repeat('b', 500);
        DebugManager.printLog(a + b);
        List<ShadowLog.LogItem> first = ShadowLog.getLogsForTag("TANE"), more = ShadowLog.getLogsForTag("--- more ---");
        assertEquals(1, first.size());
        assertTrue(first.get(0).msg.startsWith(a + " \n\tat "));
        assertEquals(1, more.size());
        assertTrue(more.get(0).msg.startsWith(b + " \n\tat "));
        ShadowLog.clear();
        // A message of exactly 3000 characters stays in one entry and does not spill over.
        DebugManager.printLog(a);
        assertEquals(1, ShadowLog.getLogsForTag("TANE").size());
        assertTrue(ShadowLog.getLogsForTag("--- more ---").isEmpty());
    }

    private static File path(String name) throws Exception {
        Field f = BillUtil.class.getDeclaredField(name);
        f.setAccessible(true);
        // The field holds a path string, which is wrapped as a File.
        return new File((String) f.get(null));
    }

    @Test
    public void billingLogAppendsTimestampedLinesAndIsRemoved() throws Exception {
        File log = path("logFile"), zip = path("logZipFile");
        // Parent directories are created and any earlier log is deleted, so the line count starts
        // from zero.
        log.getAbsoluteFile().getParentFile().mkdirs();
        log.delete();
        BillUtil.makeFile("buy item1");
        BillUtil.makeFile("consumed item1", false);
        // Both lines reach the file, but only one logcat entry appears under "BillUtil".
        assertEquals(1, ShadowLog.getLogsForTag("BillUtil").size());
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(2, lines.size());
        // The pattern matches a bracketed year-month-day and hour:minute:second stamp, followed by
        // " : " and the message.
        String stamp = "\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] : ";
        assertTrue(lines.get(0).matches(stamp + "buy item1"));
        assertTrue(lines.get(1).matches(stamp + "consumed item1"));
        // A one-byte zip is written so that its removal can be seen.
        Files.write(zip.toPath(), new byte[1]);
        BillUtil.removeAllFiles();
        assertFalse(log.exists());
        assertFalse(zip.exists());
    }
}
