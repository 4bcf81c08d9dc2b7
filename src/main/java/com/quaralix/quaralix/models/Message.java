/*
 * Stores a chat message as a table row and decides how it is shown and where its media is kept on
 * the device. createEmptyMessage builds an outgoing message with a temporary negative server_id, a
 * millisecond remote_id and SENDING status. copyFrom later takes the server's time, id, content
 * and sender. The content_type string drives the kind checks, and those checks pick the title,
 * icon and button label. Media file names are built from the local row id plus the last path
 * segment of content.
 */
package com.quaralix.quaralix.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.quaralix.quaralix.MainApp;
import com.quaralix.quaralix.R;
import com.quaralix.quaralix.support.DownloadHelper;
import com.quaralix.quaralix.util.DateSupport;
import com.quaralix.quaralix.util.FileUtils;
import com.google.gson.annotations.SerializedName;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@Table(name = "messages")
public class Message extends Model {
	
    public static final String MTYPE_SYSTEM = "SYSTEM";
	private static final String TAG = Message.class.getSimpleName();
	
	/**
	 * Send states held in status; has_failed tests only for STATUS_FAILED.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_SENDING = 1;
	public static final int STATUS_FAILED = 2;
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	public static final long dayMS = 86400000l;
	
	/**
	 * Used by repliedTimeAgo; both format in the device's default time zone.
	 */
	public static final DateFormat dayAndTime = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static final DateFormat onlyTime = new SimpleDateFormat("HH:mm");
	
	@Column(name = "who")
	public String who;
	@Column(name = "person_name")
	public String person_name;
	@Column(name = "person_avatar")
	public String person_avatar;
	/**
	 * Temporary ids from getNewTempServerId are negative and stay unique until copyFrom replaces
	 * them.
	 */
	@Column(name = "server_id", unique = true)
	@SerializedName("id")
	public long server_id;
	@Column(name = "replied_on")
	public String replied_on;
	@Column(name = "remote_id", unique = true)
	public String remote_id;
	/**
	 * Matches Conversation.server_id, not the conversation's local row id.
	 */
	@Column(name = "conversation_id")
	public long conversation_id;
	/**
	 * Gson leaves transient fields out of JSON.
	 */
	@Column(name = "status")
	public transient int status;
	@Column(name = "content")
	public String content;
	@Column(name = "content_type")
	public String content_type;
	/**
	 * Conversation's unread query matches read_mark = 0, so false is stored as 0.
	 */
	@Column(name = "read_mark")
	public boolean read_mark;
	@Column(name = "mtype")
    public String mtype;
	public transient Bitmap bitmap;
	public transient long downloadId;
	public transient volatile boolean downloading;
	public static final String CONTENT_TYPE_IMAGE = "image/jpeg";
	public static final String CONTENT_TYPE_VIDEO = "video/3gpp";
	public static final String CONTENT_TYPE_PLAINTEXT = "text/plain";
	public static final String CONTENT_TYPE_AUDIO = "audio/mp3";
	public static final String CONTENT_TYPE_POINT = "application/geojson";

	/**
	 * Not a column; setPerson copies its name and avatar into the stored fields.
	 */
	private Person person;
	private transient boolean mDownloading;
	
	public Person getPerson() {
		return person;
	}
	
	/**
	 * When given null, it keeps the current person and copies that person's name and avatar again.
	 * When both are null, nothing changes.
	 */
	public void setPerson(Person person) {
		if (person != null) {
			this.person = person;
			this.person_name = person.name;
			this.person_avatar = person.avatar;
		} else if (this.person != null) {
			this.person_name = this.person.name;
			this.person_avatar = this.person.avatar;
		}
	}
	
	/**
	 * The new message is dated one second after the newest stored message if that message is in
	 * the future; otherwise it is dated now. For example, newest 12:00:05 and now 12:00:00 gives
	 * 12:00:06.
	 */
	public static Message createEmptyMessage(String text) {
		String lastMessageTimeString = getLastMessageTime();
		
		Long lastMessageDate = null;
		// A time that can't be read counts as none.
		Date lastMessageTime = DateSupport.fromString(lastMessageTimeString);
		if(lastMessageTime != null) {
			lastMessageDate = lastMessageTime.getTime();
		}
		
		Date currentDate = Calendar.getInstance().getTime();
		Date date = lastMessageDate != null && lastMessageDate > currentDate.getTime()
                ? new Date(lastMessageDate+1000)
                : currentDate;
		
		Message msg = new Message();
		// Two calls before either message is saved return the same id.
		msg.server_id = getNewTempServerId();
		msg.content = text;
		msg.who = "client";
		msg.person_name = MainApp.getCredential().getClientName();
		msg.replied_on = DateSupport.fromDate(date);
		msg.read_mark = true;
		msg.status = Message.STATUS_SENDING;
		// the remote id is the current timestamp in milliseconds, not replied_on
		msg.remote_id = "" + new Date().getTime();

		return msg;
	}
	
