/*
 * Robolectric tests that drive the chat screen, the conversations list, push broadcasts and the
 * conversation sync against the fake `server` and the waiting, typing and clicking helpers
 * inherited from JobTest. The first four tests log in with country "ar" and open a conversation
 * through `start`, which launches the screen the way NewConversationCreator does and sends the
 * first message. Each step then checks up to three views of the same data: the fake server, the
 * local store read through DBBackend, and the rows of the screen's MessageListAdapter. Refused
 * requests are provoked by swapping the credential token for "expired" and restoring it before the
 * retry is expected. Time-driven behaviour such as resends and panel hiding is reached by
 * advancing the main looper with `idle`.
 */
package com.quaralix.quaralix;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quaralix.quaralix.adapters.MessageListAdapter;
import com.quaralix.quaralix.conversation_support.NewConversationCreator;
import com.quaralix.quaralix.core.activities.ConversationActivity;
import com.quaralix.quaralix.core.activities.MainActivity;
import com.quaralix.quaralix.models.Conversation;
import com.quaralix.quaralix.models.Message;
import com.quaralix.quaralix.models.MessageType;
import com.quaralix.quaralix.models.Organization;
import com.quaralix.quaralix.models.SystemMessageAction;
import com.quaralix.quaralix.network.APIBackend;
import com.quaralix.quaralix.network.EmptyCallback;
import com.quaralix.quaralix.support.DBBackend;
import com.quaralix.quaralix.util.DateSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat, close and rate, push and the rules they rest on. */
public class ChatTest extends JobTest {

