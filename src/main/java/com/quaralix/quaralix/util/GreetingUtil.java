package com.quaralix.quaralix.util;

import android.content.Context;

import com.quaralix.quaralix.R;
import com.quaralix.quaralix.models.Conversation;
import com.quaralix.quaralix.models.Inquiry;
import com.quaralix.quaralix.models.Organization;

/**
 * Picks the greeting shown as the first message of a conversation.
 */
public class GreetingUtil {

    /**
     * The greeting stored with the conversation when it was created; null when there is no
     * conversation or it has no greeting.
     */
    public static String getGreeting(Conversation conversation) {
        if (conversation == null || isEmpty(conversation.getGreeting())) {
            return null;
        }
        return conversation.getGreeting();
    }

    /**
     * The inquiry's greeting first, then the organization's default greeting, then the app's own.
     * Organization and inquiry may both be null.
     */
    public static String getGreeting(Context context, Organization organization, Inquiry inquiry) {
        if (inquiry != null && !isEmpty(inquiry.getGreeting())) {
            return inquiry.getGreeting();
        }
        if (organization != null && !isEmpty(organization.getDefaultGreeting())) {
            return organization.getDefaultGreeting();
        }
        return context.getString(R.string.default_greeting);
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
