/*
 * Checks the rules that attachment handling rests on. It covers how
 * CheckInActivity.isBetterLocation ranks two fixes, and the title, icon and open text that Message
 * gives each content type. It also covers the row type MessageListAdapter picks per sender and
 * kind, how the adapter drops duplicates, and that a recycled row acts on its new message. Finally
 * it checks that DownloadHelper reports progress from the shadowed DownloadManager, and that
 * ViewPolygonActivity draws a GeoJSON area. The message helper stores each message with ids taken
 * from one counter, so ids in a test never collide.
 */
package com.quaralix.quaralix.conversation_support;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.quaralix.quaralix.JobTest;
import com.quaralix.quaralix.R;
import com.quaralix.quaralix.adapters.MessageListAdapter;
import com.quaralix.quaralix.models.Message;
import com.quaralix.quaralix.support.DownloadHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the attachment jobs rest on. */
public class AttachmentRulesTest extends JobTest {
    /**
     * GeoJSON puts longitude first, so the geo: intent expected for this point reads -34.9,-56.2,
     * latitude first.
     */
    private static final String POINT = "{\"type\":\"Point\",\"coordinates\":[-56.2,-34.9]}";
    /**
     * One ring of three points; each [x,y] pair is expected to come back as LatLng(y,x), for
     * example [1,2] becomes (2,1).
     */
    private static final String AREA = "{\"type\":\"Polygon\",\"coordinates\":[[[1,2],[3,4],[5,6]]]}";
    /**
     * JUnit makes a new instance for each test, so this restarts at 0 and the first message gets
     * server_id 1 and remote_id "r1".
     */
    private int made;

    @Test
    public void aFixIsBetterWhenNewerOrMoreAccurateWithinLimits() {
        CheckInActivity checkIn = Robolectric.buildActivity(CheckInActivity.class).setup().get();
        // The reference fix is at the base time, 50 m accurate, from gps; each line below moves
        // one of these.
        Location current = fix(0, 50, "gps");
        assertTrue(checkIn.isBetterLocation(current, null)); // anything beats nothing
        assertTrue(checkIn.isBetterLocation(fix(60001, 900, "network"), current)); // over a minute newer wins
        assertFalse(checkIn.isBetterLocation(fix(-60001, 1, "gps"), current)); // over a minute older loses
        assertTrue(checkIn.isBetterLocation(fix(-30000, 40, "network"), current)); // more accurate wins
        assertTrue(checkIn.isBetterLocation(fix(1000, 50, "network"), current)); // newer, as accurate
        // 250 - 50 = 200 m worse still wins with the same provider, while 251 gives 201 and loses,
        // so the 200 m limit is inclusive.
        assertTrue(checkIn.isBetterLocation(fix(1000, 250, "gps"), current)); // newer, 200 m worse, same provider
        assertFalse(checkIn.isBetterLocation(fix(1000, 250, "network"), current)); // ... from another provider
        assertFalse(checkIn.isBetterLocation(fix(1000, 251, "gps"), current)); // over 200 m worse
        assertFalse(checkIn.isBetterLocation(fix(-1000, 60, "gps"), current)); // older and worse
        assertTrue(checkIn.isBetterLocation(fix(1000, 60, null), fix(0, 50, null))); // no providers count as one
    }