    /**
     * One conversation is followed from its first message to a system message. The chat screen is
     * destroyed midway so the later reply is counted as unread in the list rather than shown in
     * the chat.
     */
    @Test
    public void chatSendsTypesCopiesResendsAndReceivesByPolling() {
        logInWithCountry("Chat", "chat@example.com", "ar");
        // `start` returns only once the screen holds a positive conversation id that is also
        // stored locally, so `id` is valid here.
        ActivityController<ConversationActivity> screen = start(3L, "Is the water safe?");
        ConversationActivity chat = screen.get();
        long id = chat.getConversationId();
        // The first server message is the opening text, which shows that the first send both
        // created the conversation and delivered its content.
        assertEquals("Is the water safe?", server.messages(id).get(0).content);
        assertEquals(id, stored(id, "Is the water safe?").conversation_id);

        // Typing: the first keystroke notifies, the next ones within 10 s do not.
        type(chat, R.id.editNewMessage, "S");
        // Two more edits follow the first keystroke, and the wait below expects exactly one typing
        // notice for all three.
        type(chat, R.id.editNewMessage, "Se");
        type(chat, R.id.editNewMessage, "Seconds");
        ((TextView) chat.findViewById(R.id.editNewMessage)).getEditableText().delete(6, 7);
        assertTrue(chat.findViewById(R.id.bnSendNewMessage).isEnabled());
        waitFor("a typing notice", () -> server.typingCount(id) == 1);

        // Sending: stored as sending at once, then sent; the server has it.
        click(chat, R.id.bnSendNewMessage);
        // This is checked right after the click with no wait, so the message must already be
        // stored with STATUS_SENDING before the network answers.
        assertEquals(Message.STATUS_SENDING, stored(id, "Second").status);
        waitFor("the sent message", () -> stored(id, "Second").status == Message.STATUS_OK);
        assertEquals("Second", last(server.messages(id)).content);
        // The send itself adds no typing notice, so the count is still one.
        assertEquals(1, server.typingCount(id));
        type(chat, R.id.editNewMessage, "T");
        // A keystroke right after the send raises the count to two, so a send lets the next
        // keystroke notify again.
        waitFor("a typing notice after the send", () -> server.typingCount(id) == 2);

        // Long-press on a text copies it.
        ListView list = (ListView) chat.findViewById(R.id.lvMessageList);
        // The row index is passed as both position and id, and the listener is called with a null
        // view.
        int row = position(chat, "Second");
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Second", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A send the server refuses fails; the 15 s check sends it again once the server answers.
        String token = MainApp.getCredential().getToken();
        MainApp.getCredential().setToken("expired");
        type(chat, R.id.editNewMessage, "Lost");
        click(chat, R.id.bnSendNewMessage);
        waitFor("the failed send", () -> stored(id, "Lost").has_failed());
        MainApp.getCredential().setToken(token);
        // The token is restored before the clock moves. Fifteen seconds of looper time reach the
        // periodic check, which must then find the message failed and resend it with a valid
        // token.
        idle(Duration.ofSeconds(15));
        waitFor("the resend", () -> stored(id, "Lost").status == Message.STATUS_OK);
        assertEquals("Lost", last(server.messages(id)).content);

        // A reply arrives by polling into the open screen.
        server.reply(id, "Yes, it is safe");
        // The reply reaches the adapter only through polling, so this uses waitForPoll rather than
        // waitFor.
        waitForPoll("the reply on screen", () -> position(chat, "Yes, it is safe") >= 0);

        // With the screen closed, a reply shows in the list's unread count.
        screen.pause().stop().destroy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Exactly one row is expected, the conversation created above. The view may not exist
        // until the list has loaded, hence the null check.
        waitFor("the conversations list", () -> main.findViewById(R.id.listview) != null
                && ((ListView) main.findViewById(R.id.listview)).getChildCount() == 1);
        ListView conversations = (ListView) main.findViewById(R.id.listview);
        server.reply(id, "Anything else?");
        // `badge` reads the first row's count text, and "1" stands for the one reply that arrived
        // after the chat screen was destroyed.
        waitForPoll("the unread badge", () -> "1".equals(badge(conversations)));

        // Tapping opens it: read on the server and locally.
        conversations.performItemClick(conversations.getChildAt(0), 0, 0);
        // Robolectric only records the started activity, so the chat is built from that intent on
        // the next lines.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(id, open.getLongExtra("conversation_id", -1));
        ConversationActivity reopened = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        // A non-null `lastChecked` on the fake server is the read mark sent on opening. The local
        // unread count must drop to zero as well.
        waitFor("the read mark on the server", () -> server.conversation(id).lastChecked != null);
        assertEquals(0, DBBackend.getConversation(id).getUnreadCount());

        // A system message shows as its sentence.
        server.closeConversation(id);
        // The close arrives as a system message whose raw content is "closed", so `position` finds
        // it by that content.
        waitForPoll("the close on screen", () -> position(reopened, "closed") >= 0);
        ListView reopenedList = (ListView) reopened.findViewById(R.id.lvMessageList);
        // Rendering the row through the adapter turns the raw action into the sentence with the
        // organization's name.
        View system = reopenedList.getAdapter().getView(position(reopened, "closed"), null, reopenedList);
        assertEquals("Buenos Aires Water closed the conversation",
                ((TextView) system.findViewById(R.id.tvSystemMessage)).getText().toString());
    }

