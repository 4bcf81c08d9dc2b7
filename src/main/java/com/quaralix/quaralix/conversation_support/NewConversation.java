/*
 * Creates a conversation on the server for an organization and hands the stored result to a
 * caller's callback, either with a plain first message or with an attached file. Both methods
 * build the same Conversation request and pass it to APIBackend with an anonymous LTCallback. Its
 * processData saves the returned conversation locally with the given greeting before forwarding
 * it. Server failures go straight to the caller's failure handler, and the progress dialog is
 * dismissed in finishLoading only if it is showing.
 */
package com.quaralix.quaralix.conversation_support;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.quaralix.quaralix.models.Conversation;
import com.quaralix.quaralix.models.Message;
import com.quaralix.quaralix.models.Organization;
import com.quaralix.quaralix.network.APIBackend;
import com.quaralix.quaralix.network.LTCallback;

import java.io.File;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class NewConversation {
    private static final String LOG_TAG = NewConversation.class.getSimpleName();

    public void startConversation(final Context context, String issue, final Organization organization, Long inquiryId, final Message firstMessage,
                                  final LTCallback<Conversation> callback, final String greeting) {
        // The request object carries only the organization's server id, the inquiry id (passed
        // through as given, null included) and the issue text.
        final Conversation conversation = new Conversation();
        conversation.setOrganizationId (organization.getServerId ());
        conversation.setInquiryId(inquiryId);
        conversation.setIssue(issue);

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle ("");
        progressDialog.setMessage ("");

        APIBackend.newConversation (conversation, firstMessage, new LTCallback<Conversation>(context) {
            @Override
            public void processData(Conversation retrievedConversation) {
                // A null reply or a server_id of 0 or less counts as not created. Nothing is
                // saved, and the caller's callback is not called at all, neither processData nor
                // failure.
                if (retrievedConversation != null && retrievedConversation.server_id > 0) {
                    // Saving locally
                    retrievedConversation.setGreeting(greeting);
                    retrievedConversation.save();

                    // Callback
                    callback.processData(retrievedConversation);
                    Log.i (LOG_TAG, "Conversación nueva creada");
                }
            }

            @Override
            public void finishLoading() {
                if (progressDialog.isShowing()) progressDialog.dismiss();
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    /**
     * Same flow as startConversation, except that the file and its MIME type go with the first
     * message through newConversationWithFile.
     */
    public void startConversationWithFile(final Context context, String issue, final Organization organization, Long inquiryId, final Message firstMessage, String mime,
                                          File file, final LTCallback<Conversation> callback, final String greeting) {
        final Conversation conversation = new Conversation();
        conversation.setOrganizationId (organization.getServerId ());
        conversation.setInquiryId(inquiryId);
        conversation.setIssue(issue);

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle ("");
        progressDialog.setMessage ("");

        APIBackend.newConversationWithFile (conversation, firstMessage, mime, file, new LTCallback<Conversation>(context) {
            @Override
            public void processData(Conversation retrievedConversation) {
                if (retrievedConversation != null && retrievedConversation.server_id > 0) {
                    // Saving locally
                    retrievedConversation.setGreeting (greeting);
                    retrievedConversation.save();

                    // Callback
                    callback.processData(retrievedConversation);
                    Log.i (LOG_TAG, "Conversación nueva creada");
                }
            }

            @Override
            public void finishLoading() {
                if (progressDialog.isShowing()) progressDialog.dismiss();
            }

            // Passes the response unchanged to the base LTCallback handling.
            @Override
            public void success(Conversation conversation, Response response) {
                super.success(conversation, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

}
