/*
 * Maps each rating to a numeric code and a text identifier. A static map, filled once when the
 * class loads, resolves identifiers back to values.
 */
package com.quaralix.quaralix.models;

import java.util.HashMap;
import java.util.Map;

public enum ConversationFeedback {
	
	NONE(0, "neutral"),
	BAD(1, "unhelpful"),
	GOOD(2, "helpful");

    /**
     * Filled by the static block below from each constant's identifier at load time. A later
     * setIdentifier call does not update this map.
     */
    static private Map<String, ConversationFeedback> conversationFeedbackByIdentifier = new HashMap<String, ConversationFeedback>();

    static {
        for(ConversationFeedback conversationFeedback : ConversationFeedback.values())
            conversationFeedbackByIdentifier.put(conversationFeedback.identifier, conversationFeedback);
    }
	
	private int code;
	private String identifier;

	private ConversationFeedback(int code, String identifier) {
		this.code = code;
		this.identifier = identifier;
	}
	
	public int getCode() {
        return code;
    }
	
	/**
	 * Returns null for a null or unknown identifier, since the HashMap holds only the three
	 * identifiers.
	 */
	public static ConversationFeedback getByIdentifier(String identifier) {
		 return conversationFeedbackByIdentifier.get(identifier);
	}

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
