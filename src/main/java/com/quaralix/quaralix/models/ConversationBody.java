/*
 * Builds the JSON body for starting a conversation. Location and a first message are filled in
 * only when they are supplied. Coordinates are kept as decimal strings. The message is reduced to
 * four fields taken from a stored Message.
 */
package com.quaralix.quaralix.models;

public class ConversationBody {
	
	private long inquiry_id;
	private String issue;
	private MessageBody message;
	private long organization_id;
	private String lat;
	private String lng;
	
	public ConversationBody() {
	}
	
	/**
	 * Both coordinates must be non-null, or neither is set; for example, 52.5 and 13.4 become
	 * "52.5" and "13.4" through Double.toString.
	 */
	public ConversationBody(Double lat, Double lng, Message message) {
		
		if (lat != null && lng != null) {
			this.lat = lat.toString();
			this.lng = lng.toString();
			
			Geo geo = new Geo();
			double[] coordinates = {lat, lng};
			geo.setCoordinates(coordinates);
		}
		
		// A null message leaves the message field null. Otherwise its content, content type, mtype
		// and remote id are copied.
		if (message != null) {
			MessageBody messageBody = new MessageBody();
			messageBody.setContent(message.getContent());
			messageBody.setContent_type(message.getContentType());
			// This replaces the "NORMAL" default with the message's own mtype, so a message with a
			// null mtype sends null.
			messageBody.setMtype(message.getMType());
			messageBody.setRemote_id(message.getRemoteId());
			this.message = messageBody;
		}
	}
	
	public String getIssue() {
		return issue;
	}
	
	public void setIssue(String issue) {
		this.issue = issue;
	}
	
	public long getInquiry_id() {
		return inquiry_id;
	}
	
	public void setInquiry_id(long inquiry_id) {
		this.inquiry_id = inquiry_id;
	}
	
	public MessageBody getMessage() {
		return message;
	}
	
	public void setMessage(MessageBody message) {
		this.message = message;
	}
	
	public long getOrganization_id() {
		return organization_id;
	}
	
	public void setOrganization_id(long organization_id) {
		this.organization_id = organization_id;
	}
	
	public String getLat() {
		return lat;
	}
	
	public void setLat(String lat) {
		this.lat = lat;
	}
	
	public String getLng() {
		return lng;
	}
	
	public void setLng(String lng) {
		this.lng = lng;
	}
	
	/**
	 * This is a non-static inner class, so creating one needs an enclosing ConversationBody
	 * instance.
	 */
	public class MessageBody {
		
		private String content;
		private String content_type;
		/**
		 * Keeps "NORMAL" unless setMtype is called.
		 */
		private String mtype = "NORMAL";
		private String remote_id;
		
		public String getContent_type() {
			return content_type;
		}
		
		public void setContent_type(String content_type) {
			this.content_type = content_type;
		}
		
		public String getMtype() {
			return mtype;
		}
		
		public void setMtype(String mtype) {
			this.mtype = mtype;
		}
		
		public String getRemote_id() {
			return remote_id;
		}
		
		public void setRemote_id(String remote_id) {
			this.remote_id = remote_id;
		}
		
		public String getContent() {
			return content;
		}
		
		public void setContent(String content) {
			this.content = content;
		}
	}
	
	/**
	 * Holds a coordinate pair whose type starts as "Point".
	 */
	public class Geo {
		
		private double[] coordinates;
		private String type = "Point";
		
		public double[] getCoordinates() {
			return coordinates;
		}
		
		public void setCoordinates(double[] coordinates) {
			this.coordinates = coordinates;
		}
		
		public String getType() {
			return type;
		}
		
		public void setType(String type) {
			this.type = type;
		}
	}
}
