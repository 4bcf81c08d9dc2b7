/*
 * Carries an organization id and a conversation size, plus an optional inquiry id.
 */
package com.quaralix.quaralix.models;

public class Filter {
	
	private long organizationId;
	private int conversationSize;
	private long inquiryId;
	
	/**
	 * inquiryId stays 0 with this constructor.
	 */
	public Filter(long organizationId, int conversationSize) {
		this.organizationId = organizationId;
		this.conversationSize = conversationSize;
	}
	
	/**
	 * Delegates to the two-argument constructor first, then adds the inquiry id.
	 */
	public Filter(long organizationId, long inquiryId, int conversationSize) {
		this(organizationId, conversationSize);
		this.inquiryId = inquiryId;
	}
	
	public long getOrganizationId() {
		return organizationId;
	}
	
	public void setOrganizationId(long organizationId) {
		this.organizationId = organizationId;
	}
	
	public int getConversationSize() {
		return conversationSize;
	}
	
	public void setConversationSize(int conversationSize) {
		this.conversationSize = conversationSize;
	}
	
	public long getInquiryId() {
		return inquiryId;
	}
	
	public void setInquiryId(long inquiryId) {
		this.inquiryId = inquiryId;
	}
}
