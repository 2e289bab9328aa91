/*
 * Tests the page's sms.receiveOtp call from start to end. The page posts a call message and gets
 * no answer until an SMS-retrieved broadcast arrives. The app then starts the consent activity
 * named in that broadcast and hands the message from its result back as the reply's "v", matched
 * to the call by "id". A consent component outside Play services' package ends the listen with a
 * null "v" instead. A later sms.cancel ends a pending listen the same way.
 */
package com.zenmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {

    /**
     * Builds the broadcast in the shape Play services sends: a SUCCESS status plus the consent
     * intent to launch.
     */
    private static Intent retrieved(Intent consent) {
        return new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent);
    }

    @Test
    public void theCodeArrivesAfterConsentAndOnlyFromPlayServices() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        AppHost.Page page = AppHost.appPage(activity);
        ComponentName prompt = new ComponentName("com.google.android.gms", "com.google.android.gms.Consent");
        // The consent activity is registered so that starting it resolves under Robolectric's
        // package manager.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(prompt);
        // Grants the send permission to the app, because the broadcast below is sent from the app
        // itself.
        shadowOf(activity.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);

        page.post("{\"t\":\"call\",\"id\":1,\"m\":\"sms.receiveOtp\"}");
        // Listening by itself produces no reply. The answer only comes once a message has been
        // consented to.
        assertTrue(page.received.isEmpty());
        activity.sendBroadcast(retrieved(new Intent().setComponent(prompt)));
        // Idling the main looper delivers the broadcast and the activity result, which run
        // asynchronously.
        AppHost.idle(100);
        Intent shown = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(prompt, shown.getComponent());
        shadowOf(activity).receiveResult(shown, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code is 123456"));
        AppHost.idle(100);
        assertEquals(1, page.last().getInt("id"));
        assertEquals("Your code is 123456", page.last().getString("v"));

        // A consent intent that is not Play services' ends the listen with null.
        page.post("{\"t\":\"call\",\"id\":2,\"m\":\"sms.receiveOtp\"}");
        ComponentName other = new ComponentName("org.evil", "org.evil.Grab");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(other);
        activity.sendBroadcast(retrieved(new Intent().setComponent(other)));
        AppHost.idle(100);
        assertEquals(2, page.last().getInt("id"));
        assertTrue(page.last().isNull("v"));

        page.post("{\"t\":\"call\",\"id\":3,\"m\":\"sms.receiveOtp\"}");
        page.post("{\"t\":\"call\",\"id\":4,\"m\":\"sms.cancel\"}");
        // Cancelling settles the pending listen (id 3) first, so its reply is second to last. The
        // newest reply also carries a null "v".
        assertEquals(3, page.received.get(page.received.size() - 2).getInt("id"));
        assertTrue(page.last().isNull("v"));
    }
}
