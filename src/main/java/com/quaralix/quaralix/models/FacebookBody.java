/*
 * Facebook sign-in payload. Its constructors fill in a provider of "facebook" and an empty
 * extra-data object, so callers only set the token, uid and profile fields.
 */
package com.quaralix.quaralix.models;

public class FacebookBody {
	
	public Identity identity;
	
	public static class Identity {
		
		public String provider;
		public String token;
		public String uid;
		public ExtraData extra_data;
		
		/**
		 * Creates extra_data up front so its name, id and email can be set directly.
		 */
		public Identity() {
			provider = "facebook";
			extra_data = new ExtraData();
		}
		
	}
	
	public static class ExtraData {

        public String name;
        public String id;
        public String email;
	}
	
	public FacebookBody() {
		identity = new Identity();
	}
}
