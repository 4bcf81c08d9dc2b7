/*
 * Checks that NotificationTypeWrapper turns the levels a batch reports into at most one
 * notification, read back through Robolectric's ShadowNotificationManager. None posts nothing.
 * Vibrate posts a vibration pattern with no title. Full posts a titled notification, and any of
 * these lower levels that follow it keep it at full. The second test gives each wrapper a message
 * from a saved conversation. It expects each notification to be posted under that conversation's
 * server id, with a content intent whose conversation_id extra carries that id.
 */
package com.quaralix.quaralix.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.quaralix.quaralix.JobTest;
import com.quaralix.quaralix.MainApp;
import com.quaralix.quaralix.models.Conversation;
import com.quaralix.quaralix.models.Message;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import static com.quaralix.quaralix.receivers.NotificationTypeWrapper.NotificationType.NOTIFY_FULL;
import static com.quaralix.quaralix.receivers.NotificationTypeWrapper.NotificationType.NOTIFY_NONE;
import static com.quaralix.quaralix.receivers.NotificationTypeWrapper.NotificationType.NOTIFY_VIBRATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** One batch of updates posts at most one notification, at the strongest level reached. */
public class NotificationTypeWrapperTest extends JobTest {

    @Test
    public void theLevelOnlyEscalatesFromNoneToVibrateToFull() {
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                MainApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE));

        batch(NOTIFY_NONE, NOTIFY_NONE);
        // A batch that only reports none must not post at all.
        assertEquals(0, notifications.size());

        // Vibrate then none stays vibrate: vibration only, no text.
        batch(NOTIFY_NONE, NOTIFY_VIBRATE, NOTIFY_NONE);
        Notification vibrate = notifications.getNotification(ProcessConversations.NOTIFICATION_ID);
        // This is the vibration pattern the wrapper is expected to set for the vibrate level.
        assertArrayEquals(new long[]{100, 200, 100, 500}, vibrate.vibrate);
        assertNull(vibrate.extras.getCharSequence(Notification.EXTRA_TITLE));

        // Full wins over anything after it; without a message it shows the default text.
        batch(NOTIFY_VIBRATE, NOTIFY_FULL, NOTIFY_VIBRATE, NOTIFY_NONE);
        Notification full = notifications.getNotification(ProcessConversations.NOTIFICATION_ID);
        assertEquals("New conversation activity", full.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("1 new message", full.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The vibrate and full batches both post under ProcessConversations.NOTIFICATION_ID, so
        // the full one replaces the vibrate one and only one remains.
        assertEquals(1, notifications.size());
    }

    @Test
    public void eachConversationsNotificationOpensThatConversation() {
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                MainApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE));
        for (long id : new long[]{7, 8}) {
            Conversation conversation = new Conversation();
            conversation.server_id = id;
            // Each conversation is saved with an organization before its notification is posted,
            // so the wrapper can find it by the message's conversation_id.
            conversation.setOrganizationId(1L);
            conversation.save();
            Message message = new Message();
            message.conversation_id = id;
            message.content_type = "text/plain";
            message.content = "Reply " + id;
            NotificationTypeWrapper wrapper = new NotificationTypeWrapper();
            wrapper.updateNotificationType(NOTIFY_FULL);
            wrapper.setMessageData(message);
            wrapper.notifyPushMessage();
        }
        for (long id : new long[]{7, 8}) {
            // The notification id is the conversation's server id cast to int, so conversations 7
            // and 8 each get their own notification.
            Notification notification = notifications.getNotification((int) id);
            // The default of -1 makes a missing conversation_id extra fail the comparison.
            assertEquals(id, shadowOf(notification.contentIntent).getSavedIntent().getLongExtra("conversation_id", -1));
        }
    }

    /**
     * A fresh wrapper per batch means no level carries over from the previous batch.
     */
    private static void batch(NotificationTypeWrapper.NotificationType... levels) {
        NotificationTypeWrapper wrapper = new NotificationTypeWrapper();
        for (NotificationTypeWrapper.NotificationType level : levels) {
            wrapper.updateNotificationType(level);
        }
        wrapper.notifyPushMessage();
    }
}
