/*
 * Checks through Google Play services whether device location is on, and asks the user to enable
 * it through the system resolution dialog when the check fails in a resolvable way. Callers that
 * arrive while a check is running join a shared waiting list, and the final outcome is delivered
 * once to all of them. The outcome codes are 0 for on, 1 for declined and 2 for unchecked. The
 * launcher is registered in the constructor, so an instance must be created while the activity can
 * still register for results.
 */
package com.zenmerix;

import android.app.Activity;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks Google Play services to turn on device location, showing the system resolution dialog
 * when one is available. Results: 0 = on, 1 = the user declined, 2 = could not be checked or
 * resolved.
 */
final class WebifyLocationSettings implements WebifyPermissions.LocationSwitch {

  private final ComponentActivity activity;
  private final ActivityResultLauncher<IntentSenderRequest> launcher;
  /**
   * Callbacks for the check in flight. It is non-empty exactly while a check is running, and it is
   * accessed from the main thread.
   */
  private final List<WebifyPermissions.LocationResult> waiting = new ArrayList<>();

  WebifyLocationSettings(ComponentActivity activity) {
    this.activity = activity;
    // AndroidX only allows registration before the activity reaches STARTED, so this constructor
    // has to run early, for example in onCreate. The dialog reports 0 on RESULT_OK and 1 for any
    // other result code.
    launcher = activity.registerForActivityResult(
        new ActivityResultContracts.StartIntentSenderForResult(),
        result -> finish(result.getResultCode() == Activity.RESULT_OK
            ? WebifyPermissions.LOC_ON : WebifyPermissions.LOC_REFUSED));
  }

  @Override
  public void ensureOn(boolean hasFineLocation, WebifyPermissions.LocationResult result) {
    waiting.add(result);
    // Later callers only queue up. finish delivers the single outcome to every queued callback.
    if (waiting.size() > 1) return; // one check serves every concurrent request
    try {
      if (GoogleApiAvailability.getInstance()
              .isGooglePlayServicesAvailable(activity)
          != ConnectionResult.SUCCESS) {
        finish(WebifyPermissions.LOC_UNAVAILABLE); // no Google Play services
        return;
      }
      // With fine location granted the check asks for high accuracy, otherwise for balanced
      // accuracy. The 10000 is the request interval in milliseconds.
      int priority = hasFineLocation
          ? LocationRequest.PRIORITY_HIGH_ACCURACY
          : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
      LocationRequest request = new LocationRequest.Builder(priority, 10000).build();
      LocationSettingsRequest settings = new LocationSettingsRequest.Builder()
          .addLocationRequest(request)
          .setAlwaysShow(true)
          .build();
      LocationServices.getSettingsClient(activity)
          .checkLocationSettings(settings)
          // Not bound to the activity, whose onStop would drop them and leave every waiter hanging.
          .addOnSuccessListener(r -> finish(WebifyPermissions.LOC_ON))
          .addOnFailureListener(e -> {
            // Resolution is skipped on a finishing activity, and those waiters receive
            // LOC_UNAVAILABLE.
            if (e instanceof ResolvableApiException && !activity.isFinishing()) {
              try {
                launcher.launch(new IntentSenderRequest.Builder(
                        ((ResolvableApiException) e).getResolution())
                    .build());
              } catch (Exception unresolvable) {
                finish(WebifyPermissions.LOC_UNAVAILABLE);
              }
            } else {
              finish(WebifyPermissions.LOC_UNAVAILABLE);
            }
          });
    } catch (Throwable google) {
      // Any failure in the Google APIs counts as "could not check".
      finish(WebifyPermissions.LOC_UNAVAILABLE);
    }
  }

  private void finish(int outcome) {
    // Copies and clears the list before calling back, so a callback that calls ensureOn starts a
    // fresh check instead of joining the one that just ended.
    List<WebifyPermissions.LocationResult> pending = new ArrayList<>(waiting);
    waiting.clear();
    for (WebifyPermissions.LocationResult r : pending) {
      try {
        r.result(outcome);
      } catch (Exception callbackFailure) {
        // a failing callback must not stop the others
      }
    }
  }
}
