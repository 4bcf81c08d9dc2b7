/*
 * Stores an inquiry's id, name and greeting as a table row. organization and priority have no
 * column, so they are only filled from JSON or by setters. The JSON "id" maps to inquiryId, not to
 * the row's own id.
 */
package com.quaralix.quaralix.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

@Table(name = "inquiries")
public class Inquiry extends Model {
	
	/**
	 * This key string is not the inquiry_id column name.
	 */
	public static final String ID_FIELD = "INQUIRY_ID";
	@Column(name = "inquiry_id")
	@SerializedName("id")
	private long inquiryId;
	@Column(name = "name")
	private String name;
	@Column(name = "greeting")
	private String greeting;
	/**
	 * Not a column, so it is lost when the row is reloaded from the database.
	 */
	private Organization organization;
	private int priority;
	
	public long getInquiryId() {
		return inquiryId;
	}
	
	public void setInquiryId(long inquiryId) {
		this.inquiryId = inquiryId;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Organization getOrganization() {
		return organization;
	}
	
	public void setOrganization(Organization organization) {
		this.organization = organization;
	}
	
	public String getGreeting() {
		return greeting;
	}
	
	public void setGreeting(String greeting) {
		this.greeting = greeting;
	}

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

}
