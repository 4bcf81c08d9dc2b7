/*
 * Decides, for an organization and optionally one of its inquiries, whether to start a new
 * conversation, open the single open one, or let the user pick among several. Each create overload
 * stores the given context in the shared singleton, counts the conversations DBBackend returns,
 * and routes by that count. With 0 it starts ConversationActivity in new-conversation mode, with 1
 * it opens that conversation by its server id, and with 2 or more it asks MainActivity to show a
 * filtered list. The private helpers read the stored context, so they rely on create having set it
 * first.
 */
package com.quaralix.quaralix.conversation_support;

import android.content.Context;
import android.content.Intent;

import com.quaralix.quaralix.core.activities.ConversationActivity;
import com.quaralix.quaralix.core.activities.MainActivity;
import com.quaralix.quaralix.models.Conversation;
import com.quaralix.quaralix.models.Inquiry;
import com.quaralix.quaralix.models.Organization;
import com.quaralix.quaralix.support.DBBackend;
import com.quaralix.quaralix.util.GreetingUtil;

import java.util.List;

public class NewConversationCreator {

    /**
     * Built eagerly when the class loads, so every caller shares this one instance and its context
     * field.
     */
    private static NewConversationCreator ourInstance = new NewConversationCreator();

    /**
     * Holds the context from the latest create call; a later call replaces it.
     */
    private Context context;

    public static NewConversationCreator getInstance () {
        return ourInstance;
    }

    private NewConversationCreator () {
    }

    /*
    * Comprueba si hay conversaciones existentes sin el parámetro de inquiry_id
    * @param organization
    */
    public void create (final Context context, final Organization organization) {
        this.context = context;

        // Si hay más de una ya nos ofrecerá la MainActivity un listado para escoger (si hay 0 crearemos una nueva)
        List<Conversation> conversations = DBBackend.getConversations(organization.getServerId(), true);
        int openConversations = conversations.size();
        // Hay que crear una nueva
        if (openConversations == 0) {
            openNewConversation (organization, null);

        // Hay una abierta. Abrimos esta.
        } else if (openConversations == 1) {
            openCurrentConversation(conversations.get(0), organization);

        // Si hay más de una el usuario elige qué hacer
        } else if (openConversations > 1) {
            viewOldConversations (organization);
        }
    }

    private void openNewConversation(Organization organization, Inquiry inquiry) {
        startActivityNewConversation(context, organization.getServerId(), inquiry != null ? inquiry.getInquiryId() : null, GreetingUtil.getGreeting(context, organization, inquiry));
    }

    /**
     * This cast needs the context passed to create to be a MainActivity; any other context type
     * fails here when there are two or more conversations.
     */
    private void viewOldConversations (Organization organization) {
        ((MainActivity) context).loadFilteredConversationsFragment(organization.getServerId(), 2);
    }

    private void openCurrentConversation (Conversation conversation, Organization organization) {
        Intent intent = new Intent (context, ConversationActivity.class);
        intent.putExtra ("conversation_id", conversation.server_id);
        intent.putExtra ("organization_id", organization.getServerId());
        context.startActivity(intent);
    }

    /**
     * The inquiry must be non-null, since its id is read directly. For example, with 3 open
     * conversations for that inquiry, the filtered list is shown for it.
     */
    public void create (final Context context, final Organization organization, final Inquiry inquiry) {
        this.context = context;

        List<Conversation> conversations = DBBackend.getConversations (organization.getServerId(), inquiry.getInquiryId(), true);
        int openConversations = conversations.size();

        // Create new conversartion
        if (openConversations == 0) {
            openNewConversation (organization, inquiry);

        // Open existing one
        } else if (openConversations == 1) {
            openCurrentConversation(conversations.get(0), organization, inquiry);

        // User must choose
        } else if (openConversations > 1) {
            viewOldConversations (organization, inquiry);
        }
    }

    private void viewOldConversations(Organization organization, Inquiry inquiry) {
        ((MainActivity)context).loadFilteredConversationsFragment(organization.getServerId(), inquiry.getInquiryId(), 2);
    }

    private void openCurrentConversation(Conversation conversation, Organization organization, Inquiry inquiry) {
        Intent intent = new Intent (context, ConversationActivity.class);
        intent.putExtra ("conversation_id", conversation.server_id);
        intent.putExtra ("organization_id", organization.getServerId());
        intent.putExtra ("INQUIRY_ID", inquiry.getInquiryId());
        context.startActivity (intent);
    }

    public void startActivityNewConversation (Context context, Long organizationId, Long inquiryId, String defaultGreeting) {
        Intent intent = createIntent(context, organizationId, inquiryId, defaultGreeting);
        context.startActivity(intent);
    }

    private Intent createIntent (Context context, Long organizationId, Long inquiryId, String defaultGreeting) {
        Intent intent = new Intent (context, ConversationActivity.class);
        intent.putExtra ("organization_id", organizationId);
        // A missing inquiry is sent as 0; the conditional unboxes the Long, so the extra is stored
        // as a long either way.
        intent.putExtra ("INQUIRY_ID", inquiryId == null ? 0 : inquiryId);
        intent.putExtra ("NewConversation", true);
        intent.putExtra ("EXTRA_DEFAULT_GREETING", defaultGreeting);
        // The new-task flag lets startActivity work from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
