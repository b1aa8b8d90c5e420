package jp.elbeza.mylittledoll;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * What reached the game: the engine stand-in logs each native call with the tag "native".
 */
public class NativeLog {

    /**
     * Messages come back in log order. ShadowLog.clear empties these along with every other tag.
     */
    public static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("native")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /**
     * Matches a whole message exactly, arguments included.
     */
    public static boolean has(String call) {
        return calls().contains(call);
    }

    public static void clear() {
        ShadowLog.clear();
    }
}