    @Test
    public void eachKindOfMessageHasItsTitleIconAndOpenText() throws IOException {
        kind("image/jpeg", "http://h/media/1/a.jpg", "a.jpg", R.drawable.type_image, R.string.view_large);
        // The text title is the first 30 characters: "A question that is longer than" is exactly
        // 30 long.
        kind("text/plain", "A question that is longer than thirty letters", "A question that is longer than",
                R.drawable.type_text, R.string.view_large);
        kind("application/geojson", POINT, "Location", R.drawable.type_point, R.string.open_point_text);
        kind("application/geojson", AREA, "Area", R.drawable.type_polygon, R.string.open_polygon_text);
        Message audio = kind("audio/mp3", "http://h/media/2/v.mp3", "v.mp3", R.drawable.type_audio, R.string.download_audio_text);
        Message video = kind("video/3gpp", "http://h/media/3/c.3gp", "c.3gp", R.drawable.type_video, R.string.download_video_text);
        // A pdf's title is expected to be empty, unlike the other media types, which use the file
        // name from the URL.
        Message pdf = kind("application/pdf", "http://h/media/4/t.pdf", "", R.drawable.type_pdf, R.string.download_pdf);

        // Downloaded: the file is at the message's path and no download is running.
        for (Message m : Arrays.asList(audio, video, pdf)) {
            // Writing one byte makes a file exist at the path the message derives, which is what
            // switches the text from download to open.
            Files.write(new File(m.mediaFilePath()).toPath(), new byte[]{1});
        }
        assertEquals(R.string.open_audio_text, audio.getAttachmentOpenTextResourceId());
        assertEquals(R.string.open_video_text, video.getAttachmentOpenTextResourceId());
        assertEquals(R.string.open_pdf, pdf.getAttachmentOpenTextResourceId());
        // Any download id brings back the download text even though the file exists, so "open"
        // needs both the file and no running download.
        audio.downloadId = 3;
        assertEquals(R.string.download_audio_text, audio.getAttachmentOpenTextResourceId());
    }

    @Test
    public void listRowsFollowSenderAndKindAndDuplicatesAreDropped() {
        // The third argument becomes row 0 (checked below), so every message sits one row after
        // its place in the list.
        MessageListAdapter adapter = new MessageListAdapter(RuntimeEnvironment.getApplication(), null, "Hello there");
        Message closed = message("user", "text/plain", "closed");
        closed.mtype = "SYSTEM";
        Message unknownAction = message("user", "text/plain", "renamed");
        unknownAction.mtype = "SYSTEM";
        adapter.upDateEntries(new ArrayList<>(Arrays.asList(closed, unknownAction,
                message("client", "text/plain", "hi"), message("client", "image/jpeg", "u"), message("client", "application/geojson", POINT),
                message("user", "image/png", "u"), message("user", "audio/mp3", "u"))));
        // Row 2, a SYSTEM message whose content is not a known action, falls back to a plain user
        // row. Client geojson and user audio get icon rows, and images get image rows.
        int[] types = {MessageListAdapter.TYPE_USER_PLAIN, MessageListAdapter.TYPE_SYSTEM_MSG, MessageListAdapter.TYPE_USER_PLAIN,
                MessageListAdapter.TYPE_CLIENT_PLAIN, MessageListAdapter.TYPE_CLIENT_IMAGE, MessageListAdapter.TYPE_CLIENT_ICON,
                MessageListAdapter.TYPE_USER_IMAGE, MessageListAdapter.TYPE_USER_ICON};
        for (int i = 0; i < types.length; i++) {
            assertEquals("row " + i, types[i], adapter.getItemViewType(i));
        }
        assertEquals("Hello there", adapter.getItem(0).content);

        Message again = message("user", "text/plain", "hi again");
        // The same remote_id as the stored "closed" message makes addMessage drop it, so the count
        // stays at the greeting plus seven.
        again.remote_id = closed.remote_id;
        adapter.addMessage(again);
        assertEquals(8, adapter.getCount());
        // Null and empty remote_ids are never treated as duplicates: all four are added, taking 8
        // to 12.
        for (String none : new String[]{null, "", null, ""}) {
            Message m = message("user", "text/plain", "x");
            m.remote_id = none;
            adapter.addMessage(m);
        }
        assertEquals(12, adapter.getCount());

        // A row the list recycles for another message acts on that message.
        adapter.addMessage(message("user", "application/geojson", "{\"type\":\"Point\",\"coordinates\":[3.5,1.5]}"));
        adapter.addMessage(message("user", "application/geojson", POINT));
        // The row built for position 12 (the point at 3.5,1.5) is passed back as the recycled view
        // for 13. A click must therefore open 13's point, not 12's.
        View row = adapter.getView(13, adapter.getView(12, null, null), null);
        row.findViewById(R.id.bnOpenAttachment).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("geo:-34.9,-56.2?q=-34.9,-56.2", open.getDataString());
    }

