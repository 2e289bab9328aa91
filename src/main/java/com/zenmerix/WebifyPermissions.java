/*
 * Decides and requests Android runtime permissions for three page-facing names and answers WebView
 * geolocation and media requests for them. Requests are queued and handled one at a time through a
 * single activity-result launcher: request adds to the queue, next launches the system prompt,
 * onResult reads the grant state back and finish calls the caller and advances the queue. A
 * SharedPreferences flag per name remembers that it was asked. Together with the rationale flag
 * and the time the prompt took, it tells a permanently denied permission apart from one that can
 * still be prompted. After location is granted, the system location switch may be turned on or its
 * settings offered, at most once per 30 s.
 */
package com.zenmerix;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permissions for the page - the WebView has none of its own.
 *
 *  - Site JavaScript asks (geolocation, getUserMedia, protected media identifier)
 *    and the native runtime prompt is shown on top of the page.
 *  - DENIED-FOREVER HANDLING: if a permission was asked before and cannot be shown
 *    again, a small dialog offers the settings page of the app.
 *  - Access is only granted to pages served from the app's own configured host
 *    (https/http).
 *  - An enabled permission that is missing can be asked when the app launches.
 *  - ACCESS_BACKGROUND_LOCATION is never requested.
 */
final class WebifyPermissions {

    /**
     * Order here is the order askOnLaunch asks in: location, then camera, then microphone.
     */
    static final String[] NAMES = {"location", "camera", "microphone"};

    /**
     * Outcomes reported by LocationSwitch.ensureOn; only LOC_UNAVAILABLE makes ensureLocationOn
     * fall back to the settings dialog.
     */
    static final int LOC_ON = 0;
    static final int LOC_REFUSED = 1;
    static final int LOC_UNAVAILABLE = 2;

    private static final String PREFS = "webify_permissions";
    /** A denial that arrives faster than this came without a dialog, i.e. the
     *  permission is denied for good. */
    private static final long NO_DIALOG_MS = 500;

