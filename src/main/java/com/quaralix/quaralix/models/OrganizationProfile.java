package com.quaralix.quaralix.models;

import java.io.Serializable;

/**
 * Contact details of an organization, filled by Gson from the server's "organization_profile".
 * Not stored; it travels inside the Serializable Organization. Any field may be null.
 */
public class OrganizationProfile implements Serializable {

	private String description;
	private String website;
	private String address;
	private String phone1;
	private String phone2;
	private String email1;
	private String email2;
	private String facebook;
	private String twitter;

	public String getDescription() {
		return description;
	}

	public String getWebsite() {
		return website;
	}

	public String getAddress() {
		return address;
	}

	public String getPhone1() {
		return phone1;
	}

	public String getPhone2() {
		return phone2;
	}

	public String getEmail1() {
		return email1;
	}

	public String getEmail2() {
		return email2;
	}

	public String getFacebook() {
		return facebook;
	}

	public String getTwitter() {
		return twitter;
	}
}
