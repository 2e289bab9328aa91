/*
 * Waits up to five minutes for one incoming SMS through the SMS User Consent API and gives its
 * text, or null, to a single pending callback. start registers a broadcast receiver and a timeout.
 * When the retriever broadcast arrives, the receiver launches the consent dialog through the
 * supplied launcher, and the owning activity must forward the dialog result to onConsentResult.
 * Every ending, whether success, error, timeout, cancel or a new start, passes through finish,
 * which removes the timeout, unregisters the receiver and calls the callback at most once.
 */
package com.zenmerix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * SMS-autofill via Google Play Services **SMS User Consent API**.
 *
 * [start] lytter etter en SMS i opptil [LISTEN_MS]. Når en SMS ankommer, viser systemet en
 * samtykke-dialog; først når brukeren bekrefter, leveres hele meldingen til [Callback.done].
 * Ved feil, avbrudd eller tidsavbrudd leveres null.
 * Ingen `RECEIVE_SMS` / `READ_SMS` trengs.
 */
final class WebifySms {

    interface Callback { void done(String message); }

    /**
     * 5 × 60 × 1000 = 300 000 ms.
     */
    private static final long LISTEN_MS = 5 * 60 * 1000L;

    private final Activity activity;
    private final ActivityResultLauncher<Intent> consent;

    /**
     * The timeout runs on the main looper, the same thread that delivers the receiver's
     * broadcasts, since it is registered without a scheduler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver receiver;
    /**
     * Non-null only while a listen is active.
     */
    private Callback pending;

    /**
     * One fixed Runnable instance, so removeCallbacks in finish can cancel it.
     */
    private final Runnable timeout = () -> finish(null);

    WebifySms(Activity activity, ActivityResultLauncher<Intent> consent) {
        this.activity = activity;
        this.consent = consent;
    }

    /** Starter lyttingen; en eventuell tidligere lytting avsluttes med null. */
    void start(Callback cb) {
        // A previous listen receives null before its callback is replaced.
        finish(null);
        pending = cb;
        try {
            // A null sender accepts an SMS from any number. The failure listener fires later and
            // ends the new listen with null.
            SmsRetriever.getClient(activity).startSmsUserConsent(null)
                    .addOnFailureListener(e -> {
                        Log.w("Webify", "SMS user consent unavailable", e);
                        finish(null);
                    });
        } catch (Throwable e) {
            // Throwable also catches errors, not only exceptions, so a device without Play
            // Services ends with null instead of crashing.
            Log.w("Webify", "SMS user consent unavailable", e);
            finish(null);
            // Returns before the receiver and timeout exist, leaving nothing to clean up.
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
                Bundle b = intent.getExtras();
                Status status = b == null ? null : (Status) b.get(SmsRetriever.EXTRA_STATUS);
                // Any status other than SUCCESS, for example the retriever's own timeout, ends
                // with null.
                if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
                    finish(null);
                    return;
                }
                Intent consentIntent = b.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                ComponentName target = consentIntent == null
                        ? null : consentIntent.resolveActivity(activity.getPackageManager());
                // Start kun samtykke-dialogen fra Google Play Services, og aldri med URI-tilganger.
                if (target == null
                        || !"com.google.android.gms".equals(target.getPackageName())
                        || (consentIntent.getFlags() & (Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION)) != 0) {
                    finish(null);
                    return;
                }
                try {
                    // The result arrives later through onConsentResult, and the receiver stays
                    // registered until then.
                    consent.launch(consentIntent);
                } catch (Exception e) {
                    finish(null);
                }
            }
        };
        // SEND_PERMISSION limits senders to holders of that permission; the receiver is exported
        // so Play Services, another app, can deliver.
        ContextCompat.registerReceiver(activity, receiver,
                new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);
        handler.postDelayed(timeout, LISTEN_MS);
    }

    /**
     * MainActivity videresender resultatet av samtykke-dialogen. RESULT_OK betyr at brukeren har gitt
     * appen SMS-teksten; hele meldingen leveres til tilbakekallingen.
     */
    void onConsentResult(int resultCode, Intent data) {
        // A cancelled dialog or missing data yields null.
        String message = (resultCode == Activity.RESULT_OK && data != null)
                ? data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) : null;
        finish(message);
    }

    void cancel() {
        finish(null);
    }

    private void finish(String message) {
        handler.removeCallbacks(timeout);
        if (receiver != null) {
            // An exception from unregistering, for example when the receiver is already gone, is
            // ignored so cleanup continues.
            try { activity.unregisterReceiver(receiver); } catch (Exception ignore) {}
            receiver = null;
        }
        Callback cb = pending;
        // pending is cleared before the call, so a start() made inside done keeps its new callback
        // and a second finish delivers nothing.
        pending = null;
        if (cb != null) cb.done(message);
    }
}