	/**
	 * content_type must be non-null, and matches tests the whole string, so "image/jpeg" passes.
	 */
	public boolean isImage() {
		return content_type.matches("image.*");
	}

    /**
     * Any subtype ending in "/pdf", such as "application/pdf", passes.
     */
    public boolean isPDF() {
        return content_type.matches(".*/pdf");
    }
	
	public boolean isVideo() {
		return content_type.matches("video.*");
	}
	
	public boolean isPlainText() {
		return content_type.equals(CONTENT_TYPE_PLAINTEXT);
	}
	
	public boolean isAudio() {
		return content_type.matches("audio.*");
	}
	
	public boolean isClient() {
		return who.equals("client");
	}
	
	public boolean isGeoJSON() {
		return content_type.equals(CONTENT_TYPE_POINT);
	}
	
	/**
	 * Any GeoJSON content containing "Polygon" (case-sensitive) counts as a polygon; all other
	 * GeoJSON counts as a point.
	 */
	public boolean isPolygon() {
		return content.matches(".*Polygon.*");
	}
	
	/**
	 * Returns "" when replied_on is null, empty or not parsed. A message 30 hours old shows date
	 * and time; a message 2 hours old shows only the time.
	 */
	public String repliedTimeAgo() {
		String time = "";
		if (replied_on != null && !replied_on.isEmpty()) {
			Date created = DateSupport.fromString(replied_on);
			
			if (created != null) {
				if (new Date().getTime() - created.getTime() > dayMS) {
					time = dayAndTime.format(created);
				} else {
					time = onlyTime.format(created);
				}
			}
		}
		
		return time;
	}

