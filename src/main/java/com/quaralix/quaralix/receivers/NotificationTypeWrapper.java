/*
 * Collects the outcome of one conversation sync and then posts at most one system notification for
 * it. Callers raise the notification level with updateNotificationType and record the latest
 * message or conversation, then call notifyPushMessage once. Nothing is shown at NOTIFY_NONE, a
 * vibration-only notification at NOTIFY_VIBRATE, and at NOTIFY_FULL a titled notification with
 * sound whose text and target activity come from the recorded message.
 */
package com.quaralix.quaralix.receivers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.quaralix.quaralix.MainApp;
import com.quaralix.quaralix.R;
import com.quaralix.quaralix.core.activities.ConversationActivity;
import com.quaralix.quaralix.core.activities.MainActivity;
import com.quaralix.quaralix.models.Conversation;
import com.quaralix.quaralix.models.Message;
import com.quaralix.quaralix.models.MessageType;
import com.quaralix.quaralix.support.DBBackend;

class NotificationTypeWrapper {

    NotificationType notificationType = NotificationType.NOTIFY_NONE;

    Message message = null;
    Conversation conversation = null;

    /**
     * Levels only go up: from NOTIFY_NONE any value is taken, from NOTIFY_VIBRATE only
     * NOTIFY_FULL, and NOTIFY_FULL is never replaced. For example VIBRATE then FULL then VIBRATE
     * ends at FULL, while VIBRATE then NONE stays VIBRATE.
     */
    void updateNotificationType(NotificationType newNotificationType) {
        switch (notificationType) {

            case NOTIFY_NONE:
                notificationType = newNotificationType;
                break;

            case NOTIFY_VIBRATE:
                if (newNotificationType == NotificationType.NOTIFY_FULL) {
                    notificationType = newNotificationType;
                }
                break;
        }
    }

    /**
     * Each call overwrites the previous one, so the notification describes the last message
     * recorded.
     */
    void setMessageData(Message message) {
        this.message = message;
    }

    void setConversationData(Conversation conversation) {
        this.conversation = conversation;
    }

    void notifyPushMessage() {
        if (notificationType != NotificationType.NOTIFY_NONE) {
            Context context = MainApp.getContext();

            Intent intent = new Intent(context, MainActivity.class);
            // The vibration pattern is set at every level that posts; icon, title, text and sound
            // are added only for NOTIFY_FULL.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setVibrate(new long[]{100, 200, 100, 500});

            if (notificationType == NotificationType.NOTIFY_FULL) {
                Resources resources = context.getResources();
                String contentTitle = resources.getString(R.string.new_conversation_activity);
                // Without a message, the text falls back to the singular message-received plural
                // and the notification opens MainActivity.
                String contentText = resources.getQuantityString(R.plurals.message_received, 1, 1);

                if (message != null) {
                    contentText = getNotificationMessage(context, message);

                    intent = new Intent(context, ConversationActivity.class);
                    // Looks up the stored conversation to pass its organization id on to
                    // ConversationActivity.
                    Conversation conversation = DBBackend.getConversation(message.conversation_id);
                    intent.putExtra("conversation_id", message.conversation_id);
                    intent.putExtra("organization_id", conversation.organization_id);
                    Log.i("New notification", "organization_id: " + message.server_id + ", conversation_id: " + message.conversation_id);
                }

                Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                mBuilder.setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(contentTitle)
                        .setSound(alarmSound)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(contentText))
                        .setContentText(contentText);
            }

            // Messages get a per-conversation id, so each conversation keeps one notification that
            // is replaced on its next update; the cases without a message share NOTIFICATION_ID.
            int notificationId = (message != null) ? (int) message.conversation_id : ProcessConversations.NOTIFICATION_ID;
            // The notification id is the request code too, so with FLAG_UPDATE_CURRENT each
            // conversation keeps its own pending intent, updated with its newest extras.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(contentIntent);
            // Tapping the notification dismisses it.
            mBuilder.setAutoCancel(true);
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(notificationId, mBuilder.build());
        }
    }

    private String getNotificationMessage(Context context, Message message) {
        MessageType messageType = MessageType.get(message.content_type);
        return messageType.getNotificationMessage(message, context);
    }

    public enum NotificationType {
        NOTIFY_FULL,
        NOTIFY_NONE,
        NOTIFY_VIBRATE
    }
}
