/*
 * Tests CLSLoginManager's Google, LINE and Facebook sign-in under Robolectric. Each flow asks the
 * activity to start a sign-in activity for result. The test then hands a result back through
 * NativeActivity and checks the single native callback recorded in NativeLog. tearDown also runs
 * first in setUp, clearing the clients' signed-in accounts and the manager's private statics, so
 * no test inherits an account, channel id or enabled flag from another.
 */
package com.elbeza.loginsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.auth.LineLoginApi;

import java.lang.reflect.Field;
import java.util.List;

import jp.elbeza.mylittledoll.NativeActivity;
import jp.elbeza.mylittledoll.NativeLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private ShadowActivity activity;

    @Before
    public void setUp() throws Exception {
        // Starts each test from the same state even when earlier tests left statics set.
        tearDown();
        activity = shadowOf(Robolectric.buildActivity(NativeActivity.class).setup().get());
        // Drops calls recorded while the activity was being set up.
        NativeLog.clear();
    }

    @After
    public void tearDown() throws Exception {
        GoogleSignIn.setSignedInAccount(null, null, null);
        LineApiClient.setSignedIn(null, null, false);
        for (String name : new String[] {"_lineApiClient", "_lineChannelID", "_isFacebookEnabled"}) {
            Field f = CLSLoginManager.class.getDeclaredField(name);
            f.setAccessible(true);
            // A primitive boolean field cannot be set to null, so it gets false; the other fields
            // get null.
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
    }

    // Starts the sign-in the manager asked for and feeds its result back through NativeActivity.
    private String result(int requestCode, int resultCode, Intent data) {
        // Consumes the pending start, so each flow must have started exactly one activity; the
        // request code ties the result to that flow.
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        // Cleared here so that exactly one call, the one caused by this result, can be asserted.
        NativeLog.clear();
        activity.receiveResult(started.intent, resultCode, data);
        assertEquals(1, NativeLog.calls().size());
        return NativeLog.calls().get(0);
    }

    @Test
    public void googleSignIn() {
        // A cancel with no data gives the generic callback with the GOOGLE_CANCELED error. A
        // cancel whose data carries status code 7 gives nativeFinishLoginGoogle with
        // GOOGLE_NOT_SUPPORT.
        CLSLoginManager.loginToGoogle();
        assertEquals("CLSLoginManager.nativeFinishLoginWithIDAndToken(0,GOOGLE_CANCELED,,)",
                result(9001, Activity.RESULT_CANCELED, null));
        CLSLoginManager.loginToGoogle();
        assertEquals("CLSLoginManager.nativeFinishLoginGoogle(0,GOOGLE_NOT_SUPPORT,,,)",
                result(9001, Activity.RESULT_CANCELED, new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 7)));
        CLSLoginManager.loginToGoogle();
        // The account must be signed in before the OK result is delivered, because the callback
        // reports its id and token with empty error fields.
        GoogleSignIn.setSignedInAccount("g1", "idtok", "u4@x.jp");
        assertEquals("CLSLoginManager.nativeFinishLoginGoogle(,,g1,idtok,0e73a884f49d2b8c84274e29ad120b79)",
                result(9001, Activity.RESULT_OK, new Intent()));

        NativeLog.clear();
        // With an account already signed in, no activity starts and the stored account is reported
        // straight away.
        CLSLoginManager.loginToGoogle();
        assertNull(activity.getNextStartedActivityForResult());
        assertEquals("CLSLoginManager.nativeFinishLoginGoogle(,,g1,idtok,0e73a884f49d2b8c84274e29ad120b79)",
                NativeLog.calls().get(0));
    }

    @Test
    public void lineSignIn() {
        // With no channel id set, the login fails at once with LINE_NOT_ENABLED.
        CLSLoginManager.loginToLINE(false);
        assertEquals("CLSLoginManager.nativeFinishLoginWithIDAndToken(LINE_NOT_ENABLED,,,)", NativeLog.calls().get(0));

        CLSLoginManager.setLINEChannelID("1234");
        CLSLoginManager.loginToLINE(false);
        // An OK result whose response code is CANCEL still ends as an error, with the message
        // "Login ended with CANCEL".
        assertEquals("CLSLoginManager.nativeFinishLoginWithIDAndToken(CANCEL,Login ended with CANCEL,,)",
                result(9101, Activity.RESULT_OK, new Intent().putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, "CANCEL")));
        CLSLoginManager.loginToLINE(false);
        LineApiClient.setSignedIn("U1", "ltok", false);
        assertEquals("CLSLoginManager.nativeFinishLoginWithIDAndToken(,,U1,ltok)",
                result(9101, Activity.RESULT_OK, new Intent()));
        CLSLoginManager.loginToLINE(true);
        NativeLog.clear();
        // A cancel with null data yields exactly one CANCEL callback with an empty message.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("CLSLoginManager.nativeFinishLoginWithIDAndToken(CANCEL,,,)"), NativeLog.calls());
    }

    @Test
    public void facebookNotEnabled() {
        // _isFacebookEnabled was reset to false, so the login reports FACEBOOK_NOT_ENABLED without
        // starting anything.
        CLSLoginManager.loginToFacebook();
        assertEquals("CLSLoginManager.nativeFinishLoginWithIDAndToken(FACEBOOK_NOT_ENABLED,,,)", NativeLog.calls().get(0));
    }
}
