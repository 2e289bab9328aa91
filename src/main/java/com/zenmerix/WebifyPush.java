/*
 * Delivers app notifications either through an FCM token registered with a server or through a
 * periodic job that polls a JSON endpoint, and keeps per-install state in one private
 * SharedPreferences file. start creates the channels, schedules the poll job, and then either asks
 * the messaging service for a token or registers the device on the single IO thread. Polled and
 * local items both go through show, which drops duplicates by id, builds the notification with an
 * optional image and up to two actions, and wires taps back to MainActivity. poll, register and
 * show block on the network, so callers run them off the main thread, as start and showLocal do.
 */
package com.zenmerix;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebifyPush {
  static final String EXTRA_URL = "webify_url";
  static final String EXTRA_ID = "webify_notification_id";
  /**
   * The id of the periodic poll job. schedulePoll looks it up and cancels it by this id, and the
   * one-shot ids from showLocal fall in 74000–78095, so they never collide with it.
   */
  static final int POLL_JOB_ID = 73010;
  private static final String PREFS = "webify_push";
  /**
   * The upper bound on ids kept by markSeen; the oldest ids are dropped first.
   */
  private static final int MAX_SEEN = 300;
  /**
   * One thread, so queued registrations and immediate local shows run one at a time, in the order
   * they were submitted.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor();

  private WebifyPush() {}

  static void start(Context context, WebifyConfig config) {
    // When notifications are disabled nothing is created, scheduled or registered.
    if (!config.notificationsEnabled) return;
    ensureChannels(context, config);
    schedulePoll(context, config);
    // With FCM, registration waits for onNewToken, which forces it; otherwise it runs now
    // unforced, so the 24-hour dedupe in register applies.
    if (config.fcm) requestFcmToken(context);
    else IO.execute(() -> register(context, config, false));
  }

  static void ensureChannels(Context context, WebifyConfig config) {
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    // This adds the default channel to config.channels itself, so later calls on the same config
    // see it. Each entry is {id, name, importance}.
    if (config.channels.isEmpty()) {
      config.channels.add(new String[] {config.defaultChannel, "Notifications", "high"});
    }
    for (String[] channel : config.channels) {
      // "high" and "low" map to their levels, and any other value gives the default importance.
      int importance = "high".equals(channel[2])
          ? NotificationManager.IMPORTANCE_HIGH
          : "low".equals(channel[2])
              ? NotificationManager.IMPORTANCE_LOW
              : NotificationManager.IMPORTANCE_DEFAULT;
      manager.createNotificationChannel(new NotificationChannel(channel[0], channel[1], importance));
    }
  }

  static boolean hasPermission(Context context) {
    // Before API 33 there is no runtime permission, so the user's app-level notification switch
    // decides.
    if (Build.VERSION.SDK_INT < 33) {
      return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
    return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
        == PackageManager.PERMISSION_GRANTED;
  }

  static String permissionState(Activity activity, WebifyConfig config) {
    if (!config.notificationsEnabled) return "unsupported";
    if (hasPermission(activity)) return "granted";
    if (Build.VERSION.SDK_INT < 33) return "denied";
    // On API 33+, a permission that was never requested reads "default", and it reads "denied"
    // once markAsked has run.
    return prefs(activity).getBoolean("asked", false) ? "denied" : "default";
  }

  static void markAsked(Context context) {
    prefs(context).edit().putBoolean("asked", true).apply();
  }

  static String deviceId(Context context) {
    SharedPreferences prefs = prefs(context);
    // The id is a random UUID made once and reused until the app data is cleared.
    String id = prefs.getString("deviceId", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      prefs.edit().putString("deviceId", id).apply();
    }
    return id;
  }

  static JSONObject tokenInfo(Context context, WebifyConfig config) {
    JSONObject info = new JSONObject();
    try {
      // The stored token is used only when FCM is configured, so provider reads "poll" until a
      // token has arrived.
      String token = config.fcm ? prefs(context).getString("token", null) : null;
      info.put("deviceId", deviceId(context));
      info.put("token", token == null ? JSONObject.NULL : token);
      info.put("provider", token != null ? "fcm" : "poll");
      info.put("platform", "android");
      info.put("appId", context.getPackageName());
      info.put("version", appVersion(context));
    } catch (Exception ignored) {
    }
    return info;
  }

  static void onNewToken(Context context, String token) {
    // The token is stored first so that tokenInfo and the queued register both see it. The emit
    // happens on the caller's thread, before register has run.
    prefs(context).edit().putString("token", token).apply();
    WebifyConfig config = WebifyConfig.load(context);
    IO.execute(() -> register(context, config, true));
    MainActivity.emitToken(tokenInfo(context, config));
  }

  private static void register(Context context, WebifyConfig config, boolean force) {
    if (config.registerUrl.isEmpty()) return;
    SharedPreferences prefs = prefs(context);
    String body = tokenInfo(context, config).toString();
    long last = prefs.getLong("registeredAt", 0);
    // The request is skipped when the same body was sent successfully less than 24 hours ago. For
    // example, an unchanged body last sent 3 h earlier returns here, while one sent 25 h earlier
    // is posted again; force bypasses the check.
    if (!force && body.equals(prefs.getString("registered", ""))
        && System.currentTimeMillis() - last < 24L * 60 * 60 * 1000) return;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(config.registerUrl).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      // The request carries any cookies the WebView holds for the register URL.
      String cookies = cookies(config.registerUrl);
      if (cookies != null) connection.setRequestProperty("Cookie", cookies);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body.getBytes(StandardCharsets.UTF_8));
      }
      int code = connection.getResponseCode();
      // Only a 2xx reply records the body and time, so a failed attempt is retried on the next
      // call.
      if (code >= 200 && code < 300) {
        prefs.edit()
            .putString("registered", body)
            .putLong("registeredAt", System.currentTimeMillis())
            .apply();
      }
    } catch (Exception e) {
      Log.d("Webify", "push: register failed " + e);
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private static void requestFcmToken(Context context) {
    try {
      // The service class is looked up by name under the app's package, and its
      // requestToken(Context) is called statically. A missing class is logged rather than thrown.
      Class<?> service =
          Class.forName(context.getPackageName() + ".WebifyMessagingService");
      service
          .getMethod("requestToken", Context.class)
          .invoke(null, context.getApplicationContext());
    } catch (ClassNotFoundException e) {
      Log.w("Webify", "push: FCM not built in");
    } catch (Exception e) {
      Log.w("Webify", "push: FCM token request failed", e);
    }
  }

  static void schedulePoll(Context context, WebifyConfig config) {
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (scheduler == null) return;
    // Disabled notifications or an empty poll URL turn polling off by cancelling any job that is
    // already scheduled.
    if (!config.notificationsEnabled || config.pollUrl.isEmpty()) {
      scheduler.cancel(POLL_JOB_ID);
      return;
    }
    // For example, 15 minutes gives 900000 ms with a flex of max(300000, 300000); 60 minutes gives
    // 3600000 ms with a flex of 1200000.
    long interval = config.pollIntervalMinutes * 60L * 1000L;
    JobInfo existing = scheduler.getPendingJob(POLL_JOB_ID);
    // A pending job with the same interval is kept so its timing is not reset. Scheduling under
    // the same id replaces a job whose interval changed.
    if (existing != null && existing.getIntervalMillis() == interval) return;
    JobInfo.Builder builder = new JobInfo.Builder(POLL_JOB_ID,
        new ComponentName(context, WebifyPollJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPersisted(true);
    builder.setPeriodic(interval, Math.max(5 * 60 * 1000L, interval / 3L));
    try {
      scheduler.schedule(builder.build());
    } catch (Exception e) {
      // Retry without persistence if the persisted job is rejected.
      builder.setPersisted(false);
      try {
        scheduler.schedule(builder.build());
      } catch (Exception ignored) {
      }
    }
  }

  static void showLocal(Context context, WebifyConfig config, JSONObject item, long delayMs) {
    if (delayMs <= 0) {
      // With no delay, the item is shown now on the IO thread.
      IO.execute(() -> show(context, config, item));
      return;
    }
    // Delayed delivery: a one-shot job carries the payload in its extras.
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    if (scheduler == null) return;
    PersistableBundle extras = new PersistableBundle();
    extras.putString("local", item.toString());
    // The low 12 bits of the item id's hash give job ids 74000–78095. An item with the same id
    // replaces its own pending job, and an item without an id gets a nanoTime-based one.
    int id = 74000 + (item.optString("id", String.valueOf(System.nanoTime())).hashCode() & 0xFFF);
    scheduler.schedule(new JobInfo.Builder(id, new ComponentName(context, WebifyPollJob.class))
        .setMinimumLatency(delayMs)
        .setOverrideDeadline(delayMs + 60000)
        .setExtras(extras)
        .build());
  }

  static void poll(Context context, WebifyConfig config) {
    if (config.pollUrl.isEmpty()) return;
    SharedPreferences prefs = prefs(context);
    String since = prefs.getString("since", "");
    // Each value is URL-encoded, and the separator is "&" when the poll URL already has a query.
    String url = config.pollUrl
        + (config.pollUrl.contains("?") ? "&" : "?")
        + "device="
        + enc(deviceId(context))
        + "&since="
        + enc(since)
        + "&appId="
        + enc(context.getPackageName())
        + "&version="
        + enc(appVersion(context));
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(20000);
      connection.setRequestProperty("Accept", "application/json");
      String cookies = cookies(config.pollUrl);
      if (cookies != null) connection.setRequestProperty("Cookie", cookies);
      // A non-200 reply returns without moving the since cursor.
      if (connection.getResponseCode() != 200) return;
      String body = read(connection.getInputStream()).trim();
      // Two reply shapes are accepted: a bare array, or an object with a "notifications" array and
      // an optional "since".
      JSONArray items = body.startsWith("[")
          ? new JSONArray(body)
          : new JSONObject(body).optJSONArray("notifications");
      if (items == null) return;
      // The cursor ends at the last non-empty item id, and an object's "since" overrides it. For
      // example, ids a, b, c with since "x" store "x", and without since they store "c".
      String latest = since;
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.optJSONObject(i);
        if (item == null) continue;
        // Each item, including its image download, is shown synchronously inside this loop.
        show(context, config, item);
        String id = item.optString("id", "");
        if (!id.isEmpty()) latest = id;
      }
      if (!body.startsWith("[")) {
        String next = new JSONObject(body).optString("since", "");
        if (!next.isEmpty()) latest = next;
      }
      // The cursor is saved only after every item has been handled; an exception earlier leaves it
      // unchanged.
      prefs.edit().putString("since", latest).apply();
    } catch (Exception e) {
      Log.d("Webify", "push: poll failed " + e);
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  static void show(Context context, WebifyConfig config, JSONObject item) {
    String id = item.optString("id", "");
    String title = item.optString("title", "");
    // The body falls back to "message", and an item with neither title nor body is ignored.
    String body = item.optString("body", item.optString("message", ""));
    if (title.isEmpty() && body.isEmpty()) return;
    // Marking comes before the permission check, so an item that arrives while permission is off
    // counts as seen and is not shown later.
    if (!id.isEmpty() && !markSeen(context, id)) return;
    if (!hasPermission(context)) return;
    ensureChannels(context, config);
    String channel = item.optString("channel", config.defaultChannel);
    if (channel.isEmpty()) channel = config.defaultChannel;
    // The mask keeps the id non-negative. The same item id always maps to the same notification,
    // which replaces the earlier one, and an item without an id gets a time-based id.
    int notificationId =
        id.isEmpty() ? (int) (System.currentTimeMillis() & 0x7FFFFFFF) : id.hashCode() & 0x7FFFFFFF;
    String url = item.optString("url", item.optString("link", ""));
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
        .setSmallIcon(smallIcon(context))
        .setColor(config.themeColor)
        .setContentTitle(title.isEmpty() ? appName(context) : title)
        .setContentText(body)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(openIntent(context, url, id, notificationId, 0));
    // The download blocks the calling thread.
    Bitmap image = download(item.optString("image", ""));
    if (image != null) {
      builder.setLargeIcon(image);
      builder.setStyle(
          new NotificationCompat.BigPictureStyle()
              .bigPicture(image)
              .bigLargeIcon((Bitmap) null)
              .setSummaryText(body));
    } else if (body.length() > 40) {
      builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
    }
    JSONArray actions = item.optJSONArray("actions");
    // Actions may arrive as an array or as a string holding array text; a string that can't be
    // parsed leaves no actions.
    if (actions == null && item.has("actions")) {
      try {
        actions = new JSONArray(item.optString("actions"));
      } catch (Exception ignored) {
      }
    }
    if (actions != null) {
      // At most two buttons are added. Index 1+i keeps each button's PendingIntent apart from the
      // body's, which uses 0.
      for (int i = 0; i < Math.min(2, actions.length()); i++) {
        JSONObject action = actions.optJSONObject(i);
        if (action == null || action.optString("title").isEmpty()) continue;
        builder.addAction(0, action.optString("title"),
            openIntent(context, action.optString("url", url), id, notificationId, 1 + i));
      }
    }
    try {
      NotificationManagerCompat.from(context).notify(notificationId, builder.build());
    } catch (SecurityException e) {
      Log.w("Webify", "push: no notification permission");
    }
  }

  /**
   * The action string and request code are distinct for each notification and index, so
   * FLAG_UPDATE_CURRENT never overwrites the body intent with a button's. For example,
   * notificationId 10 gives request codes 40, 41 and 42.
   */
  private static PendingIntent openIntent(
      Context context, String url, String id, int notificationId, int index) {
    Intent intent = new Intent(context, MainActivity.class)
        .setAction("webify.notification." + notificationId + "." + index)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (url != null && !url.isEmpty()) intent.putExtra(EXTRA_URL, url);
    intent.putExtra(EXTRA_ID, id);
    return PendingIntent.getActivity(
        context,
        notificationId * 4 + index,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * This returns false when the id was already recorded. It is synchronized so that concurrent
   * shows in this process don't lose each other's appends.
   */
  private static synchronized boolean markSeen(Context context, String id) {
    SharedPreferences prefs = prefs(context);
    try {
      JSONArray seen = new JSONArray(prefs.getString("seen", "[]"));
      for (int i = 0; i < seen.length(); i++) if (id.equals(seen.optString(i))) return false;
      seen.put(id);
      JSONArray trimmed = new JSONArray();
      // Only the newest MAX_SEEN ids are kept; with 301 ids the copy starts at index 1.
      for (int i = Math.max(0, seen.length() - MAX_SEEN); i < seen.length(); i++) {
        trimmed.put(seen.optString(i));
      }
      prefs.edit().putString("seen", trimmed.toString()).apply();
    } catch (Exception ignored) {
    }
    return true;
  }

  private static int smallIcon(Context context) {
    int id = context.getResources()
        .getIdentifier("ic_stat_webify", "drawable", context.getPackageName());
    // This uses the drawable ic_stat_webify when it exists, and the app icon otherwise.
    return id != 0 ? id : context.getApplicationInfo().icon;
  }

  private static Bitmap download(String url) {
    // Only http and https URLs are fetched.
    if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return null;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(15000);
      // A declared length over 5 MiB is rejected, while an unknown length (-1) passes; a stream
      // that can't be decoded yields null.
      if (connection.getResponseCode() != 200 || connection.getContentLength() > 5 * 1024 * 1024) {
        return null;
      }
      try (InputStream input = connection.getInputStream()) {
        return BitmapFactory.decodeStream(input);
      }
    } catch (Exception e) {
      return null;
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private static String cookies(String url) {
    try {
      // Any failure becomes null, so the request is sent without a Cookie header.
      return CookieManager.getInstance().getCookie(url);
    } catch (Exception e) {
      return null;
    }
  }

  private static SharedPreferences prefs(Context context) {
    // The application context is used so that every caller reaches the same file.
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static String appVersion(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (Exception e) {
      return "";
    }
  }

  private static String appName(Context context) {
    return String.valueOf(
        context.getApplicationInfo().loadLabel(context.getPackageManager()));
  }

  private static String enc(String value) {
    try {
      // Null is encoded as "", so the parameter is sent empty.
      return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    } catch (Exception e) {
      return "";
    }
  }

  private static String read(InputStream input) throws IOException {
    try (InputStream source = input) {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int read;
      while ((read = source.read(chunk)) != -1) {
        buffer.write(chunk, 0, read);
        // Reading stops once more than 1 MiB is buffered, which can overshoot by up to one
        // 8192-byte chunk. Truncated JSON then fails to parse in poll and is logged.
        if (buffer.size() > 1024 * 1024) break;
      }
      return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
