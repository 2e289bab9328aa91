/*
 * Firebase Cloud Messaging's entry into the app. WebifyPush.requestFcmToken loads this class by
 * name and calls requestToken, which hands Firebase's token to WebifyPush.onNewToken; Firebase
 * calls onNewToken when it rotates the token and onMessageReceived for each incoming message,
 * whose data, with a notification message's title, body and image, is shown through
 * WebifyPush.show. Without a Firebase project's values the token request throws and WebifyPush
 * logs it.
 */
package com.zenmerix;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Receives FCM tokens and messages and hands them to WebifyPush. */
public class WebifyMessagingService extends FirebaseMessagingService {

    /** Asks Firebase for the current token; WebifyPush calls this by reflection. */
    public static void requestToken(Context context) {
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> WebifyPush.onNewToken(context, token))
                .addOnFailureListener(e -> Log.w("Webify", "push: FCM token request failed", e));
    }

    @Override
    public void onNewToken(@NonNull String token) {
        WebifyPush.onNewToken(this, token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        // The data keys are the ones show reads: title, body, url, image, actions, channel, id.
        Map<String, String> data = new HashMap<>(message.getData());
        // A notification message carries its title, body and image in its notification payload.
        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            if (notification.getTitle() != null) data.putIfAbsent("title", notification.getTitle());
            if (notification.getBody() != null) data.putIfAbsent("body", notification.getBody());
            if (notification.getImageUrl() != null) {
                data.putIfAbsent("image", notification.getImageUrl().toString());
            }
        }
        WebifyPush.show(this, WebifyConfig.load(this), new JSONObject(data));
    }
}
