/*
 * Feeds a list view with chat messages, giving each Message one of seven row layouts by sender
 * side (user or client), content kind (plain text, image, other attachment) and whether it is a
 * recognized system action. getView asks getItemViewType for the type, setupUIReferences reuses or
 * inflates a row whose MessageViewHolder caches its views, and the setup methods then fill that
 * holder. Messages arrive through addMessage, which skips repeated remote ids, or through
 * upDateEntries, which swaps in a new list with a greeting first. Attachment rows start and cancel
 * downloads and poll their progress from a background thread that posts to the UI, while image
 * rows load through the shared ImageLoader and check a view tag so a late bitmap is not shown on a
 * recycled row.
 */
package com.quaralix.quaralix.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaralix.quaralix.R;
import com.quaralix.quaralix.conversation_support.ViewPolygonActivity;
import com.quaralix.quaralix.models.GeoJSON;
import com.quaralix.quaralix.models.Message;
import com.quaralix.quaralix.models.Organization;
import com.quaralix.quaralix.models.SystemMessageAction;
import com.quaralix.quaralix.support.DownloadHelper;
import com.quaralix.quaralix.support.OpenIntentHelper;
import com.quaralix.quaralix.support.RoundImageHelper;
import com.quaralix.quaralix.util.PreviewBitmapDisplayer;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {

    private static final String TAG = MessageListAdapter.class.getSimpleName();

    /**
     * Row type ids. The list view uses them as indexes into its per-type pools of recycled rows,
     * so they must stay distinct and within 0 to getViewTypeCount() - 1, that is 0 through 6.
     */
    public final static int TYPE_USER_PLAIN = 0;
    public final static int TYPE_USER_IMAGE = 1;
    public final static int TYPE_USER_ICON = 2;

    public final static int TYPE_CLIENT_PLAIN = 3;
    public final static int TYPE_CLIENT_IMAGE = 4;
    public final static int TYPE_CLIENT_ICON = 5;
    /**
     * Used only for system messages whose content SystemMessageAction recognizes. Other system
     * messages fall through to the client or user split in getItemViewType.
     */
    public final static int TYPE_SYSTEM_MSG = 6;


    /**
     * Holds both the data and the row order that every position-based method reads. After
     * upDateEntries this is the caller's own list object, and the greeting is inserted into it.
     */
    private List<Message> mMessages = new ArrayList<Message>();
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ImageLoader imageLoader;
    private Organization organization;
    /**
     * Stays null when the two-argument constructor is used, and is passed as is to
     * Message.createEmptyMessage.
     */
    private String greeting;

    public MessageListAdapter(Context context, Organization organization) {
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The shared loader instance that loadImage uses for message pictures.
        imageLoader = ImageLoader.getInstance();
        this.organization = organization;
    }

    /**
     * @param greeting default greeting shown as the first message
     */
    public MessageListAdapter(Context context, Organization organization, String greeting) {
        this(context, organization);
        this.greeting = greeting;
    }

    /**
     * Scans the whole list, so each add costs time linear in its size. A message counts as a
     * duplicate only when both its remote_id and an existing one are non-empty and equal, so any
     * message with a null or empty remote_id is always appended.
     */
    public void addMessage(Message message) {
        for(Message m: mMessages) {
            if (m.remote_id != null && !m.remote_id.isEmpty() &&
                    message.remote_id != null && !message.remote_id.isEmpty() &&
                    m.remote_id.equals(message.remote_id)) {
                Log.d("MESSAGES", "Duplicated message!");
                return;
            }
        }
        mMessages.add(message);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Message getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable: upDateEntries inserting the greeting
        // at 0 shifts every id by one.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of TYPE_ constants above, or a type of 6 would fall outside the
        // list's recycled-view pools.
        return 7;
    }

    @Override
    public int getItemViewType(int position) {
        Message msg = getItem(position);
        // Cases are checked in this order: recognized system action, then client versus user side,
        // and on each side image before plain text, with anything else taken as an icon row. For
        // example, a client message that is neither image nor plain text gives TYPE_CLIENT_ICON
        // (5).
        return msg.isSystem() && SystemMessageAction.isAnAction(msg.content)
                    ? TYPE_SYSTEM_MSG :
                msg.isClient() ? (msg.isImage() ? TYPE_CLIENT_IMAGE : msg.isPlainText() ? TYPE_CLIENT_PLAIN : TYPE_CLIENT_ICON)
                : (msg.isImage() ? TYPE_USER_IMAGE : msg.isPlainText() ? TYPE_USER_PLAIN : TYPE_USER_ICON);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type is worked out before the row is fetched so that setupUIReferences can reject a
        // recycled row built for another layout.
        int msgType = getItemViewType(position);
        final Message msg = getItem(position);
        final View view = setupUIReferences(convertView, parent, msgType, msg);
        // The holder was attached as the tag by setupUIReferences, either now or when this row was
        // first inflated.
        MessageViewHolder holder = (MessageViewHolder) view.getTag();

        Log.d(TAG, "Processing: Msg " + msg.getId() + " type: " +
                msg.content_type + " content: " + msg.content + " messageType:  " + msgType);

        if (msgType == TYPE_SYSTEM_MSG) {
            // Fills the system_message format string with the sender's name and the localized
            // action label.
            String action = SystemMessageAction.get(mContext, msg.content);
            String systemText = mContext.getString(R.string.system_message, msg.person_name, action);
            holder.systemMessage.setText(systemText);
            // Visibility is set on both branches because a recycled system row may still show the
            // note from a "closed" message.
            if (msg.content.equals("closed")) {
                holder.systemAclaration.setVisibility(View.VISIBLE);
            } else {
                holder.systemAclaration.setVisibility(View.GONE);
            }
        } else {
            // Only client layouts define ivSentCheck, so the sending status is set for client rows
            // alone; on a user row that view would be null.
            setupCommonData(msg, holder);
            if (msg.isClient()) {
                setupSendingStatus(msg, holder);
            }
            // Plain-text rows need nothing beyond name, time and content. The rest show either a
            // picture or an attachment icon with its button.
            if (!msg.isPlainText()) {
                if(msg.isImage()) {
                    setupImage(msg, holder);
                }else{
                    setupAttachment(msg, holder);
                }
            }
        }
        return view;
    }

    /**
     * A non-null list replaces the current one, and the greeting goes in at index 0 of that same
     * list object. With null the current list is kept and a greeting is appended at its end, so
     * each null call adds one more greeting.
     */
    public void upDateEntries(List<Message> conversations) {
        // Default greeting message
        Message default_greeting = getDefaultGreeting();

        if(conversations != null) {
            mMessages = conversations;
            mMessages.add(0, default_greeting);
        }else {
            // Add greeting the first time there is no messages to show
            mMessages.add(default_greeting);
        }
        notifyDataSetChanged();
    }

    /**
     * Builds the greeting as a plain-text message with who set to "user". Avatar and name come
     * from the organization when there is one; otherwise they keep whatever createEmptyMessage
     * gave.
     */
    private Message getDefaultGreeting() {
        Message default_greeting = Message.createEmptyMessage(greeting);
        default_greeting.setWho("user");
        default_greeting.setContentType(Message.CONTENT_TYPE_PLAINTEXT);
        if (organization != null) {
            default_greeting.setPersonAvatar(organization.getLogo());
            default_greeting.person_name = organization.getName();
        }
        return default_greeting;
    }

    /**
     * Made anew on each bind and holds the message and holder of that bind, so progress and button
     * changes go to the views the holder holds.
     */
    private class OnMessageClickListener implements View.OnClickListener {
        private Message mMessage;
        private MessageViewHolder mHolder;

        OnMessageClickListener(Message msg, MessageViewHolder holder) {
            mMessage = msg;
            mHolder = holder;
        }
        @Override
        public void onClick(View view) {
            // Images open their cached file. For everything else the checks below are separate
            // ifs, not else-ifs, so one message that matches more than one of them runs each
            // matching action.
            if (mMessage.isImage()) {
                OpenIntentHelper.openMedia(mMessage.imageCacheFile(), mMessage);
            }else{
                if (mMessage.isPDF()) {
                }
                if (mMessage.isDownloadable()) {
                    // The attachment button works as a three-way toggle: open a finished file,
                    // cancel a running download (downloadId above 0), or start one.
                    if (mMessage.isDownloaded()) {
                        OpenIntentHelper.openMedia(mMessage.mediaFilePath(), mMessage);
                    } else {
                        if (mMessage.downloadId > 0) {
                            Log.d(TAG, "Cancel file now!");
                            cancelDownload();
                        } else {
                            Log.d(TAG, "Download file!");
                            downloadFile();
                        }
                    }
                }
                if (mMessage.isPolygon()) {
                    Intent i = new Intent(MessageListAdapter.this.mContext,
                            ViewPolygonActivity.class);
                    // The raw message content goes to ViewPolygonActivity unparsed, under the
                    // "points" extra.
                    i.putExtra("points", mMessage.content);
                    MessageListAdapter.this.mContext.startActivity(i);
                }
                if (mMessage.isGeoJSON() && !mMessage.isPolygon()) {
                    try {
                        GeoJSON geo = new Gson().fromJson(mMessage.content, GeoJSON.class);
                        // GeoJSON stores a position as [longitude, latitude], so index 1, the
                        // latitude, is passed first. A parse failure or a short array is caught
                        // and only printed, and the tap then does nothing.
                        OpenIntentHelper.openGeoLocation(geo.getCoordinates()[1], geo.getCoordinates()[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        private void cancelDownload() {
            DownloadHelper downHelper = new DownloadHelper(MessageListAdapter.this.mContext);
            downHelper.cancel(mMessage.downloadId);
            // Zeroing the id and clearing downloading makes the polling loop in
            // scheduleProgressCheck stop and lets the next bind show the open text.
            mMessage.downloadId = 0L;
            mMessage.downloading = false;
            mHolder.bnOpenAttachment.setText(mMessage.getAttachmentOpenTextResourceId());
            mHolder.pbLoadingMedia.setVisibility(View.GONE);
        }

        private void downloadFile() {
            String file = mMessage.mediaFilePath();
            // An empty target path gives nowhere to save the file, so the tap then does nothing.
            if (!file.isEmpty()) {
                DownloadHelper downHelper = new DownloadHelper(MessageListAdapter.this.mContext);
                downHelper.setSourceURL(mMessage.content);
                // The download id is stored on the message, not the row, so when a recycled row is
                // bound again setupAttachment can see the download is still running and resume the
                // progress display.
                mMessage.downloadId = downHelper.download(file);
                mHolder.bnOpenAttachment.setText(R.string.cancel_dowload);
                mHolder.pbLoadingMedia.setVisibility(View.VISIBLE);
                scheduleProgressCheck(mHolder.pbLoadingMedia, mMessage, mHolder.bnOpenAttachment);
            }
        }
    }

    /**
     * Fields a layout does not contain stay null. messageType records which layout the row was
     * inflated from so setupUIReferences can tell whether a recycled row fits.
     */
    private class MessageViewHolder {
        public int messageType;
        public TextView tvTime;
        public ImageView ivImage;
        public Button bnOpenAttachment;
        public TextView tvName;
        public TextView tvContent;
        public ImageView ivSentCheck;
        public ImageView tvUserAvatar;
        public TextView systemMessage;
        public ProgressBar pbLoadingMedia;
        public TextView systemAclaration;
    }

    private View setupUIReferences(View rowView, ViewGroup parent, int messageType, final Message msg) {
        // Starting at true covers a null rowView, which must always be inflated.
        boolean createNewView = true;
        if (rowView != null) {
            MessageViewHolder holder = (MessageViewHolder) rowView.getTag();
            // A recycled row of another type is dropped and a new one inflated, since its holder
            // lacks the views this type needs.
            if(holder.messageType != messageType) {
                createNewView = true;
            }else{
                createNewView = false;
            }
        }

        if(createNewView) {
            MessageViewHolder viewholder = new MessageViewHolder();
            switch (messageType) {
                case TYPE_USER_PLAIN:
                    rowView = mLayoutInflater.inflate(R.layout.message_item_user_plain, null);
                    viewholder.tvName = (TextView) rowView.findViewById(R.id.tvUserName);
                    viewholder.tvTime = (TextView) rowView.findViewById(R.id.tvUserMessageTime);
                    viewholder.tvContent = (TextView) rowView.findViewById(R.id.tvUserMessage);
                    viewholder.tvUserAvatar = (ImageView) rowView.findViewById(R.id.tvUserImage);
                    break;
                case TYPE_USER_IMAGE:
                    rowView = mLayoutInflater.inflate(R.layout.message_item_user_image, null);
                    viewholder.pbLoadingMedia = (ProgressBar) rowView.findViewById(R.id.pbMediaProgressFullImage);
                    viewholder.tvName = (TextView) rowView.findViewById(R.id.tvUserNameFullImage);
                    viewholder.tvTime = (TextView) rowView.findViewById(R.id.tvUserMessageTimeFullImage);
                    viewholder.ivImage = (ImageView) rowView.findViewById(R.id.ivUserFullImage);
                    break;
                case TYPE_USER_ICON:
                    rowView = mLayoutInflater.inflate(R.layout.message_item_user_icon, null);
                    viewholder.tvName = (TextView) rowView.findViewById(R.id.tvUserNameIcon);
                    viewholder.tvTime = (TextView) rowView.findViewById(R.id.tvUserMessageTimeIcon);
                    viewholder.ivImage = (ImageView) rowView.findViewById(R.id.ivUserIcon);
                    viewholder.pbLoadingMedia = (ProgressBar) rowView.findViewById(R.id.pbUMediaProgressIcon);
                    viewholder.bnOpenAttachment = (Button) rowView.findViewById(R.id.bnOpenAttachment);
                    break;
                case TYPE_CLIENT_PLAIN:
                    rowView = mLayoutInflater.inflate(R.layout.message_item_client_plain, null);
                    viewholder.tvName = (TextView) rowView.findViewById(R.id.tvClientName);
                    viewholder.tvTime = (TextView) rowView.findViewById(R.id.tvClientMessageTime);
                    viewholder.tvContent = (TextView) rowView.findViewById(R.id.tvClientMessage);
                    viewholder.ivSentCheck = (ImageView) rowView.findViewById(R.id.ivSentCheck);
                    break;
                case TYPE_CLIENT_IMAGE:
                    rowView = mLayoutInflater.inflate(R.layout.message_item_client_image, null);
                    viewholder.pbLoadingMedia = (ProgressBar) rowView.findViewById(R.id.pbClientMediaProgressFullImage);
                    viewholder.tvName = (TextView) rowView.findViewById(R.id.tvClientNameFullImage);
                    viewholder.tvTime = (TextView) rowView.findViewById(R.id.tvClientMessageTimeFullImage);
                    viewholder.ivImage = (ImageView) rowView.findViewById(R.id.ivClientFullImage);
                    viewholder.ivSentCheck = (ImageView) rowView.findViewById(R.id.ivSentCheckFullImage);
                    break;
                case TYPE_CLIENT_ICON:
                    rowView = mLayoutInflater.inflate(R.layout.message_item_client_icon, null);
                    viewholder.ivImage = (ImageView) rowView.findViewById(R.id.ivClientIcon);
                    viewholder.tvTime = (TextView) rowView.findViewById(R.id.tvClientMessageTimeIcon);
                    viewholder.tvName = (TextView) rowView.findViewById(R.id.tvClientNameIcon);
                    viewholder.ivSentCheck = (ImageView) rowView.findViewById(R.id.ivSentCheckIcon);
                    viewholder.pbLoadingMedia = (ProgressBar) rowView.findViewById(R.id.pbCMediaProgressIcon);
                    viewholder.bnOpenAttachment = (Button) rowView.findViewById(R.id.bnClientOpenAttachment);
                    break;
                case TYPE_SYSTEM_MSG:
                    rowView = mLayoutInflater.inflate(R.layout.message_item_system, null);
                    viewholder.systemMessage = (TextView) rowView.findViewById(R.id.tvSystemMessage);
                    viewholder.systemAclaration = (TextView) rowView.findViewById(R.id.tvAclaration);
                    break;
            }

            // The type is stored in the holder before it becomes the tag, so the next recycle
            // check can compare against it.
            viewholder.messageType = messageType;
            rowView.setTag(viewholder);
        }
        return rowView;
    }

    private void setupCommonData(Message msg, MessageViewHolder holder) {
        // Every non-system layout sets tvName, so it is non-null here; person_name must be
        // non-null too, as it is dereferenced below.
        Log.d(TAG, holder.tvName.toString() + ": " + msg.person_name);
        // A sender named "System", in any letter case, is shown under the organization's name.
        if (msg.person_name.equalsIgnoreCase("System")) {
            holder.tvName.setText(organization.getName());
        } else {
            holder.tvName.setText(msg.person_name);
        }
        holder.tvTime.setText(msg.repliedTimeAgo());
        // Only the plain-text layouts have a content view; image and icon rows skip this.
        if (holder.tvContent != null) {
            holder.tvContent.setText(msg.content);
        }
        setupUserImage(msg, holder);
    }

    /**
     * Only the user plain layout sets tvUserAvatar. A tag keyed by R.id.ivUserIcon keeps the URL
     * now on screen so that binding the same avatar again skips reloading it. The tag is written
     * only when loading completes, so a second bind while a load is still running starts another
     * load.
     */
    private void setupUserImage(final Message msg, final MessageViewHolder holder) {
        if (holder.tvUserAvatar != null) {
            String image = msg.person_avatar;
            if (image != null && !image.equals("")) {
                Object tag = holder.tvUserAvatar.getTag(R.id.ivUserIcon);
                if (tag == null || !tag.equals(image)) {
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.loadImage(image, new ImageLoadingListener() {
                        @Override public void onLoadingStarted(String imageUri, View view) {}
                        @Override public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
                        @Override public void onLoadingCancelled(String imageUri, View view) {}

                        @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The loaded bitmap is rounded before display, and the tag records the
                            // URL only after the picture is actually shown.
                            holder.tvUserAvatar.setImageBitmap(RoundImageHelper.getRoundedCornerBitmap(loadedImage));
                            holder.tvUserAvatar.setTag(R.id.ivUserIcon, imageUri);
                        }
                    });

                }
            } else {
                // Clearing the picture and setting the tag to "" makes the next non-empty avatar
                // always differ from the tag and load.
                holder.tvUserAvatar.setImageDrawable(null);
                holder.tvUserAvatar.setTag(R.id.ivUserIcon, "");
            }
        }
    }

    private void setupSendingStatus(Message msg, MessageViewHolder holder) {
        // Any other status leaves the icon as it was.
        switch(msg.status) {
            case Message.STATUS_OK:
                holder.ivSentCheck.setImageResource(R.drawable.check);
                break;
            case Message.STATUS_SENDING:
                holder.ivSentCheck.setImageResource(R.drawable.waiting);
                break;
            case Message.STATUS_FAILED:
                holder.ivSentCheck.setImageResource(R.drawable.failed);
                break;
        }
    }

    private void setupImage(Message msg, MessageViewHolder holder) {
        // The image the row now shows, so that a late one for its previous message is not set.
        holder.ivImage.setTag(msg.content);
        // User images always load. Client images load only once they are sent.
        if(!msg.isClient() || msg.status == Message.STATUS_OK) {
            try {
                loadImage(msg, holder);
                // Set only when loadImage returns normally, so an image that throws while being
                // set up is not clickable.
                holder.ivImage.setOnClickListener(new OnMessageClickListener(msg, holder));
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Can't load image");
            }
        }
    }

    private void setupAttachment(Message msg, MessageViewHolder holder) {
        // The icon comes from the message's own kind, and every bind sets a new click listener
        // holding the current message and holder.
        holder.ivImage.setImageResource(msg.getMessageDrawableId());
        holder.bnOpenAttachment.setOnClickListener(new OnMessageClickListener(msg, holder));
        // Binding the row ends the progress check it ran before.
        holder.bnOpenAttachment.setTag(null);
        // A nonzero downloadId means a download is still under way, so the progress display and
        // cancel text come back and polling restarts, since clearing the tag above ended any
        // earlier check.
        if (msg.downloadId > 0) {
            Log.d(TAG, "setupAttachment downloadId: " + msg.downloadId + " msg: " + msg.server_id);
            holder.bnOpenAttachment.setText(R.string.cancel_dowload);
            holder.pbLoadingMedia.setVisibility(View.VISIBLE);
            scheduleProgressCheck(holder.pbLoadingMedia, msg, holder.bnOpenAttachment);
        } else {
            // With no download, the button is shown again in case a finished check had changed it,
            // and it gets the message's open text.
            holder.bnOpenAttachment.setVisibility(View.VISIBLE);
            holder.pbLoadingMedia.setVisibility(View.GONE);
            holder.bnOpenAttachment.setText(msg.getAttachmentOpenTextResourceId());
        }
    }

    /**
     * Polls download progress on a background thread for as long as msg.downloading stays true,
     * posting each reading to the UI thread through the progress bar. The loop ends when that flag
     * is cleared, either by cancelDownload or by a posted check that sees 100 (a failed download
     * reads 100 too), or when the row is bound again, as its button then no longer holds this check.
     */
    private void scheduleProgressCheck(final ProgressBar pb, final Message msg, final Button bn) {
        // A fresh token per call; the loop compares it by identity with the button's tag, so
        // setting a new tag or null ends this check.
        final Object check = new Object();
        bn.setTag(check);
        // Raised before the thread starts, so a cancel that comes first is not undone.
        msg.downloading = true;
        new Thread(new Runnable() {
          @Override
          public void run() {
              // Both exit conditions are read on this background thread; each pass reads progress
              // once and posts it, with no pause between passes.
              while (msg.downloading && bn.getTag() == check) {
                  final int dl_progress = DownloadHelper.getProgress(msg.downloadId);
                  // Views may only be touched on the UI thread, so each reading is posted to the
                  // progress bar's queue.
                  pb.post(new Runnable() {
                      @Override
                      public void run() {
                          pb.setProgress(dl_progress);
                          // Several posted readings of 100 can be queued at once, and rechecking
                          // downloading lets only the first one reset the message and the row.
                          if(dl_progress == 100 && msg.downloading) {
                              msg.downloadId = 0L;
                              msg.downloading = false;
                              pb.setVisibility(View.GONE);
                              bn.setText(msg.getAttachmentOpenTextResourceId());
                              bn.setVisibility(View.VISIBLE);
                              Log.d(TAG, "Finished downloading msg id " + msg.server_id);
                          }
                      }
                  });
              }
          }
        }).start();
    }

    private void loadImage(final Message msg, final MessageViewHolder holder) {
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory, and
        // IN_SAMPLE_INT decodes at a whole-number scale-down factor.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheOnDisc()
            .cacheInMemory()
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .showImageOnFail(R.drawable.ic_launcher)
            .cacheOnDisc()
            .showStubImage(R.drawable.img_placeholder)
            .displayer(new PreviewBitmapDisplayer())
            .build();
        // The decode target: the loader scales the picture toward 240 by 180, so the bitmap stays
        // small however large the source is.
        ImageSize size = new ImageSize(240, 180);
        // This call loads a bitmap without binding it to a view, so the listener below must show
        // it on the row itself.
        imageLoader.loadImage(msg.content, size, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Shown when loading starts and hidden again in each of the three closing
                // callbacks.
                holder.pbLoadingMedia.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The row's image tag was set to its current URL in setupImage, so a bitmap that
                // arrives after the row was rebound to another message is dropped.
                if (imageUri.equals(holder.ivImage.getTag())) {
                    holder.pbLoadingMedia.setVisibility(View.GONE);
                    holder.ivImage.setImageBitmap(loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                holder.pbLoadingMedia.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                holder.pbLoadingMedia.setVisibility(View.GONE);
            }
        });
    }
}
