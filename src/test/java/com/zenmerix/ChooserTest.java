/*
 * Checks that the root WebView's chrome client picks the chooser from the page's accept type: an
 * image type opens the system photo picker, and a file extension opens the GET_CONTENT intent the
 * params themselves supply.
 */
package com.zenmerix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChooserTest {

    /**
     * Params for a single-file pick with one accept type and no capture; createIntent returns a
     * PDF GET_CONTENT intent, standing for the engine's own chooser.
     */
    private static WebChromeClient.FileChooserParams accept(String type) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {type}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/pdf");
            }
        };
    }

    @Test
    public void imagesGoToThePhotoPickerOtherFilesToTheSystemChooser() {
        MainActivity activity = AppHost.launch(null).get();
        WebView root = AppHost.root(activity);
        // The result callback does nothing, because the test checks only which activity gets
        // started.
        shadowOf(root).getWebChromeClient().onShowFileChooser(root, uris -> {}, accept("image/*"));
        assertEquals(MediaStore.ACTION_PICK_IMAGES,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // ".pdf" is an extension, not an image MIME type, so it goes to the params' own intent
        // rather than the photo picker.
        shadowOf(root).getWebChromeClient().onShowFileChooser(root, uris -> {}, accept(".pdf"));
        assertEquals(Intent.ACTION_GET_CONTENT,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