    @Test
    public void messageRowsShowTheirSendersAvatarAndTheirOwnImage() throws Exception {
        String logo = server.url() + "/media/logos/2.png";
        MessageListAdapter adapter = new MessageListAdapter(RuntimeEnvironment.getApplication(), null);
        Message staff = message("user", "text/plain", "Hello");
        staff.person_avatar = logo;
        SlowImage late = new SlowImage(server.media(server.url() + "/media/logos/1.png"));
        adapter.upDateEntries(new ArrayList<>(Arrays.asList(staff, message("user", "image/png", late.url), message("user", "image/png", logo))));

        // The sender's own avatar, with no organization known.
        ImageView avatar = (ImageView) adapter.getView(1, null, null).findViewById(R.id.tvUserImage);
        waitFor("the avatar", () -> avatar.getDrawable() != null);

        // An image row bound again before its first image came keeps the image of what it shows.
        View row = adapter.getView(2, null, null);
        ImageView image = (ImageView) row.findViewById(R.id.ivUserFullImage);
        // The drawable present right after binding, before the slow image arrives, is kept to
        // compare against later.
        Drawable placeholder = image.getDrawable();
        // Rebinding the same view to position 3 while the position-2 image is still loading sets
        // up a late load that could land on the wrong row.
        adapter.getView(3, row, null);
        assertKeepsItsImage(late, image, placeholder, () -> (ImageView) adapter.getView(2, null, null).findViewById(R.id.ivUserFullImage));
    }

    @Test
    public void downloadProgressIsTheShareOfBytesAndZeroWhenUnknown() {
        Context context = RuntimeEnvironment.getApplication();
        DownloadHelper helper = new DownloadHelper(context);
        helper.setSourceURL("http://127.0.0.1/media/5/v.mp3");
        long id = helper.download("/sdcard/quaralix/v.mp3");
        DownloadManager.Request request = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        assertEquals("file:///sdcard/quaralix/v.mp3", shadowOf(request).getDestination().toString());
        shadowOf(request).setTotalSize(2048);
        shadowOf(request).setBytesSoFar(512);
        // 512 of 2048 bytes is 25 percent; the full 2048 gives 100.
        assertEquals(25, DownloadHelper.getProgress(id));
        shadowOf(request).setBytesSoFar(2048);
        assertEquals(100, DownloadHelper.getProgress(id));
        helper.cancel(id);
        // After cancel the id is expected to report 0, the case the test name calls unknown.
        assertEquals(0, DownloadHelper.getProgress(id));
    }

    @Test
    public void anAreaIsDrawnWithAllItsPointsAndUnreadableTextDrawsNothing() {
        assertEquals(Arrays.asList(new LatLng(2, 1), new LatLng(4, 3), new LatLng(6, 5)), drawn(AREA).getPolygons().get(0).getPoints());
        // Text that is not GeoJSON must leave the map with no polygon rather than fail the
        // activity.
        assertTrue(drawn("no area").getPolygons().isEmpty());
    }

    /**
     * Builds ViewPolygonActivity with the text in the "points" extra and returns the map from its
     * mapView fragment for the caller to inspect.
     */
    private static GoogleMap drawn(String points) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPolygonActivity.class).putExtra("points", points);
        ViewPolygonActivity view = Robolectric.buildActivity(ViewPolygonActivity.class, intent).setup().get();
        GoogleMap map = ((SupportMapFragment) view.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
        // Runs whatever the activity posted to the main thread, so polygons drawn after the map is
        // ready are present when read.
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    /**
     * Checks one kind's title, icon and open text together, then returns the message for further
     * state changes.
     */
    private Message kind(String type, String content, String title, int icon, int text) {
        Message m = message("user", type, content);
        assertEquals(title, m.getMessageTitle());
        assertEquals(icon, m.getMessageDrawableId());
        assertEquals(text, m.getAttachmentOpenTextResourceId());
        return m;
    }

    /** A stored message (so it has a row id), as polling saves one. */
    private Message message(String who, String type, String content) {
        Message m = new Message();
        m.who = who;
        m.content_type = type;
        m.content = content;
        m.person_name = "Ann";
        // Pre-increment keeps ids starting at 1 and matching the "r" number of the remote_id.
        m.server_id = ++made;
        m.remote_id = "r" + made;
        m.save();
        return m;
    }

    private static Location fix(long timeMs, float accuracy, String provider) {
        Location location = new Location(provider);
        // The base of 1000000 ms keeps negative offsets positive; -60001 gives 939999.
        location.setTime(1000000 + timeMs);
        location.setAccuracy(accuracy);
        return location;
    }
}
