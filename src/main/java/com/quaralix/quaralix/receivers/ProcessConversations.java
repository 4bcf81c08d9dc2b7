/*
 * Polls the server for conversation changes on a repeating timer and routes the results to the
 * visible screen or to a notification. updateConversations schedules one run on a static Handler;
 * each run starts a download only if none is in progress, and when the request ends, successfully
 * or not, the next run is scheduled 13 seconds later and the in-progress flag is cleared.
 * Downloaded messages and conversations each pass through updateUI, which sets the notification
 * level from the current activity, before the activity reloads from the database and the
 * notification is posted.
 */
package com.quaralix.quaralix.receivers;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.quaralix.quaralix.MainApp;
import com.quaralix.quaralix.core.activities.ConversationActivity;
import com.quaralix.quaralix.core.activities.MainActivity;
import com.quaralix.quaralix.models.Conversation;
import com.quaralix.quaralix.models.Message;
import com.quaralix.quaralix.network.APIBackend;
import com.quaralix.quaralix.network.LTCallback;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.RetrofitError;

public class ProcessConversations {
    public static final int NOTIFICATION_ID = 1313;
    private static final int REFRESH_TIME = 13000;
    private static final String TAG = ProcessConversations.class.getSimpleName();
    /**
     * Guards against overlapping downloads; a successful compareAndSet in the timer sets it, and
     * finishLoading or failure clears it.
     */
    private static AtomicBoolean isGetConversationRunning = new AtomicBoolean(false);
    private static Handler timerHandler = new Handler();
    private static Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (isGetConversationRunning.compareAndSet(false, true)) {
                Log.d(TAG, "Automatic getConverstions: " + new Date().toString());
                downloadAndProcessConversations();
            } else {
                Log.d(TAG, "getConversations is running...");
            }
        }
    };

    public static void updateConversations(Integer delay) {

        stopConversationRefresh();
        // Removing first leaves at most one pending run; a null delay means the regular 13000 ms
        // interval. For example a push calls this with 50, replacing a pending 13 s poll with a 50
        // ms one; if a download is still running then, the run only logs and the next poll comes
        // from that download's finishLoading.
        timerHandler.postDelayed(timerRunnable, delay != null ? delay : REFRESH_TIME);
    }

    public static void stopConversationRefresh() {
        timerHandler.removeCallbacks(timerRunnable);
    }

    public static void downloadAndProcessConversations() {
        final APIBackend.ConversationUpdateInfo conversationUpdateInfo = new APIBackend.ConversationUpdateInfo();

        APIBackend.updateConversations(
                Message.getLastMessageId(),
                conversationUpdateInfo,
                new LTCallback<Conversation[]>(null) {
                    @Override
                    public void processData(Conversation[] conversations) {
                        NotificationTypeWrapper notificationTypeWrapper = new NotificationTypeWrapper();

                        // New messages, new conversations and status changes are each fed to
                        // updateUI, so the wrapper ends at the highest level any of them asks for.
                        for (Message m : conversationUpdateInfo.getMessages())
                            updateUI(notificationTypeWrapper, null, m);

                        for (Conversation c : conversationUpdateInfo.getConversations())
                            updateUI(notificationTypeWrapper, c, null);

                        for (Conversation c : conversationUpdateInfo.getChangedStatus())
                            updateUI(notificationTypeWrapper, c, null);

                        try {
                            Activity activity = MainApp.getCurrentActivity();
                            if (activity != null) {

                                if (activity instanceof MainActivity)
                                    ((MainActivity) activity).refreshFromDB();

                                if (activity instanceof ConversationActivity) {
                                    ((ConversationActivity) activity).updateMessagesFromDB();
                                }
                            }
                            // Posted after the activity refresh and inside the same try, so an
                            // exception in the refresh also skips the notification.
                            notificationTypeWrapper.notifyPushMessage();
                        } catch (Exception e) {
                            Log.e(TAG, "An error occurred processing conversations: " + e);
                        }
                    }

                    @Override
                    public void finishLoading() {
                        updateConversations(null);
                        isGetConversationRunning.set(false);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // super.failure already calls finishLoading, so rescheduling and clearing
                        // the flag again repeats the same steps; the removal in
                        // updateConversations keeps just one pending run.
                        super.failure(error);
                        updateConversations(null);
                        isGetConversationRunning.set(false);
                    }
                }
        );

    }

    private static void updateUI(NotificationTypeWrapper notificationTypeWrapper,
                                 Conversation addedConversation,
                                 Message addedMsg) {

        Activity activity = MainApp.getCurrentActivity();

        // With no current activity reported, the data is recorded and a full notification is
        // requested.
        if (activity == null) {
            if (addedMsg != null) {
                notificationTypeWrapper.setMessageData(addedMsg);
            }
            if (addedConversation != null) {
                notificationTypeWrapper.setConversationData(addedConversation);
            }
            notificationTypeWrapper.updateNotificationType(NotificationTypeWrapper.NotificationType.NOTIFY_FULL);
        } else if (activity instanceof ConversationActivity) {

            ConversationActivity convActivity = (ConversationActivity) activity;
            if (addedMsg != null) {

                // A message for the conversation on screen is shown in place and asks for no
                // notification, while one for another conversation asks for vibration. Because
                // levels never drop, an earlier VIBRATE request is kept.
                if (convActivity.getConversationId() == addedMsg.conversation_id) {
                    convActivity.addMessage(addedMsg);
                    notificationTypeWrapper.updateNotificationType(NotificationTypeWrapper.NotificationType.NOTIFY_NONE);
                } else {
                    notificationTypeWrapper.updateNotificationType(NotificationTypeWrapper.NotificationType.NOTIFY_VIBRATE);
                }
            } else if (addedConversation != null) {
                notificationTypeWrapper.updateNotificationType(NotificationTypeWrapper.NotificationType.NOTIFY_VIBRATE);
            }

        } else if (activity instanceof MainActivity) {
            // On the main list any change asks for vibration only; other activity types leave the
            // level unchanged.
            notificationTypeWrapper.updateNotificationType(NotificationTypeWrapper.NotificationType.NOTIFY_VIBRATE);
        }

    }
}
