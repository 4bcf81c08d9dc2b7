/*
 * Builds a conversation-start body that carries a file. It mirrors ConversationBody, but the
 * message content is a TypedString passed in by the caller and the message also holds a TypedFile.
 * Location is stored only when both coordinates are given.
 */
package com.quaralix.quaralix.models;

import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class ConversationWithFileBody {
	
	private long inquiry_id;
	private String issue;
	private MessageBody message;
	private long organization_id;
	private String lat;
	private String lng;
	
	public ConversationWithFileBody() {
	}
	
	/**
	 * content and media are used only when message is non-null. The message's own content is
	 * ignored; only its content type, mtype and remote id are copied.
	 */
	public ConversationWithFileBody(Double lat, Double lng, Message message, TypedString content, TypedFile media) {
		
		// Both values must be present, or neither coordinate string is set; each is converted with
		// Double.toString.
		if (lat != null && lng != null) {
			this.lat = lat.toString();
			this.lng = lng.toString();
			
			Geo geo = new Geo();
			double[] coordinates = {lat, lng};
			geo.setCoordinates(coordinates);
		}
		
		if (message != null) {
			MessageBody messageBody = new MessageBody();
			messageBody.setContent(content);
			messageBody.setContent_type(message.getContentType());
			// This overrides the "NORMAL" default with the message's mtype, including null.
			messageBody.setMtype(message.getMType());
			messageBody.setRemote_id(message.getRemoteId());
			messageBody.setMedia(media);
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
	 * This is a non-static inner class, so an enclosing ConversationWithFileBody instance is
	 * needed to create one.
	 */
	public class MessageBody {
		
		private TypedString content;
		private String content_type;
		private String mtype = "NORMAL";
		private String remote_id;
		/**
		 * Holds the attached file next to the content, which is passed as a TypedString instead of
		 * plain text.
		 */
		private TypedFile media;
		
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
		
		public TypedString getContent() {
			return content;
		}
		
		public void setContent(TypedString content) {
			this.content = content;
		}
		
		public TypedFile getMedia() {
			return media;
		}
		
		public void setMedia(TypedFile media) {
			this.media = media;
		}
	}
	
	/**
	 * Holds a coordinate pair whose type defaults to "Point".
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
