/*
 * Covers permission flows. The page's permissions.query and permissions.request calls are checked,
 * along with the WebChromeClient geolocation and getUserMedia prompts. After a repeat denial or
 * with location off, a settings dialog is offered. A location check that finishes while the
 * activity is stopped must still answer the page. answer() stands in for the system permission
 * dialog, and dialogMessage() reads the message of whichever dialog is showing.
 */
package com.zenmerix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    /** The system's permission dialog answering the app's last request. */
    private static void answer(MainActivity activity, boolean grant) {
        // Grants at application level first, so later permission checks see the new state; a
        // denial leaves grants unchanged. It then builds a result intent that gives every
        // requested permission the same result. The intent goes through Activity's private
        // dispatchRequestPermissionsResult so the activity's normal result path runs. The final
        // idle lets posted replies arrive.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (grant) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, asked.requestCode), ClassParameter.from(Intent.class, data));
        AppHost.idle(100);
    }

    /**
     * Returns null both when no dialog exists and when the latest one is no longer showing.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : null;
    }

    @Test
    public void thePageQueriesAndRequestsItsPermissions() throws Exception {
        // With the microphone off in the config, both query and request answer "unavailable" and
        // no system request is made.
        TestConfig.edit(c -> c.permMicrophone = false);
        MainActivity activity = AppHost.launch(null).get();
        AppHost.Page page = AppHost.appPage(activity);

        page.post("{\"t\":\"call\",\"id\":1,\"m\":\"permissions.query\",\"a\":{\"name\":\"camera\"}}");
        // A camera permission that has never been asked reports "prompt".
        assertEquals("prompt", page.last().getString("v"));
        page.post("{\"t\":\"call\",\"id\":2,\"m\":\"permissions.query\",\"a\":{\"name\":\"microphone\"}}");
        assertEquals("unavailable", page.last().getString("v"));
        page.post("{\"t\":\"call\",\"id\":3,\"m\":\"permissions.request\",\"a\":{\"name\":\"microphone\"}}");
        assertEquals("unavailable", page.last().getString("v"));

        page.post("{\"t\":\"call\",\"id\":4,\"m\":\"permissions.request\",\"a\":{\"name\":\"camera\"}}");
        // The last reply is still id 3: the id 4 request stays unanswered until the dialog result
        // arrives.
        assertEquals(3, page.last().getInt("id"));
        answer(activity, false);
        assertEquals("denied", page.last().getString("v"));
        // A first denial opens no settings dialog.
        assertEquals(null, dialogMessage());

        // Asked before and refused again at once, with no dialog: the settings dialog is offered.
        page.post("{\"t\":\"call\",\"id\":5,\"m\":\"permissions.request\",\"a\":{\"name\":\"camera\"}}");
        answer(activity, false);
        assertEquals("This permission was denied. You can allow it in the app settings.", dialogMessage());

        page.post("{\"t\":\"call\",\"id\":6,\"m\":\"permissions.request\",\"a\":{\"name\":\"camera\"}}");
        answer(activity, true);
        assertEquals("granted", page.last().getString("v"));
    }

    @Test
    public void geolocationAndMediaPromptsFromThePage() {
        MainActivity activity = AppHost.launch(null).get();
        WebView root = AppHost.root(activity);
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(origin + " " + allow);
        // A foreign origin is refused at once, with no permission request.
        shadowOf(root).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://evil.org", callback);
        assertEquals("https://evil.org false", answers.get(0));

        // Granted, but the location switch is off and Play services are missing: the settings
        // dialog is offered and the page still gets its answer.
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        shadowOf(root).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.example.com/", callback);
        answer(activity, true);
        assertEquals("https://app.example.com/ true", answers.get(1));
        // The page's answer arrives before the location dialog is checked, so a disabled location
        // switch does not hold it back.
        assertEquals("Location is off. Turn it on in the settings.", dialogMessage());

        // Both permissions are granted up front so the media prompts are answered without a system
        // dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        List<String[]> granted = new ArrayList<>();
        shadowOf(root).getWebChromeClient().onPermissionRequest(new MediaRequest("https://app.example.com/", granted));
        // An own origin is granted video and audio capture in the order MediaRequest asked for
        // them.
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE},
                granted.get(0));
        shadowOf(root).getWebChromeClient().onPermissionRequest(new MediaRequest("https://evil.org/", granted));
        // A foreign origin is denied, which MediaRequest records as an empty array.
        assertEquals(0, granted.get(1).length);
    }

    @Test
    @Config(shadows = {DeviceStandIns.PlayServices.class, DeviceStandIns.LocationCheck.class})
    public void aLocationCheckThatEndsWhileTheAppIsAwayStillAnswersThePage() {
        ActivityController<MainActivity> app = AppHost.launch(null);
        MainActivity activity = app.get();
        WebView root = AppHost.root(activity);
        List<Boolean> answers = new ArrayList<>();
        shadowOf(activity.getSystemService(LocationManager.class)).setLocationEnabled(false);
        shadowOf(root).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.example.com/",
                (origin, allow, retain) -> answers.add(allow));
        // The permission is granted, but with location off the answer waits on the location check,
        // so nothing has been recorded yet.
        answer(activity, true);
        assertEquals(0, answers.size());

        app.pause().stop();
        // Completing the check after the activity is paused and stopped still delivers true to the
        // page once the main looper runs.
        DeviceStandIns.LocationCheck.check.setResult(null);
        AppHost.idle(100);
        assertEquals(Arrays.asList(true), answers);
    }

    /** A getUserMedia request for camera and microphone; a denial is recorded as no resources. */
    private static final class MediaRequest extends PermissionRequest {
        /**
         * The origin is parsed once in the constructor, so getOrigin returns the same Uri on every
         * call.
         */
        private final Uri origin;
        private final List<String[]> answers;

        MediaRequest(String origin, List<String[]> answers) {
            this.origin = Uri.parse(origin);
            this.answers = answers;
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() {
            return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
        }
        /**
         * grant records exactly the array it receives, so the test can compare it with the
         * requested resources.
         */
        @Override public void grant(String[] resources) { answers.add(resources); }
        @Override public void deny() { answers.add(new String[0]); }
    }
}
