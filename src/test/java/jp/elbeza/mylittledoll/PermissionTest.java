/*
 * Checks procCheckPermission. A permission that is already granted calls onGranted at once. Others
 * are requested with code 100, and their callbacks wait for onRequestPermissionsResult. The log
 * list records "name+" or "name-" in the order the callbacks run.
 */
package jp.elbeza.mylittledoll;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private final List<String> log = new ArrayList<>();

    private NativeActivity.OnCheckPermissionProcess process(final String name) {
        // Each callback adds its name plus "+" for granted or "-" for denied.
        return new NativeActivity.OnCheckPermissionProcess() {
            public void onGranted() { log.add(name + "+"); }
            public void onDenied() { log.add(name + "-"); }
        };
    }

    @Test
    public void grantedAtOnceOrRequestedAndResultRouted() {
        NativeActivity a = Robolectric.buildActivity(NativeActivity.class).setup().get();
        String cam = Manifest.permission.CAMERA, img = Manifest.permission.READ_MEDIA_IMAGES, post = Manifest.permission.POST_NOTIFICATIONS;
        shadowOf(a.getApplication()).grantPermissions(cam);
        a.procCheckPermission(cam, process("cam"));
        a.procCheckPermission(img, process("img"));
        a.procCheckPermission(post, process("post"));
        // Only the camera callback has run, since it was granted beforehand.
        assertEquals(Arrays.asList("cam+"), log);
        // This returns only the most recent request, which holds POST_NOTIFICATIONS alone.
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(100, req.requestCode);
        assertArrayEquals(new String[] {post}, req.requestedPermissions);

        // A result with a code other than 100 is ignored, even though it lists pending
        // permissions.
        a.onRequestPermissionsResult(7, new String[] {img, post}, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(1, log.size());
        // The unknown permission is skipped. The two pending ones are routed by name to their own
        // callbacks, in the order of the result.
        String[] result = {"x.UNKNOWN", img, post};
        int[] grants = {PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED};
        a.onRequestPermissionsResult(100, result, grants);
        assertEquals(Arrays.asList("cam+", "img+", "post-"), log);
        // Delivering the same result again adds nothing, so each pending callback runs at most
        // once.
        a.onRequestPermissionsResult(100, result, grants);
        assertEquals(3, log.size());
    }
}
