/*
 * Checks how CapSharedDataStore stores values and cleans up on first startup. store writes strings
 * and string sets in a form that differs from the plain values, and load turns them back. A plain
 * value written directly still loads unchanged. checkFirstStartupAndCleanCaches, run without the
 * .capsdk file in the files dir, clears user, install time, quest data and waiting queue but keeps
 * the UUID; a second call leaves newly stored data alone.
 */
package jp.elbeza.cap;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.elbeza.cap.internal.CapSharedDataStore;
import jp.elbeza.cap.internal.network.CapRequestContext;
import jp.elbeza.cap.internal.quest.CapQuestAction;
import jp.elbeza.mylittledoll.NativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CapSharedDataStoreTest {
    private NativeActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clears CAP singletons and drains pending requests, as CapClientTest does.
        CapClientTest.reset();
        activity = Robolectric.buildActivity(NativeActivity.class).setup().get();
    }

    @Test
    public void stringsAndSetsAreStoredEncryptedAndPlainValuesReadAsIs() {
        SharedPreferences pref = CapSharedDataStore.getSharedPreferences();
        CapSharedDataStore.store("k", "secret");
        CapSharedDataStore.store("s", Set.of("a", "b"));
        assertNotEquals("secret", pref.getString("k", null));
        assertFalse(pref.getStringSet("s", null).contains("a"));
        assertEquals("secret", CapSharedDataStore.load("k", ""));
        assertEquals(Set.of("a", "b"), CapSharedDataStore.load("s", (Set<String>) null));

        // commit writes synchronously, so the loads right after see these values.
        pref.edit().putString("user", "plain-user").putStringSet("p", Set.of("x")).commit();
        assertEquals("plain-user", CapSharedDataStore.loadUser());
        assertEquals(Set.of("x"), CapSharedDataStore.load("p", (Set<String>) null));
    }

    @Test
    public void firstStartupClearsUserDataAndKeepsUuid() {
        // With this file gone, the next check treats the launch as a first startup.
        new File(activity.getFilesDir(), ".capsdk").delete();
        CapSharedDataStore.storeUUID("device-1");
        CapSharedDataStore.storeUser("user-1");
        CapSharedDataStore.storeInstalled(5L);
        CapSharedDataStore.storeQuestActionData(Map.of("q", CapQuestAction.build("q", "T", 1, 5L, "")));
        CapSharedDataStore.storeRequestWaitingQueues(List.of(new CapRequestContext().setUrl("u")));

        // Confirms the data is present, so that the empty results after the check prove it was
        // cleared.
        assertEquals(1, CapSharedDataStore.loadQuestActionData().size());
        assertEquals(1, CapSharedDataStore.loadRequestWaitingQueues().size());
        CapSharedDataStore.checkFirstStartupAndCleanCaches(activity);
        assertEquals("device-1", CapSharedDataStore.loadUUID());
        assertEquals("", CapSharedDataStore.loadUser());
        assertEquals(0L, (long) CapSharedDataStore.loadInstalled());
        assertTrue(CapSharedDataStore.loadQuestActionData().isEmpty());
        assertTrue(CapSharedDataStore.loadRequestWaitingQueues().isEmpty());

        CapSharedDataStore.storeUser("user-1");
        CapSharedDataStore.checkFirstStartupAndCleanCaches(activity);
        assertEquals("user-1", CapSharedDataStore.loadUser());
    }
}