    /**
     * Covers closing, a refused rate that is retried, rating from the menu, reopening by sending,
     * a close from the organization's side, and a rate answered after the screen is gone.
     */
    @Test
    public void closeAndRate() {
        logInWithCountry("Rate", "rate@example.com", "ar");
        ActivityController<ConversationActivity> screen = start(1L, "My card is blocked");
        ConversationActivity chat = screen.get();
        long id = chat.getConversationId();

        // Closing from the menu closes it on the server and locally and shows the rating panel.
        shadowOf(chat).clickMenuItem(R.id.action_close_conversation);
        // `rating` needs both the placeholder and the container visible. The wait also requires
        // the local closed flag.
        waitFor("the close", () -> DBBackend.getConversation(id).isClosed() && rating(chat));
        assertEquals("Closed", server.conversation(id).status);
        // The apostrophe in the organization's name reaches the panel text unchanged.
        assertEquals("Did O'Brien Bank solve your question?",
                ((TextView) chat.findViewById(R.id.rate_message)).getText().toString());

        // A rate the server refuses is sent again when the panel is closed.
        String token = MainApp.getCredential().getToken();
        MainApp.getCredential().setToken("expired");
        // The bad thumb is refused under the expired token, and the error toast is the sign of
        // that failure.
        click(chat, R.id.image_bad);
        waitFor("the error", () -> "Your feedback could not be sent".equals(ShadowToast.getTextOfLatestToast()));
        MainApp.getCredential().setToken(token);
        click(chat, R.id.close);
        // Closing the panel sends the stored rate again, and the bad thumb arrives as rate 1.
        waitFor("the retried rate", () -> Integer.valueOf(1).equals(server.conversation(id).rate));
        // The panel is checked only after a second of looper time, and by then it must be hidden.
        idle(Duration.ofSeconds(1));
        assertFalse(rating(chat));

        // A thumb sends the rate: the server has it, thanks are shown and the panel hides.
        shadowOf(chat).clickMenuItem(R.id.send_feedback);
        idle(Duration.ofSeconds(1));
        assertTrue(rating(chat));
        // The toast count is taken first, so the wait sees a new toast and not the earlier error.
        int toasts = ShadowToast.shownToastCount();
        click(chat, R.id.image_good);
        waitFor("the thanks", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
        // The good thumb is stored as rate 2, against 1 for the bad thumb above.
        assertEquals(Integer.valueOf(2), server.conversation(id).rate);
        idle(Duration.ofSeconds(1));
        assertFalse(rating(chat));

        // A message sent into the closed conversation opens it again.
        type(chat, R.id.editNewMessage, "One more thing");
        click(chat, R.id.bnSendNewMessage);
        // A message into a closed conversation reopens it locally and on the server, and an
        // "opened" system message joins the list.
        waitFor("the reopening", () -> !DBBackend.getConversation(id).isClosed());
        assertEquals("Open", server.conversation(id).status);
        assertTrue(position(chat, "opened") >= 0);

        // Closed by the organization's side: the panel shows once the close arrives.
        server.closeConversation(id);
        // The organization's close reaches the app only by polling, and the panel appears without
        // any menu action.
        waitForPoll("the panel after the organization's close", () -> rating(chat));
        assertTrue(DBBackend.getConversation(id).isClosed());

        // A rate answered after the screen is left still thanks.
        int shown = ShadowToast.shownToastCount();
        click(chat, R.id.image_bad);
        // The screen is destroyed before the rate's answer can arrive, yet the thanks toast must
        // still appear.
        screen.pause().stop().destroy();
        waitFor("the thanks", () -> ShadowToast.shownToastCount() > shown);
        assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Covers device registration after login, message pushes with the chat closed and with the
     * list in the background, a renewed registration id, and device deletion on logout.
     */
    @Test
    public void pushRegistersTheDeviceFetchesAndUnregistersOnLogout() {
        logInWithCountry("Push", "push@example.com", "ar");
        Application app = RuntimeEnvironment.getApplication();
        // The "GCMHelper" preferences hold both the device id returned by the server and the
        // registration id.
        SharedPreferences gcm = app.getSharedPreferences("GCMHelper", Context.MODE_PRIVATE);
        waitFor("the device", () -> !gcm.getString("DEVICE_PUSH_NOTIFICATION_REMOTE_ID", "").isEmpty());
        String device = gcm.getString("DEVICE_PUSH_NOTIFICATION_REMOTE_ID", "");
        // The fake server maps each device id to its registration id, and the stored one must
        // match.
        assertEquals(gcm.getString("registration_id", null), server.devices().get(device));

        // A push of type message fetches the new reply at once; with no screen open it is notified.
        ActivityController<ConversationActivity> screen = start(2L, "No internet since Monday");
        long id = screen.get().getConversationId();
        screen.pause().stop().destroy();
        server.reply(id, "We are on it");
        // The broadcast mimics a GCM delivery of type "message" and carries no conversation data.
        // The same intent is sent again later, so the app must fetch what is new.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "gcm").putExtra("type", "message");
        app.sendBroadcast(push);
        idle(Duration.ofMillis(100));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the conversation id cast to int, which is how it is looked up
        // here and below.
        waitFor("the notification", () -> shadowOf(notifications).getNotification((int) id) != null);
        Notification notification = shadowOf(notifications).getNotification((int) id);
        assertEquals("We are on it", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent opens the same conversation.
        assertEquals(id, shadowOf(notification.contentIntent).getSavedIntent().getLongExtra("conversation_id", -1));
        // The fetched reply is also stored locally under that conversation.
        assertEquals(id, stored(id, "We are on it").conversation_id);

        // The conversations list left for another app: a push is notified in full as well.
        ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the conversations list", () -> list.get().findViewById(R.id.listview) != null
                && ((ListView) list.get().findViewById(R.id.listview)).getChildCount() == 1);
        // Pausing the list puts it in the background, so the push is notified in full instead of
        // being shown in the list.
        list.pause();
        server.reply(id, "We will call you tomorrow");
        app.sendBroadcast(push);
        // The newer reply replaces the notification text under the same id.
        waitForPoll("the full notification", () -> "We will call you tomorrow".equals(shadowOf(notifications)
                .getNotification((int) id).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));

        // A registration-id broadcast stores the new id and sends it.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "renewed-" + id));
        // The device id is read again inside the wait, so the check holds whether or not the
        // renewal changed it.
        waitFor("the new id on the server", () -> ("renewed-" + id).equals(
                server.devices().get(gcm.getString("DEVICE_PUSH_NOTIFICATION_REMOTE_ID", ""))));
        assertEquals("renewed-" + id, gcm.getString("registration_id", null));
        // The current device id is kept for the logout check.
        String renewed = gcm.getString("DEVICE_PUSH_NOTIFICATION_REMOTE_ID", "");

        // Logging out from the settings deletes the device.
        MainActivity main = list.resume().get();
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        // Drawer position 2 opens the settings, recognised by its logout button appearing.
        drawer.performItemClick(null, 2, 2);
        waitFor("the settings", () -> main.findViewById(R.id.button_logout) != null);
        click(main, R.id.button_logout);
        waitFor("the deleted device", () -> !server.devices().containsKey(renewed));
    }

    /**
     * Calls the sync directly through `sync` and checks what it reports and what it stores for new
     * replies, a status change and an unknown conversation.
     */
    @Test
    public void updateConversationsMergesNewMessagesAndUnreadMarks() {
        logInWithCountry("Merge", "chat-merge@example.com", "ar");
        // The conversation holds one sent message, "Hello", and then receives three replies.
        long id = start(3L, "Hello").get().getConversationId();
        server.reply(id, "r1");
        server.reply(id, "r2");
        server.reply(id, "r3");

        // New replies are stored and reported; the sent message, known by its remote id, is
        // updated in place (it takes its server id). The last unread_messages stay unread.
        APIBackend.ConversationUpdateInfo info = sync();
        assertEquals(Arrays.asList("r1", "r2", "r3"), contents(info.getMessages()));
        assertTrue(info.getConversations().isEmpty() && info.getChangedStatus().isEmpty());
        List<Message> stored = DBBackend.getMessages(id);
        assertEquals(Arrays.asList("Hello", "r1", "r2", "r3"), contents(stored));
        // The local copy of "Hello" is matched by its remote id and takes the server's id.
        assertEquals(server.messages(id).get(0).id, stored.get(0).server_id);
        // The sender's own message is read and the three replies are unread, which gives an unread
        // count of 3.
        assertEquals(Arrays.asList(true, false, false, false), readMarks(stored));
        assertEquals(3, DBBackend.getConversation(id).getUnreadCount());
        // A second sync starts from the newer last id, so it reports no messages.
        assertTrue(sync().getMessages().isEmpty());

        // A changed status is written back and reported, with its system message.
        server.closeConversation(id);
        info = sync();
        // The closed conversation is reported among changed statuses, and its "closed" system
        // message among the messages.
        assertEquals(id, info.getChangedStatus().get(0).server_id);
        assertEquals(Arrays.asList("closed"), contents(info.getMessages()));
        assertTrue(DBBackend.getConversation(id).isClosed());

        // An unknown conversation is stored and reported with all its messages.
        DBBackend.cleanAll();
        info = sync();
        assertEquals(id, info.getConversations().get(0).server_id);
        // Only "Hello" is read, so four unread include the system message.
        assertEquals(Arrays.asList(true, false, false, false, false), readMarks(DBBackend.getMessages(id)));
        assertEquals(4, DBBackend.getConversation(id).getUnreadCount());
    }

    /**
     * Pure lookups with no login, using only the application context.
     */
    @Test
    public void messageTypeAndSystemMessageActionLookups() {
        Context context = RuntimeEnvironment.getApplication();
        // The lookup ignores case, because "IMAGE/PNG" maps to IMAGE_PNG. Unknown types and null
        // both give UNKNOWN.
        assertEquals(MessageType.IMAGE_PNG, MessageType.get("IMAGE/PNG"));
        assertEquals(MessageType.UNKNOWN, MessageType.get("text/html"));
        assertEquals(MessageType.UNKNOWN, MessageType.get(null));

        Message text = new Message();
        text.content = "123456789012345678901234567890";
        // Thirty characters are kept whole. At 31 the text is cut to its first 30 characters plus
        // "...".
        assertEquals(text.content, MessageType.PLAINTEXT.getNotificationMessage(text, context));
        text.content += "X";
        assertEquals("123456789012345678901234567890...", MessageType.PLAINTEXT.getNotificationMessage(text, context));
        assertEquals("New image", MessageType.IMAGE_JPEG.getNotificationMessage(text, context));
        assertEquals("New message", MessageType.UNKNOWN.getNotificationMessage(text, context));

        // "Closed" maps to CLOSED and unknown text gives null. `get` returns the lower-case word
        // "opened" for "OPENED".
        assertEquals(SystemMessageAction.CLOSED, SystemMessageAction.byApiResponse("Closed"));
        assertNull(SystemMessageAction.byApiResponse("deleted"));
        assertFalse(SystemMessageAction.isAnAction(null));
        assertEquals("opened", SystemMessageAction.get(context, "OPENED"));
    }

    /**
     * Checks the temporary ids and reply times given to new outgoing messages.
     */
    @Test
    public void emptyMessagesTakeTheNextTemporaryIdAndSortLast() {
        MainApp.getCredential().setName("Ana");
        // The first temporary id is -1.
        assertEquals(-1, Message.getNewTempServerId());

        // Only real ids stored: still -1; a stored message in the future puts the new one 1 s after it.
        Message future = new Message();
        // A positive server id does not lower the temporary id, so it stays -1.
        future.server_id = 50;
        future.remote_id = "s50";
        // The date is one hour (3600000 ms) ahead of now.
        future.replied_on = DateSupport.fromDate(new Date(System.currentTimeMillis() + 3600000));
        future.save();
        assertEquals(-1, Message.getNewTempServerId());
        Message message = Message.createEmptyMessage("hi");
        assertEquals(-1, message.server_id);
        // The new message is placed 1000 ms after the newest stored time, so it sorts last even
        // though that time is in the future.
        assertEquals(DateSupport.fromString(future.replied_on).getTime() + 1000, message.getRepliedOn().getTime());
        assertEquals("client", message.who);
        assertEquals("Ana", message.person_name);
        assertTrue(message.read_mark);
        assertEquals(Message.STATUS_SENDING, message.status);

        // Temporary ids count down from the lowest stored one.
        message.save();
        // After -1 is saved, the next temporary id counts down to -2.
        assertEquals(-2, Message.getNewTempServerId());

        // A newest time in another form (no milliseconds) can't be read: the new message takes now.
        Message other = new Message();
        other.server_id = 51;
        other.remote_id = "s51";
        // Removing the ".ddd" milliseconds gives a newest time that can't be parsed.
        other.replied_on = message.replied_on.replaceAll("\\.\\d{3}", "");
        other.save();
        // With that newest time unreadable, the reply time falls back to now, so it is not later
        // than the current clock.
        assertTrue(Message.createEmptyMessage("again").getRepliedOn().getTime() <= System.currentTimeMillis());
    }

    // ---- helpers ----

    /** One sync as the poll does it, from the last stored message id. */
    private static APIBackend.ConversationUpdateInfo sync() {
        // The info object is filled in place by the sync and returned once the callback has run.
        APIBackend.ConversationUpdateInfo info = new APIBackend.ConversationUpdateInfo();
        // A one-element array lets the anonymous callback set a flag the enclosing method can
        // read.
        boolean[] done = {false};
        APIBackend.updateConversations(Message.getLastMessageId(), info, new EmptyCallback<Conversation[]>() {
            @Override
            public void finishLoading() {
                done[0] = true;
            }
        });
        // This waits until the callback's `finishLoading` has run, so the info is complete when
        // returned.
        waitFor("the sync", () -> done[0]);
        return info;
    }

    private static List<String> contents(List<Message> messages) {
        return messages.stream().map(m -> m.content).collect(Collectors.toList());
    }

    private static List<Boolean> readMarks(List<Message> messages) {
        return messages.stream().map(m -> m.read_mark).collect(Collectors.toList());
    }

    /**
     * Opens the new-conversation screen for the organization as NewConversationCreator does and
     * sends the first message, which creates the conversation.
     */
    private static ActivityController<ConversationActivity> start(long organizationId, String first) {
        // The organization's details are fetched and awaited first, because the creator needs the
        // stored Organization.
        Organization.getDetailsFromAPI(organizationId, new EmptyCallback<>());
        waitFor("the organization", () -> DBBackend.getOrganization(organizationId) != null);
        Application app = RuntimeEnvironment.getApplication();
        NewConversationCreator.getInstance().create(app, DBBackend.getOrganization(organizationId));
        // Robolectric records the launch without starting the screen, so the screen is built from
        // that intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<ConversationActivity> screen =
                Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        type(screen.get(), R.id.editNewMessage, first);
        click(screen.get(), R.id.bnSendNewMessage);
        // Both a positive id and a stored conversation are required before the controller is
        // returned.
        waitFor("the new conversation", () -> screen.get().getConversationId() > 0
                && DBBackend.getConversation(screen.get().getConversationId()) != null);
        return screen;
    }

    /** The stored message of the conversation with that content, read back as the screen does. */
    private static Message stored(long conversationId, String content) {
        // The first message with equal content is returned. If none matches, an AssertionError
        // naming the content fails the test.
        for (Message m : DBBackend.getMessages(conversationId)) {
            if (content.equals(m.content)) {
                return m;
            }
        }
        throw new AssertionError("No stored message " + content);
    }

    /** Position of the message with that content on the screen, or -1. */
    private static int position(ConversationActivity chat, String content) {
        // The adapter rows are scanned in order, and the first match is returned.
        MessageListAdapter adapter = (MessageListAdapter) ((ListView) chat.findViewById(R.id.lvMessageList)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (content.equals(adapter.getItem(i).content)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean rating(ConversationActivity chat) {
        // Both views must be visible for the panel to count as shown.
        return chat.findViewById(R.id.rate_fragment_placeholder).getVisibility() == View.VISIBLE
                && chat.findViewById(R.id.container).getVisibility() == View.VISIBLE;
    }

    private static String badge(ListView conversations) {
        View row = conversations.getChildAt(0);
        // Before the list lays out a row this returns null, which never equals "1".
        return row == null ? null : ((TextView) row.findViewById(R.id.messageCountText)).getText().toString();
    }

    private static <T> T last(List<T> list) {
        // The list must not be empty, because an empty list makes `get(-1)` throw.
        return list.get(list.size() - 1);
    }

    private static void idle(Duration duration) {
        // The main looper clock is advanced by the duration and the tasks that fall due are run.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