    /** Android permissions behind one Webify permission name. */
    private static String[] permissionsOf(String name) {
        switch (name) {
            case "location":
                // both: the user may grant the approximate (coarse) location only
                return new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION};
            case "camera":
                return new String[]{Manifest.permission.CAMERA};
            case "microphone":
                return new String[]{Manifest.permission.RECORD_AUDIO};
            default:
                // Unknown names map to null, which has and rationale treat as not granted and no
                // rationale.
                return null;
        }
    }

    /**
     * Callback for one queued request; finish calls it exactly once per Pending, with exceptions
     * from it swallowed.
     */
    interface Done {
        void result(boolean granted);
    }

    interface LocationResult {
        void result(int state);
    }

    /** Optional helper that can switch the system location on. */
    interface LocationSwitch {
        /** Try to turn the provider on; call back with one of the LOC_ constants. */
        void ensureOn(boolean hasFineLocation, LocationResult result);
    }

    /** Loads WebifyLocationSettings from this package if it is present; null otherwise. */
    private static LocationSwitch loadLocationSwitch(ComponentActivity activity) {
        // Derives the helper's class name from this class's package:
        // com.zenmerix.WebifyPermissions becomes com.zenmerix.WebifyLocationSettings.
        String name = WebifyPermissions.class.getName();
        int dot = name.lastIndexOf('.');
        String cls = name.substring(0, dot + 1) + "WebifyLocationSettings";
        try {
            return (LocationSwitch) Class.forName(cls)
                    .getDeclaredConstructor(ComponentActivity.class).newInstance(activity);
        } catch (Throwable t) {
            return null;
        }
    }

    private static final class Pending {
        final String name;
        final Done done;
        /**
         * Snapshot taken before next() writes the asked flag, so it reflects whether an earlier
         * request happened.
         */
        boolean askedBefore;
        /**
         * Uptime at launch, compared in onResult against NO_DIALOG_MS.
         */
        long startedAt;

        Pending(String name, Done done) {
            this.name = name;
            this.done = done;
        }
    }

    private final ComponentActivity activity;
    private final ActivityResultLauncher<String[]> launcher;
    private final LocationSwitch locationSwitch;
    /**
     * Requests wait here while another one is active, so only one system prompt runs at a time.
     */
    private final ArrayDeque<Pending> queue = new ArrayDeque<>();
    private Pending active;
    private WebifyConfig cfg;
    private AlertDialog dialog;
    /**
     * Starts 30 s in the past so the first check in ensureLocationOn is never throttled, since
     * uptime is never negative.
     */
    private long lastGpsPromptAt = -GPS_PROMPT_EVERY_MS;
    private static final long GPS_PROMPT_EVERY_MS = 30000;

    WebifyPermissions(ComponentActivity activity) {
        this.activity = activity;
        // registerForActivityResult has to run before the activity is started, so this object must
        // be built early in its lifecycle. The grants map is ignored; onResult checks the current
        // state itself.
        launcher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), grants -> onResult());
        locationSwitch = loadLocationSwitch(activity);
    }

    void setConfig(WebifyConfig config) {
        // Until this is called, cfg is null and every name counts as disabled.
        this.cfg = config;
    }

    // ---- state queries ----

    boolean enabled(String name) {
        // Only names switched on in the config may be asked or granted.
        if (cfg == null || name == null) return false;
        switch (name) {
            case "location": return cfg.permLocation;
            case "camera": return cfg.permCamera;
            case "microphone": return cfg.permMicrophone;
            default: return false;
        }
    }

    boolean has(String name) {
        String[] perms = permissionsOf(name);
        if (perms == null) return false;
        boolean any = false, all = true;
        for (String p : perms) {
            // Checks the permission the app holds now, so a grant made in system settings is
            // picked up without a new request.
            boolean granted = ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED;
            any = any || granted;
            all = all && granted;
        }
        // location: the coarse alternative is enough; the rest need all of them
        return "location".equals(name) ? any : all;
    }

    private boolean rationale(String name) {
        String[] perms = permissionsOf(name);
        if (perms == null) return false;
        for (String p : perms) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) return true;
        }
        return false;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private boolean askedBefore(String name) {
        return prefs().getBoolean(name, false);
    }

    /** "unavailable" / "granted" / "denied" / "prompt" - for the bridge API. */
    String state(String name) {
        if (!enabled(name)) return "unavailable";
        if (has(name)) return "granted";
        // Asked before but the system no longer wants a rationale means another request would be
        // refused without a prompt.
        if (askedBefore(name) && !rationale(name)) return "denied";
        return "prompt";
    }

    // ---- requests ----

    /** Request one permission; calls back with the outcome. */
    void request(String name, Done done) {
        // Disabled names fail immediately without touching the queue.
        if (!enabled(name)) {
            done.result(false);
            return;
        }
        if (has(name)) {
            done.result(true);
            return;
        }
        queue.add(new Pending(name, done));
        next();
    }

    private void next() {
        // Returns while a request is active; finish calls next again once it completes.
        if (active != null || queue.isEmpty()) return;
        active = queue.poll();
        if (has(active.name)) {
            // granted in the meantime (launch flow and JS request overlapping)
            finish(true);
            return;
        }
        active.askedBefore = askedBefore(active.name);
        // mark first: a system dialog that gets destroyed must not lose the
        // knowledge that this was asked
        prefs().edit().putBoolean(active.name, true).apply();
        active.startedAt = SystemClock.uptimeMillis();
        try {
            // The launcher receives both location permissions so the user can choose approximate
            // only.
            launcher.launch(permissionsOf(active.name));
        } catch (Exception e) {
            // A failed launch resolves this request as denied and moves on to the next one.
            finish(false);
        }
    }

    private void onResult() {
        Pending p = active;
        if (p == null) return;
        boolean granted = has(p.name);
        // Example: location was asked earlier, no rationale is due, and the denial came back after
        // 120 ms, under the 500 ms limit, so no prompt was shown and the settings dialog is
        // offered.
        if (!granted && p.askedBefore && !rationale(p.name)
                && SystemClock.uptimeMillis() - p.startedAt < NO_DIALOG_MS) {
            // denied-forever as seen by a freshly re-asked permission: offer the settings page
            offerSettings(cfg.permDeniedMessage, new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        }
        finish(granted);
    }

    private void finish(boolean granted) {
        Pending p = active;
        // Cleared before the callback so a request made from inside it is queued and not lost.
        active = null;
        if (p != null) {
            try {
                p.done.result(granted);
            } catch (Exception ignored) {
            }
        }
        next();
    }

    /** Ask everything that is enabled, not yet granted and not already denied-forever. */
    void askOnLaunch(final Runnable then) {
        List<String> missing = new ArrayList<>();
        for (String n : NAMES) {
            // Skips names already granted and names denied for good, that is asked before and no
            // rationale due.
            if (enabled(n) && !has(n) && (!askedBefore(n) || rationale(n))) missing.add(n);
        }
        askAll(missing, 0, then);
    }

    private void askAll(final List<String> missing, final int i, final Runnable then) {
        if (i >= missing.size()) {
            if (then != null) then.run();
            return;
        }
        // Asks one name at a time; each callback starts the next, and then runs after the last one
        // whatever the outcomes were.
        request(missing.get(i), granted -> askAll(missing, i + 1, then));
    }

    // ---- permission bridges ----

    /** Only the app's own host, https/http only, gets permission prompts. */
    private boolean ownOrigin(Uri origin) {
        if (cfg == null || origin == null) return false;
        String s = origin.getScheme();
        // The host must match the configured app host and the scheme must be http or https;
        // everything else is refused.
        return ("https".equals(s) || "http".equals(s)) && cfg.isOwnHost(origin.getHost());
    }

    void geolocation(final String origin, final GeolocationPermissions.Callback cb) {
        if (!enabled("location") || !ownOrigin(origin == null ? null : Uri.parse(origin))) {
            // The third argument is retain; false means WebView does not store the decision and
            // asks again next time.
            cb.invoke(origin, false, false);
            return;
        }
        request("location", granted -> {
            if (!granted) {
                cb.invoke(origin, false, false);
                return;
            }
            // Location is only allowed once the switch check finishes, even if the system switch
            // stays off.
            ensureLocationOn(() -> cb.invoke(origin, true, false));
        });
    }

    void media(final PermissionRequest req) {
        if (!ownOrigin(req.getOrigin())) {
            req.deny();
            return;
        }
        final List<String> want = Arrays.asList(req.getResources());
        final boolean video = want.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        final boolean audio = want.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        final List<String> granted = new ArrayList<>();
        // Protected media ID needs no Android permission and is granted whenever the page asks for
        // it from an own origin.
        if (want.contains(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)) {
            granted.add(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        }
        final Runnable finish = () -> {
            // The request is answered once, with whatever was collected; if nothing was collected,
            // it is denied.
            if (granted.isEmpty()) req.deny();
            else req.grant(granted.toArray(new String[0]));
        };
        Done audioDone = ok -> {
            if (ok) granted.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
            finish.run();
        };
        Done videoDone = ok -> {
            if (ok) granted.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
            if (audio) request("microphone", audioDone);
            else finish.run();
        };
        // Camera and microphone are asked one after the other, since videoDone starts the audio
        // request before finish runs.
        if (video) request("camera", videoDone);
        else if (audio) request("microphone", audioDone);
        else finish.run();
    }

    // ---- system location switch ----

    private void ensureLocationOn(final Runnable then) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        long now = SystemClock.uptimeMillis();
        // A missing LocationManager counts as on, so the flow just continues.
        boolean off = lm != null && !LocationManagerCompat.isLocationEnabled(lm);
        // Prompting is skipped when it is turned off in the config or happened less than 30 s ago;
        // the caller continues either way.
        if (!off || cfg == null || !cfg.permSettingsPrompt || now - lastGpsPromptAt < GPS_PROMPT_EVERY_MS) {
            then.run();
            return;
        }
        lastGpsPromptAt = now;
        Runnable openSettings = () -> offerSettings(cfg.permLocationOffMessage,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        if (locationSwitch == null) {
            openSettings.run();
            // Without the helper, the settings dialog is shown and the flow continues at once,
            // without waiting for the user.
            then.run();
            return;
        }
        boolean fine = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        locationSwitch.ensureOn(fine, outcome -> {
            if (outcome == LOC_UNAVAILABLE) openSettings.run();
            then.run(); // continue in any case
        });
    }

    // ---- denied-forever dialog ----

    private void offerSettings(String message, final Intent target) {
        // Nothing is shown while the activity is finishing or destroyed, where showing a dialog
        // would fail.
        if (cfg == null || !cfg.permSettingsPrompt || message == null || message.isEmpty()
                || activity.isFinishing() || activity.isDestroyed()) return;
        // Only one dialog at a time; later offers are dropped while it is showing.
        if (dialog != null && dialog.isShowing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(cfg.permSettingsText, (d, which) -> {
                    try {
                        // If no activity handles the settings intent, the failure is ignored and
                        // the dialog closes.
                        activity.startActivity(target);
                    } catch (Exception ignored) {
                    }
                })
                .setNegativeButton(cfg.permCancelText, null);
        if (!cfg.permDeniedTitle.isEmpty()) builder.setTitle(cfg.permDeniedTitle);
        dialog = builder.show();
    }
}
