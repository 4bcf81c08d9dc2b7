/*
 * Sends a message, optionally with a file and its MIME type, as soon as the object is constructed.
 * On success the server's copy is marked OK and saved, its conversation's replied_on is updated,
 * and the caller is notified. On failure only the original message is marked failed and saved, and
 * no callback is called.
 */
package com.quaralix.quaralix.conversation_support;

import com.quaralix.quaralix.models.Conversation;
import com.quaralix.quaralix.models.Message;
import com.quaralix.quaralix.network.APIBackend;
import com.quaralix.quaralix.network.LTCallback;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SendMessage {

    public SendMessage (final Message message, String mime, File file, final LTCallback<Message> cb) {

        APIBackend.addMessage (message, mime, file, new Callback<Message>() {
            @Override
            public void success(Message rsp, Response response) {
                rsp.status = Message.STATUS_OK;
                rsp.save();

                Conversation conv = Conversation.getByServerId(rsp.conversation_id);

                conv.replied_on = rsp.replied_on;
                conv.save();

                cb.processData(rsp);
            }

            @Override
            public void failure(RetrofitError error) {
                message.status = Message.STATUS_FAILED;
                message.save();
            }
        });

    }
}
