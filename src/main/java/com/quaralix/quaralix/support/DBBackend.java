/*
 * Static queries and updates over the locally stored Organization, Conversation and Message
 * tables, built with ActiveAndroid's Select and Delete. Conversation lookups sort newest reply
 * first and narrow by status, organization and inquiry; an organization id of zero or less means
 * no organization filter, and the inquiry filter then does nothing. The list queries catch query
 * failures, report them to Crashlytics and return an empty list instead. Conversations and
 * organizations are found by their server_id column, and open/close flip the stored status string
 * between the two constants.
 */
package com.quaralix.quaralix.support;

import android.util.Log;

import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.quaralix.quaralix.models.Conversation;
import com.quaralix.quaralix.models.Message;
import com.quaralix.quaralix.models.Organization;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DBBackend {
    private static final String TAG = "DBBackend";

    public static final String OPEN_CONVERSATION = "Open";
    public static final String CLOSED_CONVERSATION = "Closed";

    // Returns true if the user has at least one opened conversation
    public static boolean hasOpenedConversations() {
        // Zero disables the organization filter, so this checks for Open conversations across all
        // organizations.
        List<Conversation> openedConversations = DBBackend.getConversations(0l, true);
        return !openedConversations.isEmpty();
    }

    public static List<Conversation> getConversations(Long organizationId, Long inquiryId) {
        List<Conversation> conversations = new LinkedList<Conversation>();
        From query = new Select().from(Conversation.class).orderBy("replied_on DESC");

        // The inquiry condition is only added inside this branch, so an inquiryId with
        // organizationId 0 is ignored and every conversation is returned.
        if (organizationId > 0) {
            StringBuilder stringBuilder = new StringBuilder("organization_id = ?");
            List<String> arguments = new ArrayList<String>();
            arguments.add(String.valueOf(organizationId));

            if (inquiryId != null) {
                stringBuilder.append(" and inquiry_id = ?");
                arguments.add(String.valueOf(inquiryId));
            }

            // Values go in as bound "?" arguments rather than being concatenated into the clause.
            query.where(stringBuilder.toString(), arguments.toArray());
        }

        try {
            // If execute throws, the empty LinkedList created above is what the caller receives.
            conversations = query.execute();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        return conversations;
    }

    public static List<Conversation> getConversations(Long organizationId) {
        return getConversations(organizationId, null);
    }

    public static List<Conversation> getConversations(long organizationId, boolean opened) {
        return getConversations(organizationId, null, opened);
    }

    public static List<Conversation> getConversations(long organizationId, Long inquiryId, boolean opened) {
        List<Conversation> conversations = new LinkedList<Conversation>();
        From query = new Select().from(Conversation.class).orderBy("replied_on DESC");
        List<String> arguments = new ArrayList<String>();
        // The trailing spaces keep the appended clauses apart: organization 5 and inquiry 9 give
        // "status = ? and organization_id = ? and inquiry_id = ?" with arguments Open, 5, 9.
        StringBuilder stringBuilder = new StringBuilder("status = ? ");
        arguments.add(opened ? OPEN_CONVERSATION : CLOSED_CONVERSATION);

        if (organizationId > 0) {
            stringBuilder.append("and organization_id = ? ");
            arguments.add(String.valueOf(organizationId));

            if (inquiryId != null) {
                stringBuilder.append("and inquiry_id = ?");
                arguments.add(String.valueOf(inquiryId));
            }
        }

        query.where(stringBuilder.toString(), arguments.toArray());

        try {
            conversations = query.execute();
        } catch (Exception e) {
            Log.e(TAG, "An exception occurred: " + e);
            Crashlytics.logException(e);
        }

        return conversations;
    }

    public static Conversation getConversation(long conversationId)
    {
        // Returns null when no row matches, which closeConversation and openConversation check.
        return new Select().from(Conversation.class).where("server_id = ?", conversationId).executeSingle();
    }

    public static boolean closeConversation(long conversationId) {
        Conversation conversation = getConversation(conversationId);
        boolean changed = false;

        // Returns true only when a stored row actually changed; a missing conversation or one
        // already Closed saves nothing and returns false.
        if (conversation != null && !conversation.status.equals(CLOSED_CONVERSATION)) {
            conversation.status = CLOSED_CONVERSATION;
            conversation.save();
            changed = true;
        }

        return changed;
    }

    public static boolean openConversation(long conversationId) {
        Conversation conversation = getConversation(conversationId);
        boolean changed = false;

        if (conversation != null && !conversation.status.equals(OPEN_CONVERSATION)) {
            conversation.status = OPEN_CONVERSATION;
            conversation.save();
            changed = true;
        }

        return changed;
    }

    public static Organization getOrganization(long organizationId)
    {
        return new Select().from(Organization.class).where("server_id = ?", organizationId).executeSingle();
    }

    public static List<Message> getMessages(long conversationId) {
        // Oldest reply first, unlike the conversation lists.
        return new Select().from(Message.class).orderBy("replied_on").where("conversation_id = ?", conversationId).execute();
    }

    public static Message getMessage(long conversationId, long messageId) {
        // messageId is matched against server_id, scoped to one conversation.
        return new Select().from(Message.class)
                .where("conversation_id = ? and server_id = ?", conversationId, messageId).executeSingle();
    }

    public static void cleanAll() {
        ArrayList<Class> tables = new ArrayList<Class>();

        tables.add(Organization.class);
        tables.add(Conversation.class);
        tables.add(Message.class);

        // Deletes every row of each table, in the order organizations, conversations, messages.
        for (Class t : tables) {
            new Delete().from(t).execute();
        }
    }

    public static void cleanOrganizations()
    {
        new Delete().from(Organization.class).execute();
    }
}