	/**
	 * For row id 42 and content ending in "/files/photo.jpg", this gives "message_42_photo.jpg".
	 * With no row id yet, null content or no path segment, the caught NullPointerException leaves
	 * the name "".
	 */
	public String mediaFileName () {
		String filename = "";
		Uri uri = null;
		try {
			uri = Uri.parse(content);
			filename = "message_" + Long.toString(getId()) + "_" + uri.getLastPathSegment().toString();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return filename;
	}

	public String mediaFilePath() {
		File f = getFile();
		return f == null ? "" : f.getAbsolutePath();
	}

	/**
	 * Returns null for plain text, or when no file name can be built.
	 */
	public File getFile() {

		File file = null;

		if(!content_type.equals(CONTENT_TYPE_PLAINTEXT)) {
			String filename = mediaFileName();
			file = filename.isEmpty() ? null : DownloadHelper.getAppDirectoryFile(filename);
		}

		return file;
	}

	public boolean isDownloadable () {
        return this.isAudio() || this.isVideo() || this.isPDF();
    }

	/**
	 * The file must exist and downloadId must be zero or negative, so a file that is present while
	 * downloadId is positive counts as not downloaded.
	 */
	public boolean isDownloaded() {
		return DownloadHelper.getAppDirectoryFile(mediaFileName()).exists() && this.downloadId <= 0;
	}

	/**
	 * Ordering is by the stored string, so the result is the newest only if DateSupport's format
	 * sorts chronologically.
	 */
	public static String getLastMessageTime() {
		Message msg = new Select()
				.from(Message.class)
				.orderBy("replied_on DESC")
				.executeSingle();

		return msg != null ? msg.replied_on : null;
	}

	/**
	 * Takes the smallest stored server_id. If it is -3 this returns -4; if it is 17, or the table
	 * is empty, this returns -1.
	 */
	public static long getNewTempServerId() {
		long temp = -1;
		Message msg = new Select()
				.from(Message.class)
				.orderBy("server_id ASC")
				.executeSingle();

		if(msg != null) {
			if(msg.server_id < 0) {
				temp = msg.server_id - 1;
			}
		}

		return temp;
	}

	/**
	 * Returns 0 for an empty table. A negative temporary id is returned only when every stored id
	 * is negative.
	 */
	public static long getLastMessageId() {
		long lastId = 0;
		Message msg = new Select()
				.from(Message.class)
				.orderBy("server_id DESC")
				.executeSingle();

		if(msg != null) {
			lastId = msg.getServerId();
		}

		return lastId;
	}
	
	/**
	 * who, remote_id, status, read_mark, mtype and conversation_id are not copied. A null incoming
	 * person keeps the current one.
	 */
	public void copyFrom(Message message) {
		this.replied_on = message.replied_on;
		this.server_id = message.server_id;
		
		this.content = message.content;
		this.content_type = message.content_type;
		
		this.setPerson(message.getPerson());
	}
	
	/**
	 * Checks run in order and later matches overwrite earlier ones. A 45-character text gives its
	 * first 30 characters. Media gives the last URL segment. GeoJSON gives a resource string. Any
	 * other type gives "".
	 */
	public String getMessageTitle() {
		String title = "";
		int maxLength = 30;
		
		if (isPlainText()) {
			int length = (content.length() <= maxLength) ? content.length() : maxLength;
			title = content.substring(0, length);
		}

		if (isImage() || isAudio() || isVideo()) {
			Uri url = Uri.parse(content);
			title = url.getLastPathSegment();
		}

		if (isGeoJSON()) {
			if (isPolygon()) {
				title = MainApp.getContext().getString(R.string.polygon);
			} else {
				title = MainApp.getContext().getString(R.string.point);
			}
		}
		
		return title;
	}
	
	/**
	 * Image is checked first and PDF after GeoJSON; any type that none of the checks match gets
	 * the text icon.
	 */
	public int getMessageDrawableId() {
		return isImage() ? R.drawable.type_image :
				isAudio() ? R.drawable.type_audio :
						isVideo() ? R.drawable.type_video :
								isGeoJSON() ? (isPolygon() ? R.drawable.type_polygon : R.drawable.type_point) :
                                        isPDF() ? R.drawable.type_pdf :
                                                R.drawable.type_text;
	}
	
	/**
	 * Starts from view_large. Audio, video and PDF get an open or download label depending on
	 * isDownloaded, and GeoJSON replaces the result last; for example, a PDF not yet downloaded
	 * gives download_pdf.
	 */
	public int getAttachmentOpenTextResourceId() {
		int textId = R.string.view_large;
		
		if (this.isDownloadable()) {
			if (this.isDownloaded()){
                if (this.isPDF()){
                    textId = R.string.open_pdf;
                }
				if (this.isAudio()) {
					textId = R.string.open_audio_text;
				}
				if (this.isVideo()) {
					textId = R.string.open_video_text;
				}
			} else {
                if (this.isPDF()){
                    textId = R.string.download_pdf;
                }
				if (this.isAudio()) {
					textId = R.string.download_audio_text;
				}
				if (this.isVideo()) {
					textId = R.string.download_video_text;
				}
			}
		}
		
		if (isGeoJSON()) {
			if (isPolygon()) {
				textId = R.string.open_polygon_text;
			} else {
				textId = R.string.open_point_text;
			}
		}
		
		return textId;
	}
	
	/**
	 * Each constant holds a string resource id that getName resolves through the given context.
	 */
	public enum Type {
		TEXT(R.string.message_type_text),
		IMAGE(R.string.message_type_image),
		VIDEO(R.string.message_type_video),
		AUDIO(R.string.message_type_audio),
		LOCATION(R.string.message_type_location),
		AREA(R.string.message_type_area);
		
		int name;
		
		Type(int name) {
			this.name = name;
		}
		
		public String getName(Context context) {
			return context.getString(name);
		}
	}
	
	/**
	 * Copies a file to the message's local media path and,
	 * for images, also into the image loader's cache directory.
	 * The original file is kept intact.
	 *
	 * @param srcFile File to be cached.
	 */
	public void cacheFile(File srcFile) {

		if (srcFile == null) {
			return;
		}
		
		// always copy to local storage
		String dstPath = mediaFilePath();
		File dstFile = new File(dstPath);
		
		// A failed copy is only logged, so the image cache copy below still runs.
		try {
			FileUtils.copy(srcFile, dstFile);
		} catch (IOException e) {
			Log.d(TAG, "couldn't copy file");
			e.printStackTrace();
		}

		// images are also copied into the image loader's cache
		if (this.isImage()) {
			
			Log.d(TAG, "Copy from " + srcFile.getAbsolutePath() + " to cache " + dstFile);
			File dstCache = new File(imageCacheFile());
			try {
				FileUtils.copy(srcFile, dstCache);
			} catch (IOException e) {
				Log.d(TAG, "couldn't copy cache file");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The file is named by content.hashCode(), which can be negative, giving names like "-12345".
	 */
	public String imageCacheFile(){
        File cacheDir = StorageUtils.getCacheDirectory(MainApp.getContext());
        return cacheDir.getAbsolutePath() + "/" + content.hashCode();
	}

	public boolean has_failed() {
		return this.status == STATUS_FAILED;
	}

    public boolean isSystem() {
        // Returns false for a null mtype; otherwise it compares ignoring case.
        return (this.mtype == null) ?  false : this.mtype.equalsIgnoreCase(MTYPE_SYSTEM);
    }

    public void setWho(String who) {
        this.who = who;
    }

	public void setContentType(String contentType) {
		this.content_type = contentType;
	}

	public void setPersonAvatar(String personAvatar){
		this.person_avatar = personAvatar;
	}

	public long getServerId(){
		return  this.server_id;
	}

	public Date getRepliedOn(){
		return DateSupport.fromString(replied_on);
	}

	public String getContent(){
		return content;
	}

	public String getContentType() {
		return content_type;
	}

	public String getMType() {
		return  mtype;
	}

	public String getRemoteId() {
		return  remote_id;
	}

	/**
	 * A null id returns null without querying. Otherwise it returns the single matching row, since
	 * remote_id is a unique column.
	 */
	public static Message getByRemoteId(String remote_id){
		Message message = null;
		
		if (remote_id != null) {
			message = new Select()
					.from(Message.class)
					.where("remote_id = ?", remote_id)
					.executeSingle();
		}
		
		return message;
	}
}
