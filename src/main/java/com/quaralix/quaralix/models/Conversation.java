/*
 * Stores a conversation as a table row and also carries fields that only come from JSON. Its
 * message queries match Message rows whose conversation_id equals this conversation's server_id,
 * not its local row id. The last message is cached in a field the first time it is read. Unread
 * counts and the replied-by-me check query the table again on every call. Feedback is kept as a
 * raw identifier string and turned into a ConversationFeedback only when asked for.
 */
package com.quaralix.quaralix.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@Table(name = "conversations")
public class Conversation extends Model {
	
	private static final String TAG = Conversation.class.getSimpleName();
	public static final String ID_FIELD = "conversation_id";
	@Column(name = "server_id")
	@SerializedName("id")
	public long server_id;
	@Column(name = "status")
	public String status;
	@Column(name = "replied_on")
	public String replied_on;
	@Column(name = "unread_messages")
	public Integer unread_messages;
	@Column(name = "organization_id")
	public long organization_id;
	@Column(name = "inquiry_id")
	private long inquiryId;
	@Column(name = "greeting")
	private String greeting;
	@Column(name = "issue")
	public String issue;
	/**
	 * This field has no column, so it is only filled from JSON or by its setter;
	 * getConversationFeedback maps it to an enum value.
	 */
	@SerializedName("rate")
	private String rateValue;
	
	/**
	 * client, new_messages and last_message have no column, so none of them are saved to the
	 * conversations table.
	 */
	private Person client;
	public Message[] new_messages;
	private Message last_message;
	
	/**
	 * Queries the table only while the cached field is null. After that it keeps returning the
	 * cached message, even if newer messages are saved later.
	 */
	public Message getLast_message() {
		if (last_message == null) {
			last_message = getLastMessageDb();
		}
		return last_message;
	}
	
	public Person getClient() {
		return client;
	}
	
	public void setClient(Person client) {
		this.client = client;
	}
	
	/**
	 * Returns the newest message by replied_on whose conversation_id equals server_id, or null if
	 * there is none.
	 */
	public Message getLastMessageDb() {
		return new Select()
				.from(Message.class)
				.orderBy("replied_on DESC")
				.where("conversation_id = ?", server_id)
				.executeSingle();
	}
	
	public int getUnreadCount() {
		List<Message> messages = getUnreadMessages();
		return messages.size();
	}
	
	/**
	 * Saves each unread message separately with read_mark set to true, so a later getUnreadCount
	 * returns 0.
	 */
	public void setConversationAsRead() {
		List<Message> messages = getUnreadMessages();
		for (Message m : messages) {
			m.read_mark = true;
			m.save();
		}
	}
	
	public List<Message> getUnreadMessages() {
		return new Select()
				.from(Message.class)
				.where("conversation_id = ? and read_mark = 0", server_id)
				.execute();
	}
	
	public static Conversation getByServerId(long serverId) {
		return new Select().from(Conversation.class)
				.where("server_id = ?", serverId).executeSingle();
	}
	
	/**
	 * Runs a fresh query for the newest message and ignores the cached last_message; a message
	 * with a null sender counts as not replied.
	 */
	public boolean repliedByMe() {
		Message msg = getLastMessageDb();
		return msg != null && msg.who != null && msg.who.equals("user");
	}
	
	public long getOrganizationId() {
		return organization_id;
	}
	
	public String getIssue() {
		return issue;
	}
	
	public long getInquiryId() {
		return inquiryId;
	}
	
	public void setInquiryId(long inquiryId) {
		this.inquiryId = inquiryId;
	}
	
	public void setIssue(String issue) {
		this.issue = issue;
	}
	
	public void setOrganizationId(long organizationId) {
		this.organization_id = organizationId;
	}
	
	public String getRepliedOn() {
		return replied_on;
	}
	
	/**
	 * The match is case-sensitive, and status must be non-null.
	 */
	public boolean isClosed() {
		return this.status.equals("Closed");
	}
	
	public String getGreeting() {
		return greeting;
	}
	
	public void setGreeting(String greeting) {
		this.greeting = greeting;
	}

	public String getRateValue() {
		return this.rateValue;
	}

	public void setRateValue(String rateValue) {
		this.rateValue = rateValue;
	}
	
	/**
	 * Returns null when rateValue is null or is not one of the feedback identifiers.
	 */
	public ConversationFeedback getConversationFeedback () {
		return ConversationFeedback.getByIdentifier(rateValue);
	}
}
