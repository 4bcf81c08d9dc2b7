/*
 * Runs each attachment kind through the conversation screen against the stub server: camera photo,
 * gallery image, video, recorded audio, GPS point, walked area, and attachments received as
 * replies. A conversation is made by logging in, syncing organizations, creating one for
 * organization 1 and, for most tests, sending a first text. The test then taps the options menu,
 * answers the capture or picker intent that was started, and checks both the message the server
 * got and the row the list shows. The tall screen qualifier gives the list room, since row only
 * returns items whose child view is on screen.
 */
package com.quaralix.quaralix;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.quaralix.quaralix.adapters.MessageListAdapter;
import com.quaralix.quaralix.conversation_support.AudioCaptureActivity;
import com.quaralix.quaralix.conversation_support.CheckInActivity;
import com.quaralix.quaralix.conversation_support.NewConversationCreator;
import com.quaralix.quaralix.conversation_support.ViewPolygonActivity;
import com.quaralix.quaralix.core.activities.ConversationActivity;
import com.quaralix.quaralix.models.Message;
import com.quaralix.quaralix.models.Organization;
import com.quaralix.quaralix.network.LTCallback;
import com.quaralix.quaralix.support.DBBackend;
import com.quaralix.quaralix.support.DownloadHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The attachment jobs, from the conversation menu, against the stub server. */
@Config(qualifiers = "w360dp-h2400dp")
public class AttachmentJobsTest extends JobTest {
    /**
     * fix sets each location's time to START plus its offset, so within a test larger offsets are
     * newer fixes.
     */
    private static final long START = System.currentTimeMillis();
    /**
     * Keyed by activity, so a menu built for one screen is never reused for another.
     */
    private final Map<Activity, Menu> menus = new HashMap<>();

