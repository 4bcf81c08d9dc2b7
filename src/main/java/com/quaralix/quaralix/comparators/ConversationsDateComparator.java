package com.quaralix.quaralix.comparators;

import com.quaralix.quaralix.models.Conversation;

import java.util.Comparator;

/**
 * Sorts the conversations in the list in descendant order of replied_on on the last message
 */
public class ConversationsDateComparator implements Comparator<Conversation> {
    private static final String LOG_TAG = ConversationsDateComparator.class.getSimpleName();

    public ConversationsDateComparator() {
    }

    @Override
    public int compare(Conversation lhs, Conversation rhs) {
        // The arguments are swapped so the newest replied_on comes first. Every conversation needs
        // a last message with a non-null date.
        return rhs.getLast_message().getRepliedOn().compareTo(lhs.getLast_message().getRepliedOn());
    }
}
