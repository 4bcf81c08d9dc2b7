/*
 * Maps a MIME type string to one of these constants, each paired with a notification string
 * resource. get resolves incoming type strings, and getNotificationMessage turns a received
 * message into the text to show: the message's own text for plain text, the resource string for
 * everything else.
 */
package com.quaralix.quaralix.models;

import android.content.Context;

import com.quaralix.quaralix.R;

public enum MessageType
{
    IMAGE_JPEG("image/jpeg", R.string.image_received),
    IMAGE_JPG("image/jpg", R.string.image_received),
    IMAGE_PNG("image/png", R.string.image_received),
    IMAGE_GIF("image/gif", R.string.image_received),
    VIDEO_3GPP("video/3gpp", R.string.video_received),
    VIDEO_3GP("video/3gp", R.string.video_received),
    VIDEO_MP4("video/mp4", R.string.video_received),
    PLAINTEXT("text/plain", R.string.text_received),
    AUDIO_MP3("audio/mp3", R.string.audio_received),
    AUDIO_WAV("audio/wav", R.string.audio_received),
    POINT("application/geojson", R.string.point_received),
    PDF("application/pdf", R.string.pdf_received),
    UNKNOWN("unkown", R.string.unknown_message_received);

    private final String type;
    private int notificationMessage;

    private MessageType(String type, int notificationMessage) {
        this.type = type;
        this.notificationMessage = notificationMessage;
    }

    public static MessageType get(String type)
    {
        MessageType typeFound = UNKNOWN;

        // The loop does not stop at a match, so the last matching constant wins; a null or
        // unlisted type matches nothing and leaves UNKNOWN.
        for (MessageType aType : MessageType.values()) {
            if (aType.type.equalsIgnoreCase(type))
                typeFound = aType;
        }

        return typeFound;
    }

    public String getNotificationMessage(Message message, Context context) {
        int quantity = 1;
        String contentToShow = context.getResources().getQuantityString(R.plurals.message_received, quantity, quantity);

        if(this.equals(MessageType.PLAINTEXT)) {
            // A 45-character text becomes its first 30 characters plus "...", 33 in all; a text of
            // exactly 30 characters is shown whole.
            if(message.content.length() > 30) {
                contentToShow = message.content.substring(0, 30) + "...";
            } else {
                contentToShow = message.content;
            }

        } else {
            contentToShow = context.getString(notificationMessage);
        }

        return contentToShow;
    }
}
