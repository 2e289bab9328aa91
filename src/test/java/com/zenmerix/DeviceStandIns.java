/*
 * Stand-ins for the parts of a device that Robolectric lacks: Play services' SMS user-consent
 * client, which here accepts the listen request as Play services would, Play services' presence
 * and location settings check, which stays pending until the test answers it, and the system's
 * media provider, which keeps MediaStore rows in memory and their files in a temporary folder.
 */
package com.zenmerix;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class DeviceStandIns {

    private DeviceStandIns() {}

    /** Play services' SMS retriever: the listen request is accepted. */
    @Implements(SmsRetriever.class)
    public static class Sms {
        @Implementation
        protected static SmsRetrieverClient getClient(Activity activity) {
            return new SmsRetrieverClient(activity) {
                @Override public Task<Void> startSmsRetriever() { return Tasks.forResult(null); }
                @Override public Task<Void> startSmsUserConsent(String sender) { return Tasks.forResult(null); }
            };
        }
    }

    /** Play services, installed and up to date. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
    }

    /** Play services' location settings check; the test ends the last one through check. */
    @Implements(LocationServices.class)
    public static class LocationCheck {
        static TaskCompletionSource<LocationSettingsResponse> check;

        @Implementation
        protected static SettingsClient getSettingsClient(Activity activity) {
            return new SettingsClient() {
                @Override public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest r) {
                    check = new TaskCompletionSource<>();
                    return check.getTask();
                }
                @Override public Task<Boolean> isGoogleLocationAccuracyEnabled() { return Tasks.forResult(true); }
                @Override public ApiKey<Api.ApiOptions.NoOptions> getApiKey() { return null; }
            };
        }
    }

    /** The system's media provider, for the "media" authority. */
    public static class Media extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        final List<File> files = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            try {
                files.add(File.createTempFile("media", ".bin"));
            } catch (IOException e) {
                return null;
            }
            return uri.buildUpon().appendPath(String.valueOf(rows.size() - 1)).build();
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File file = files.get(Integer.parseInt(uri.getLastPathSegment()));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            rows.get(Integer.parseInt(uri.getLastPathSegment())).putAll(values);
            return 1;
        }

        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    }
}
