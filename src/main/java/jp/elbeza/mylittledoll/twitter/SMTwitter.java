/*
 * Static helpers around the Twitter and TweetComposer kits. Init registers both kits with Fabric
 * using the app's consumer credentials, and the other calls rely on that registration. Login runs
 * the SDK sign-in flow, and OnActivityResult passes the returned activity result to a lazily built
 * TwitterAuthClient. The accessors read the token, secret, name and id from the active session
 * kept by the SDK's session manager.
 */
package jp.elbeza.mylittledoll.twitter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;

public class SMTwitter {
    private static String GetTagName()
    {
        return SMTwitter.class.getCanonicalName();
    }

    /**
     * Each kit is registered in its own Fabric.with call on the same activity, so this must run
     * before any other method here.
     */
    public static void Init( Activity activity, String consumerKey, String consumerSecret )
    {
        TwitterAuthConfig authConfig =  new TwitterAuthConfig( consumerKey, consumerSecret );
        Fabric.with( activity, new Twitter( authConfig ) );
        Fabric.with( activity, new TweetComposer() );
    }

    /**
     * Opens the composer with the text already filled in, and the user still edits and sends it,
     * so nothing is posted here.
     */
    public static void Tweet( Activity activity, String tweetText )
    {
        TweetComposer.Builder builder = new TweetComposer.Builder( activity ).text( tweetText );
        builder.show();
    }

    public static void Login( Activity activity, final Runnable callback )
    {
        // The callback runs in all three outcomes (already signed in, success and failure), so it
        // only signals that the flow ended, and callers should check IsLoggedIn afterwards.
        if ( IsLoggedIn() ) {
            callback.run();
        } else {
            Twitter.logIn( activity, new Callback<TwitterSession>() {
                @Override
                public void success( Result<TwitterSession> result ) {
                    callback.run();
                }

                @Override
                public void failure( TwitterException exception ) {
                    Log.e( GetTagName(), "Failure", exception );
                    callback.run();
                }
            } );
        }
    }

    public static void Logout()
    {
        Twitter.logOut();
    }

    /**
     * Meant to be called from the host activity's onActivityResult so the SDK can finish a pending
     * sign-in.
     */
    public static void OnActivityResult( int requestCode, int resultCode, Intent intent )
    {
        getTwitterAuthClient().onActivityResult( requestCode, resultCode, intent );
    }

    private static TwitterAuthClient twitterAuthClient;

    private static TwitterAuthClient getTwitterAuthClient() {
        // The client is created on first use, and the second null check under the class lock stops
        // two threads from each building one.
        if ( twitterAuthClient == null ) {
            synchronized ( SMTwitter.class )
            {
                if ( twitterAuthClient == null ) {
                    twitterAuthClient = new TwitterAuthClient();
                }
            }
        }
        return twitterAuthClient;
    }

    //  ログイン状態を取得
    public static boolean IsLoggedIn()
    {
        return (Twitter.getSessionManager().getActiveSession() != null);
    }

    public static String Token()
    {
        // Token, Secret and UserName return null and UserId returns 0 when no session is active,
        // so DebugLoginStatus then prints 'null' and '0'.
        if ( !IsLoggedIn() ) {
            return null;
        }

        return ((TwitterAuthToken)((TwitterSession)Twitter.getSessionManager().getActiveSession()).getAuthToken() ).token;
    }

    public static String Secret()
    {
        if ( !IsLoggedIn() ) {
            return null;
        }

        return ((TwitterAuthToken)((TwitterSession)Twitter.getSessionManager().getActiveSession()).getAuthToken() ).secret;
    }

    public static String UserName()
    {
        if ( !IsLoggedIn() ) {
            return null;
        }

        return ((TwitterSession)Twitter.getSessionManager().getActiveSession()).getUserName();
    }

    public static long UserId()
    {
        if ( !IsLoggedIn() ) {
            return 0;
        }

        return ((TwitterSession)Twitter.getSessionManager().getActiveSession()).getUserId();
    }

    public static String DebugLoginStatus()
    {
        String result = "";
        result += "Token: '" + Token() + "'\n";
        result += "Secret: '" + Secret() + "'\n";
        result += "UserName: '" + UserName() + "'\n";
        result += "UserId: '" + UserId() + "'";

        return result;
    }
}
