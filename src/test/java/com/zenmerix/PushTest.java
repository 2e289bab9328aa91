/*
 * Covers notifications through the poll job, registration, page calls and FCM. The poll job reads
 * two reply shapes from a local TestServer, shows each id once, and sends a since cursor.
 * Registration is posted at most once a day unless forced. A launch with notifications off removes
 * the poll job. The page reads the permission state and shows notifications now or later, FCM
 * tokens and messages reach the page, the server and the tray, and a tap opens the message's URL.
 * Before each test the server starts, poll and register URLs point at it and POST_NOTIFICATIONS is
 * granted; after each test the server closes.
 */
package com.zenmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private TestServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        server = new TestServer();
        TestConfig.edit(c -> {
            c.pollUrl = server.url("/poll");
            c.registerUrl = server.url("/register");
        });
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Lists every notification posted through the app's NotificationManager, in the order the
     * shadow keeps them.
     */
    private List<Notification> shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private void runJob(PersistableBundle extras) throws Exception {
        // onStartJob may return before its work is done, so the test waits for the shadow's
        // finished flag; job id 1 carries the given extras.
        WebifyPollJob job = Robolectric.setupService(WebifyPollJob.class);
        job.onStartJob(new JobParameters(null, null, 1, extras, null, null, 0, false, false, false,
                null, null, null));
        AppHost.waitFor(() -> shadowOf(job).getIsJobFinished());
    }

    @Test
    public void thePollJobShowsBothReplyShapesOnceAndMovesSince() throws Exception {
        // Array shape: items "a" and "b" each show one notification, two in all.
        server.replies.put("/poll", new TestServer.Reply(200, "application/json",
                "[{\"id\":\"a\",\"title\":\"First\",\"body\":\"one\"},{\"id\":\"b\",\"title\":\"Second\"}]"));
        runJob(new PersistableBundle());
        assertEquals(2, shown().size());

        // Object shape: "b" was already shown, so only "c" is new and the total becomes 3. This
        // request's since is "b", the last id from the first reply.
        server.replies.put("/poll", new TestServer.Reply(200, "application/json",
                "{\"notifications\":[{\"id\":\"b\",\"title\":\"Second\"},{\"id\":\"c\",\"message\":\"third\"}],"
                        + "\"since\":\"s9\"}"));
        runJob(new PersistableBundle());
        assertEquals(3, shown().size());
        assertTrue(server.hits.get(1).uri.contains("since=b"));

        // The third poll sends the server's own cursor "s9" in place of the last id.
        runJob(new PersistableBundle());
        assertTrue(server.hits.get(2).uri.contains("since=s9"));
    }

    @Test
    public void registrationIsPostedOnceADayUnlessForced() throws Exception {
        // With FCM off, the registration body names the "poll" provider.
        TestConfig.edit(c -> c.fcm = false);
        WebifyConfig config = WebifyConfig.load(app);
        server.replies.put("/register", new TestServer.Reply(200, "application/json", "{}"));
        WebifyPush.start(app, config);
        AppHost.waitFor(() -> server.count("POST", "/register") == 1);
        JSONObject body = new JSONObject(server.hits.get(0).body);
        assertEquals("poll", body.getString("provider"));
        assertEquals("com.zenmerix", body.getString("appId"));
        assertEquals("1.0", body.getString("version"));

        // A second start on the same day posts nothing; the 300 ms sleep gives any stray request
        // time to arrive. The poll job repeats every 15 minutes, 900000 ms.
        WebifyPush.start(app, config);
        Thread.sleep(300);
        assertEquals(1, server.count("POST", "/register"));
        JobInfo poll = app.getSystemService(JobScheduler.class).getPendingJob(WebifyPush.POLL_JOB_ID);
        assertEquals(15 * 60 * 1000L, poll.getIntervalMillis());
    }

    @Test
    public void withNotificationsOffALaunchLeavesNoPollJob() {
        // A job scheduled beforehand stands for an earlier launch's job, which a launch with
        // notifications off must cancel.
        WebifyPush.schedulePoll(app, WebifyConfig.load(app));   // an earlier launch's job
        TestConfig.edit(c -> c.notificationsEnabled = false);
        AppHost.launch(null);
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(WebifyPush.POLL_JOB_ID));
    }

    @Test
    public void pageCallsShowNowOrLaterAndReportPermission() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        AppHost.Page page = AppHost.appPage(activity);

        page.post("{\"t\":\"call\",\"id\":1,\"m\":\"notifications.permission\"}");
        assertEquals("granted", page.last().getString("v"));
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // While denied and never asked, the state reads "default"; after markAsked the same denial
        // reads "denied".
        page.post("{\"t\":\"call\",\"id\":2,\"m\":\"notifications.permission\"}");
        assertEquals("default", page.last().getString("v"));
        WebifyPush.markAsked(app);
        page.post("{\"t\":\"call\",\"id\":3,\"m\":\"notifications.permission\"}");
        assertEquals("denied", page.last().getString("v"));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // The id "n1" comes back as v, and one notification is posted.
        page.post("{\"t\":\"call\",\"id\":4,\"m\":\"notifications.show\",\"a\":{\"id\":\"n1\",\"title\":\"Now\"}}");
        assertEquals("n1", page.last().getString("v"));
        AppHost.waitFor(() -> shown().size() == 1);

        // A delayMs of 60000 schedules a job whose extras hold a "local" key and whose minimum
        // latency is 60000 ms. Nothing is shown until that job runs with those extras.
        page.post("{\"t\":\"call\",\"id\":5,\"m\":\"notifications.show\","
                + "\"a\":{\"id\":\"n2\",\"title\":\"Later\",\"delayMs\":60000}}");
        JobInfo later = null;
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (job.getExtras().containsKey("local")) later = job;
        }
        assertEquals(60000, later.getMinLatencyMillis());
        assertEquals(1, shown().size());
        runJob(later.getExtras());
        assertEquals("Later", shown().get(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void fcmTokenAndMessagesReachThePageAndTheTray() throws Exception {
        server.replies.put("/register", new TestServer.Reply(200, "application/json", "{}"));
        MainActivity activity = AppHost.launch(null).get();
        AppHost.Page page = AppHost.appPage(activity);
        // The page reports ready so that events can be delivered to it.
        page.post("{\"t\":\"ready\",\"rtl\":false}");

        WebifyMessagingService service = Robolectric.setupService(WebifyMessagingService.class);
        service.onNewToken("token-1");
        // Running the main looper delivers the token event, which names "fcm" as provider. The
        // same token is also posted to /register.
        ShadowLooper.idleMainLooper();
        JSONObject event = page.last();
        assertEquals("token", event.getString("name"));
        assertEquals("token-1", event.getJSONObject("v").getString("token"));
        assertEquals("fcm", event.getJSONObject("v").getString("provider"));
        AppHost.waitFor(() -> server.count("POST", "/register") == 1);
        assertEquals("token-1", new JSONObject(server.hits.get(0).body).getString("token"));

        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.googleapis.com")
                .addData("id", "m1").addData("title", "Sale").addData("body", "Today only")
                .addData("url", "https://app.example.com/sale").build());
        Notification notification = shown().get(0);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));

        // A notification message in the foreground: title and body come in its notification payload.
        Bundle flash = new Bundle();
        // The "gcm.n.*" keys make this a notification message. Its title and body come from that
        // payload, and the url key is saved on the content intent under EXTRA_URL. The
        // notification is found by title because the tray order is not checked.
        flash.putString("gcm.n.e", "1");
        flash.putString("gcm.n.title", "Flash sale");
        flash.putString("gcm.n.body", "One hour");
        flash.putString("url", "https://app.example.com/flash");
        service.onMessageReceived(new RemoteMessage(flash));
        Notification flashShown = shown().stream()
                .filter(n -> "Flash sale".equals(n.extras.getString(Notification.EXTRA_TITLE)))
                .findFirst().get();
        assertEquals("One hour", flashShown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://app.example.com/flash",
                shadowOf(flashShown.contentIntent).getSavedIntent().getStringExtra(WebifyPush.EXTRA_URL));

        // Tapping it opens its URL in the app and tells the page which one was opened.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        activity.onNewIntent(tap);
        AppHost.idle(100);
        assertEquals("https://app.example.com/sale", AppHost.lastUrl(AppHost.active(activity)));
        AppHost.Page top = new AppHost.Page(AppHost.active(activity));
        top.post("{\"t\":\"ready\",\"rtl\":false}");
        AppHost.idle(1500);
        assertEquals("notificationOpened", top.last().getString("name"));
        assertEquals("m1", top.last().getJSONObject("v").getString("id"));
    }
}
