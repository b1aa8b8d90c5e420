package jp.elbeza.mylittledoll;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the app as Android would (the manifest's TaneApplication,
 * then NativeActivity created, started and resumed) and prints what it shows. The default test
 * run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup runs create, start and resume, as a normal launch does.
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).setup().get();
        System.out.println("NativeActivity resumed: " + !activity.isFinishing());
        print(activity.getWindow().getDecorView(), "");

        // loadingDlg is a private static field. It must already be built by setup, since the lines
        // below dereference it.
        Field loading = NativeActivity.class.getDeclaredField("loadingDlg");
        loading.setAccessible(true);
        Dialog dialog = (Dialog) loading.get(null);
        System.out.println("Loading dialog built, showing: " + dialog.isShowing());
        print(dialog.getWindow().getDecorView(), "");
    }

    /**
     * Prints the view tree depth first, indenting two spaces per level, with the resource entry
     * name of any view whose id is positive.
     */
    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName()
                + (view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
