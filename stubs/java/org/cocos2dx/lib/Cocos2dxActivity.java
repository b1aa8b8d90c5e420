/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not part of this project; see
 * README). It keeps only the members NativeActivity uses: the game view is a plain layout, and
 * work meant for the GL thread runs on the main thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {

    private boolean mEnableVirtualButton = false;
    protected FrameLayout mFrameLayout = null;

    public void setEnableVirtualButton(boolean value) {
        mEnableVirtualButton = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFrameLayout = new FrameLayout(this);
        setContentView(mFrameLayout);
    }

    public void runOnGLThread(final Runnable runnable) {
        runOnUiThread(runnable);
    }
}