    @Test
    public void photoIsScaledUploadedShownAndOpensCached() throws Exception {
        ConversationActivity chat = openConversation("photo@att.test");
        Intent camera = startCamera(chat, R.id.menu_attach_image, MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo is written after the capture intent starts and before its result arrives, as a
        // camera app would.
        Files.write(DownloadHelper.getAppDirectoryFile("new_picture.jpg").toPath(), jpeg(2048, 1536));
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

        byte[] sent = server.media(upload(chat, "image/jpeg").content);
        assertSize(1024, 768, decode(sent));
        View image = row(chat, "image/jpeg", MessageListAdapter.TYPE_CLIENT_IMAGE).findViewById(R.id.ivClientFullImage);
        // The row gets its click listener only once it is bound as sent. Clicking earlier would
        // start nothing.
        waitFor("the row bound as sent", image::hasOnClickListeners);
        image.performClick();
        Intent view = appStarted();
        assertEquals("image/*", view.getType());
        assertArrayEquals(sent, Files.readAllBytes(Paths.get(view.getData().getPath())));
    }

    @Test
    public void galleryImageIsReadScaledUploadedAndShown() throws Exception {
        ConversationActivity chat = openConversation("gallery@att.test");
        tapMenu(chat, R.id.menu_attach_gallery);
        Intent pick = started(chat);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The picked Uri is a content Uri served by the shadow resolver. A portrait 1200x1600
        // image must arrive as 768x1024, so in both tests the longer side comes out at 1024 with
        // proportions kept.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(chat.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(1200, 1600)));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        assertSize(768, 1024, decode(server.media(upload(chat, "image/jpeg").content)));
        row(chat, "image/jpeg", MessageListAdapter.TYPE_CLIENT_IMAGE);
    }

    @Test
    public void videoIsUploadedAsTheFirstMessageOfANewConversation() throws Exception {
        // No text is sent first, so the video must itself create the conversation on the server,
        // with issue Video, for organization 1.
        ConversationActivity chat = newConversation("video@att.test");
        byte[] video = "ftyp3gp4 a short clip".getBytes(StandardCharsets.US_ASCII);
        Files.write(DownloadHelper.getAppDirectoryFile("new_video.3gp").toPath(), video);
        // A first attachment that the server refuses closes the wait.
        String token = MainApp.getCredential().getToken();
        // A wrong token makes that first upload fail. The no-connection toast shows, the progress
        // dialog closes, and nothing is kept for the undefined conversation. The real token is
        // then put back.
        MainApp.getCredential().setToken("expired");
        shadowOf(chat).receiveResult(startCamera(chat, R.id.menu_attach_video, MediaStore.ACTION_VIDEO_CAPTURE), Activity.RESULT_OK, null);
        waitFor("the refusal", () -> ShadowToast.showedToast(chat.getString(R.string.no_connection_message)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(DBBackend.getMessages(ConversationActivity.UNDEFINED_CONVERSATION_ID).isEmpty()); // not kept as sent
        MainApp.getCredential().setToken(token);
        Intent camera = startCamera(chat, R.id.menu_attach_video, MediaStore.ACTION_VIDEO_CAPTURE);
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

        // The second attempt creates the conversation. It holds only the video message, typed
        // video/3gpp, with exactly the written bytes.
        waitFor("the new conversation", () -> chat.getConversationId() > 0);
        StubServer.Conv conversation = server.conversation(chat.getConversationId());
        assertEquals(1L, conversation.organizationId);
        assertEquals("Video", conversation.issue);
        List<StubServer.Msg> messages = server.messages(conversation.id);
        assertEquals(1, messages.size());
        assertEquals("video/3gpp", messages.get(0).contentType);
        assertArrayEquals(video, server.media(messages.get(0).content));
        row(chat, "video/3gpp", MessageListAdapter.TYPE_CLIENT_ICON);
    }

    @Test
    public void audioIsRecordedSavedAndUploadedAndCancelReturnsNothing() throws Exception {
        ConversationActivity chat = openConversation("audio@att.test");
        tapMenu(chat, R.id.menu_attach_audio);
        Intent record = started(chat);
        assertEquals(AudioCaptureActivity.class.getName(), record.getComponent().getClassName());

        // Save stays disabled until a recording is complete. Two toggles start and stop one.
        AudioCaptureActivity recorder = Robolectric.buildActivity(AudioCaptureActivity.class, record).setup().get();
        View save = recorder.findViewById(R.id.bnAudioSave);
        assertFalse(save.isEnabled());
        click(recorder, R.id.bnToggleRecord);
        click(recorder, R.id.bnToggleRecord);
        waitFor("the recording to be complete", save::isEnabled);
        click(recorder, R.id.bnToggleRecord); // a new recording, saved while it runs, is stopped first
        click(recorder, R.id.bnAudioSave);
        // After save no thread named RecMicToMp3 is still alive. The result names the saved file,
        // and its bytes must be uploaded as audio/mp3.
        assertFalse(recording());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        Intent result = shadowOf(recorder).getResultIntent();
        byte[] audio = Files.readAllBytes(Paths.get(result.getStringExtra("filename")));
        assertTrue(audio.length > 0);
        shadowOf(chat).receiveResult(record, Activity.RESULT_OK, result);
        assertArrayEquals(audio, server.media(upload(chat, "audio/mp3").content));

        // A second recorder screen cancelled while recording finishes with RESULT_CANCELED and no
        // data. Destroying it must leave no recorder thread.
        ActivityController<AudioCaptureActivity> screen = Robolectric.buildActivity(AudioCaptureActivity.class, record).setup();
        AudioCaptureActivity cancelled = screen.get();
        click(cancelled, R.id.bnToggleRecord);
        click(cancelled, R.id.bnAudioCancel);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertNull(shadowOf(cancelled).getResultIntent());
        screen.pause().stop().destroy();
        assertFalse(recording());
    }

    @Test
    public void pointIsTakenFromAGpsFixAndSentAsGeoJSON() {
        // The point picker is started with polygon false. Saving before any fix only toasts
        // no_position_acquired and keeps the screen open.
        ConversationActivity chat = openConversation("point@att.test");
        tapMenu(chat, R.id.menu_attach_point);
        Intent pick = started(chat);
        assertFalse(pick.getBooleanExtra("polygon", true));
        CheckInActivity checkIn = Robolectric.buildActivity(CheckInActivity.class, pick).setup().get();

        click(checkIn, R.id.bnSavePoint);
        assertEquals(checkIn.getString(R.string.no_position_acquired), ShadowToast.getTextOfLatestToast());
        assertFalse(checkIn.isFinishing());

        tapMenu(checkIn, R.id.menu_checkin_gps_lock);
        fix(-34.9, -56.2, 0, 10);
        // With GPS lock on, one fix at -34.9,-56.2 gives one marker there. Saving returns GeoJSON
        // with longitude first, as GeoJSON orders coordinates.
        assertEquals(Arrays.asList(new LatLng(-34.9, -56.2)), positions(map(checkIn, R.id.map).getMarkers()));
        click(checkIn, R.id.bnSavePoint);
        assertEquals(Activity.RESULT_OK, shadowOf(checkIn).getResultCode());
        Intent result = shadowOf(checkIn).getResultIntent();
        assertEquals("{\"type\":\"Point\",\"coordinates\":[-56.2,-34.9]}", result.getStringExtra("geojson"));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals(result.getStringExtra("geojson"), upload(chat, "application/geojson").content);

        // Leaving by back while a fix is looked for stops looking.
        ActivityController<CheckInActivity> left = Robolectric.buildActivity(CheckInActivity.class, pick).setup();
        // Going back while a fix is looked for must leave the activity no longer registered as a
        // location listener once it is destroyed.
        tapMenu(left.get(), R.id.menu_checkin_gps_lock);
        left.get().onBackPressed();
        left.pause().stop().destroy();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(manager).getLocationUpdateListeners().contains(left.get()));
    }

    @Test
    public void areaRecordsBetterFixesWhileWalkingSavesAPolygonAndIsDrawnFromItsMessage() {
        ConversationActivity chat = openConversation("area@att.test");
        tapMenu(chat, R.id.menu_attach_area);
        Intent pick = started(chat);
        // The area picker is started with polygon true. Its save button is off until a polygon has
        // been stopped.
        assertTrue(pick.getBooleanExtra("polygon", false));
        CheckInActivity checkIn = Robolectric.buildActivity(CheckInActivity.class, pick).setup().get();
        View save = checkIn.findViewById(R.id.bnSavePoint);
        assertFalse(save.isEnabled());

        tapMenu(checkIn, R.id.menu_start_polygon);
        assertEquals(View.VISIBLE, checkIn.findViewById(R.id.recordingNotice).getVisibility());
        fix(-34.900, -56.200, 0, 10);     // the first fix is only the baseline
        fix(-34.901, -56.200, 2000, 10);  // newer, as accurate: kept
        fix(-34.905, -56.209, 4000, 400); // far less accurate: dropped
        fix(-34.902, -56.202, 6000, 10);
        fix(-34.901, -56.203, 8000, 5);
        // Of the five fixes, the baseline and the one with accuracy 400 are not recorded, leaving
        // a, b and c in order. Only the latest point, c, has a marker.
        LatLng a = new LatLng(-34.901, -56.200), b = new LatLng(-34.902, -56.202), c = new LatLng(-34.901, -56.203);
        GoogleMap map = map(checkIn, R.id.map);
        assertEquals(Arrays.asList(a, b, c), map.getPolylines().get(0).getPoints());
        assertEquals(Arrays.asList(c), positions(map.getMarkers()));
        // Stopping turns the recorded line into a polygon over the same three points and enables
        // save.
        tapMenu(checkIn, R.id.menu_stop_polygon);
        assertEquals(Arrays.asList(a, b, c), map.getPolygons().get(0).getPoints());
        assertTrue(save.isEnabled());

        click(checkIn, R.id.bnSavePoint);
        Intent result = shadowOf(checkIn).getResultIntent();
        // The saved ring repeats its first point, a, at the end to close it, and each pair is
        // longitude first.
        String area = "{\"type\":\"Polygon\",\"coordinates\":[[[-56.2,-34.901],[-56.202,-34.902],[-56.203,-34.901],[-56.2,-34.901]]]}";
        assertEquals(area, result.getStringExtra("geojson"));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals(area, upload(chat, "application/geojson").content);

        // The sent area's row has an open button. It starts ViewPolygonActivity, which must draw
        // the same three points from the message.
        row(chat, area, MessageListAdapter.TYPE_CLIENT_ICON).findViewById(R.id.bnClientOpenAttachment).performClick();
        ViewPolygonActivity view = Robolectric.buildActivity(ViewPolygonActivity.class, started(chat)).setup().get();
        GoogleMap shown = map(view, R.id.mapView);
        waitFor("the polygon", () -> !shown.getPolygons().isEmpty());
        assertEquals(Arrays.asList(a, b, c), shown.getPolygons().get(0).getPoints());
    }

    @Test
    public void receivedAttachmentsLoadDownloadAndOpen() throws Exception {
        ConversationActivity chat = openConversation("receive@att.test");
        long id = chat.getConversationId();
        String point = "{\"type\":\"Point\",\"coordinates\":[-56.2,-34.9]}";
        String area = "{\"type\":\"Polygon\",\"coordinates\":[[[-56.2,-34.9],[-56.3,-34.9],[-56.3,-35.0],[-56.2,-34.9]]]}";
        byte[] audio = {1, 2, 3, 4};
        // Six replies of different kinds are queued on the server. The wait runs until the list's
        // last item is the area reply, so all six are loaded by then.
        server.replyMedia(id, "image/jpeg", "photo.jpg", jpeg(200, 150));
        server.replyMedia(id, "audio/mp3", "voice.mp3", audio);
        server.replyMedia(id, "video/3gpp", "clip.3gp", new byte[]{5});
        server.replyMedia(id, "application/pdf", "terms.pdf", new byte[]{6});
        server.reply(id, "application/geojson", point);
        server.reply(id, "application/geojson", area);
        ListView list = (ListView) chat.findViewById(R.id.lvMessageList);
        waitForPoll("the replies", () -> area.equals(((Message) list.getItemAtPosition(list.getCount() - 1)).content));

        ImageView image = (ImageView) row(chat, "image/jpeg", MessageListAdapter.TYPE_USER_IMAGE).findViewById(R.id.ivUserFullImage);
        // The image row shows a placeholder first. The wait lasts until a bitmap 200 pixels wide
        // replaces it.
        waitFor("the image in place of the placeholder", () -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 200);
        assertSize(200, 150, ((BitmapDrawable) image.getDrawable()).getBitmap());

        View audioRow = row(chat, "audio/mp3", MessageListAdapter.TYPE_USER_ICON);
        Message voice = message(chat, audioRow);
        Button button = (Button) audioRow.findViewById(R.id.bnOpenAttachment);
        assertEquals("Download audio", button.getText().toString());
        DownloadManager manager = (DownloadManager) chat.getSystemService(Context.DOWNLOAD_SERVICE);
        // Robolectric numbers downloads from 0, Android from 1: an earlier download keeps them as on a phone.
        manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/earlier")));
        ShadowDownloadManager downloads = shadowOf(manager);
        try {
            // The first click enqueues a request for the message's content URL and keeps its id in
            // the message's downloadId. The button then offers cancelling.
            button.performClick();
            assertEquals("Cancel download", button.getText().toString());
            long first = voice.downloadId;
            assertEquals(Uri.parse(voice.content), shadowOf(downloads.getRequest(first)).getUri());
            // Cancelling removes that request, so looking up the old id gives null, and the button
            // offers downloading again.
            button.performClick();
            assertEquals("Download audio", button.getText().toString());
            assertNull(downloads.getRequest(first));
            button.performClick(); // a download that fails ends, to be asked again
            // A failed status sets the button back to Download audio, so the person can ask again.
            shadowOf(downloads.getRequest(voice.downloadId)).setStatus(DownloadManager.STATUS_FAILED);
            waitFor("the failed download", () -> "Download audio".equals(button.getText().toString()));
            // The new request's destination is the message's media file. Writing the bytes there
            // and reporting the full size as received turns the button into Play audio.
            button.performClick();
            DownloadManager.Request request = downloads.getRequest(voice.downloadId);
            assertEquals("file://" + voice.mediaFilePath(), shadowOf(request).getDestination().toString());
            Files.write(Paths.get(voice.mediaFilePath()), audio);
            shadowOf(request).setTotalSize(audio.length);
            shadowOf(request).setBytesSoFar(audio.length);
            waitFor("the download", () -> "Play audio".equals(button.getText().toString()));
        } finally {
            voice.downloading = false; // a failed step must not leave the progress thread running
        }
        button.performClick();
        Intent open = appStarted();
        assertEquals("audio/*", open.getType());
        assertEquals("file://" + voice.mediaFilePath(), open.getData().toString());

        // Video and PDF rows open directly once their media file exists, each with its own type.
        for (String[] kind : new String[][]{{"video/3gpp", "video/*"}, {"application/pdf", "application/pdf"}}) {
            View row = row(chat, kind[0], MessageListAdapter.TYPE_USER_ICON);
            Files.write(Paths.get(message(chat, row).mediaFilePath()), new byte[]{7});
            row.findViewById(R.id.bnOpenAttachment).performClick();
            assertEquals(kind[1], appStarted().getType());
        }

        row(chat, point, MessageListAdapter.TYPE_USER_ICON).findViewById(R.id.bnOpenAttachment).performClick();
        // A point opens as a geo Uri with latitude first, the reverse of the GeoJSON pair.
        assertEquals("geo:-34.9,-56.2?q=-34.9,-56.2", appStarted().getDataString());
        row(chat, area, MessageListAdapter.TYPE_USER_ICON).findViewById(R.id.bnOpenAttachment).performClick();
        // An area opens inside the app instead, with the raw GeoJSON passed under points.
        Intent polygon = started(chat);
        assertEquals(ViewPolygonActivity.class.getName(), polygon.getComponent().getClassName());
        assertEquals(area, polygon.getStringExtra("points"));
    }

    // ---- helpers ----

    /** Taps an item of the activity's options menu, which it makes once, as Android does. */
    private void tapMenu(Activity activity, int id) {
        // The first tap fills the activity's menu through onCreateOptionsMenu. Later taps reuse
        // the same items, so any state set on them by earlier selections stays.
        Menu menu = menus.computeIfAbsent(activity, a -> new MenuBuilder(a));
        if (menu.size() == 0) {
            activity.onCreateOptionsMenu(menu);
        }
        MenuItem item = menu.findItem(id);
        // A hidden or disabled item fails the test instead of being selected.
        assertTrue(item.isVisible() && item.isEnabled());
        activity.onOptionsItemSelected(item);
    }

    /** Taps the menu item and gives the capture intent it started. */
    private Intent startCamera(ConversationActivity chat, int item, String action) {
        // The media-scanner provider is registered before the tap, since the capture request names
        // the file that the test then writes.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        tapMenu(chat, item);
        Intent camera = started(chat);
        assertEquals(action, camera.getAction());
        return camera;
    }

    /** Logs in, then starts a conversation with O'Brien Bank as a tap on it does. */
    private static ConversationActivity newConversation(String email) {
        logInWithCountry("Ann", email, "ar");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] synced = {false};
        // The sync runs on a bare host activity. The wait makes sure organization 1 is in the
        // local store before the creator reads it.
        Organization.sync(host, new LTCallback<Organization[]>(host) {
            @Override public void processData(Organization[] data) { synced[0] = true; }
            @Override public void finishLoading() { }
        });
        waitFor("the organizations", () -> synced[0]);
        NewConversationCreator.getInstance().create(host, Organization.query(1L));
        // The creator starts ConversationActivity from the host, and that intent builds the chat.
        return Robolectric.buildActivity(ConversationActivity.class, started(host)).setup().get();
    }

    /** A conversation that exists on the server: the first text message creates it. */
    private static ConversationActivity openConversation(String email) {
        ConversationActivity chat = newConversation(email);
        // The first text creates the conversation on the server. After that the chat's id is
        // positive.
        type(chat, R.id.editNewMessage, "Hello");
        click(chat, R.id.bnSendNewMessage);
        waitFor("the conversation", () -> chat.getConversationId() > 0);
        return chat;
    }

    /** Waits for the server's last message of the conversation to have the content type. */
    private static StubServer.Msg upload(ConversationActivity chat, String type) {
        // Only the server's last message is checked, so an earlier message of the same type does
        // not end the wait.
        waitFor(type + " upload", () -> {
            List<StubServer.Msg> all = server.messages(chat.getConversationId());
            return type.equals(all.get(all.size() - 1).contentType);
        });
        List<StubServer.Msg> all = server.messages(chat.getConversationId());
        return all.get(all.size() - 1);
    }

    /** The list row of the last message of that content type or content, once shown with that view type. */
    private static View row(ConversationActivity chat, String type, int viewType) {
        ListView list = (ListView) chat.findViewById(R.id.lvMessageList);
        int[] at = {-1};
        waitFor("a " + type + " row", () -> {
            // Scans from the newest item down and keeps the first match: the same content type or
            // content, status 0, the wanted view type, and a child view on screen. Nothing is
            // checked while a layout is pending.
            for (int i = list.getCount() - 1; at[0] < 0 && i >= 0 && !list.isLayoutRequested(); i--) {
                Message m = (Message) list.getItemAtPosition(i);
                if ((type.equals(m.content_type) || type.equals(m.content)) && m.status == 0 && list.getAdapter().getItemViewType(i) == viewType
                        && list.getChildAt(i - list.getFirstVisiblePosition()) != null) {
                    at[0] = i;
                }
            }
            return at[0] >= 0;
        });
        // The child index is the item's position minus the first visible position.
        return list.getChildAt(at[0] - list.getFirstVisiblePosition());
    }

    private static Message message(ConversationActivity chat, View row) {
        ListView list = (ListView) chat.findViewById(R.id.lvMessageList);
        // Maps a row view back to its Message through the list position of that view.
        return (Message) list.getItemAtPosition(list.getPositionForView(row));
    }

    /** Whether the microphone's recorder still runs. */
    private static boolean recording() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && "RecMicToMp3".equals(t.getName()));
    }

    private static Intent appStarted() {
        // The view and open intents tested here are read from the application's shadow, not from
        // the chat activity's.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Turns GPS on and gives a fix, timeMs after now, to the listeners. */
    private static void fix(double lat, double lng, long timeMs, float accuracy) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the app asks for a fix a second at most
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        // The fix time is START plus the offset. Only the offsets tell the app which of two fixes
        // is newer.
        location.setTime(START + timeMs);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
        // Idling the main looper delivers the simulated fix to the listeners before fix returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GoogleMap map(FragmentActivity activity, int id) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMap();
    }

    private static List<LatLng> positions(List<Marker> markers) {
        List<LatLng> list = new ArrayList<>();
        for (Marker marker : markers) {
            list.add(marker.getPosition());
        }
        return list;
    }

    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 in memory. The tests compare decoded sizes or whole byte arrays, never the
        // compressed bytes against fixed values.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // Comparing as "WxH" strings shows both sizes in a single failure message.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private static Bitmap decode(byte[] bytes) {
        // BitmapFactory gives null for bytes that are not a decodable image, so assertSize then
        // fails on the null bitmap.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
