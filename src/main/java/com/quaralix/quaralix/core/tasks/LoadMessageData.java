package com.quaralix.quaralix.core.tasks;

import android.os.AsyncTask;

import com.quaralix.quaralix.core.activities.ConversationActivity;
import com.quaralix.quaralix.models.Message;
import com.quaralix.quaralix.support.DBBackend;

import java.util.List;

/**
 * Reads the stored messages of one conversation off the main thread and hands them to the
 * conversation screen. Each task runs once; callers create a new one for every reload.
 */
public class LoadMessageData extends AsyncTask<Void, Void, List<Message>> {

    private final ConversationActivity activity;
    private final long conversationId;

    public LoadMessageData(ConversationActivity activity, long conversationId) {
        this.activity = activity;
        this.conversationId = conversationId;
    }

    @Override
    protected List<Message> doInBackground(Void... params) {
        // Oldest first, as DBBackend orders them by replied_on.
        return DBBackend.getMessages(conversationId);
    }

    @Override
    protected void onPostExecute(List<Message> messages) {
        activity.show(messages);
    }
}
