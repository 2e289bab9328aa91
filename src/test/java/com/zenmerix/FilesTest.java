package com.zenmerix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * Counts the messages received before posting. The await lambda returns null until a newer
     * message arrives, which keeps it waiting, so an earlier reply is never mistaken for this one.
     */
    private static JSONObject save(AppHost.Page page, String args) throws Exception {
        int before = page.received.size();
        page.post("{\"t\":\"call\",\"id\":3,\"m\":\"files.save\",\"a\":" + args + "}");
        return AppHost.await(() -> page.received.size() > before ? page.last() : null);
    }

    @Test
    public void aBase64FileIsSavedUnderDownloads() throws Exception {
        DeviceStandIns.Media media = Robolectric.setupContentProvider(DeviceStandIns.Media.class, "media");
        MainActivity activity = AppHost.launch(null).get();
        AppHost.Page page = AppHost.appPage(activity);

        // The path separators and colon in "a/b:c.txt" are expected to come back as underscores,
        // giving the display name "a_b_c.txt".
        JSONObject reply = save(page, "{\"name\":\"a/b:c.txt\",\"mime\":\"text/plain\","
                + "\"base64\":\"aGVsbG8=\",\"open\":false}");
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertTrue(reply.getString("v").startsWith("content://media/"));
        assertEquals("a_b_c.txt", media.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download", media.rows.get(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // An IS_PENDING of 0 shows the row was finalised after its bytes were written.
        assertEquals(0, (int) media.rows.get(0).getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals("hello".getBytes(), Files.readAllBytes(media.files.get(0).toPath()));

        // Content that fails to decode is answered with ok false and adds no second row.
        assertFalse(save(page, "{\"name\":\"x.bin\",\"base64\":\"@@not base64@@\"}").getBoolean("ok"));
        assertEquals(1, media.rows.size());
    }
}
