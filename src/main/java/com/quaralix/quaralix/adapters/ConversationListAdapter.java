/*
 * Shows conversations as list rows. Each row has an unread-count badge, a direction arrow, the
 * organization logo, a last-message preview, a title and a relative time. upDateEntries replaces
 * the conversation list and the organization map, sorts the conversations with
 * ConversationsDateComparator and refreshes the view; getView then reads conversations by
 * position. Rows are recycled through a view holder kept in the row's tag. Logos load
 * asynchronously through the shared ImageLoader, and the ImageView's tag keeps stale results from
 * being shown.
 */
package com.quaralix.quaralix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaralix.quaralix.R;
import com.quaralix.quaralix.comparators.ConversationsDateComparator;
import com.quaralix.quaralix.models.Conversation;
import com.quaralix.quaralix.models.Message;
import com.quaralix.quaralix.models.Organization;
import com.quaralix.quaralix.models.SystemMessageAction;
import com.quaralix.quaralix.support.RoundImageHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationListAdapter extends BaseAdapter {
    /**
     * Compared case-insensitively with conversation.status to prefix the time text with the closed
     * label.
     */
    public final static String CLOSED_CONVERSATION = "Closed";

    private List<Conversation> mConversations;
    /**
     * Keyed by conversation.organization_id. A conversation with no entry gets no logo, and its
     * title falls back to the issue or an empty string.
     */
    private Map<Long, Organization> mOrganizations;

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    private class ConversationViewHolder{
        TextView lastMsgText;
        TextView messageCountText;
        FrameLayout frameMessageCount;
        ImageView imgConversationType;
        ImageView imgConversationWay;
        TextView lastMessageTime;
        TextView lastMessageOwner;
    }

    /**
     * Starts with an empty list and map, so getCount is 0 until upDateEntries supplies data.
     */
    public ConversationListAdapter(Context context){
        mConversations = new ArrayList<Conversation>();
        mOrganizations = new HashMap<Long, Organization>();
        mContext = context;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mConversations.size();
    }

    @Override
    public Conversation getItem(int position) {
        return mConversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a conversation's id changes whenever the list is
        // re-sorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Views are inflated and looked up only for new rows. Recycled rows reuse the holder
        // stored in their tag, so every field below must be set on every call.
        if (rowView == null) {
            rowView = mLayoutInflater.inflate(R.layout.conversation_item, parent, false);
            ConversationViewHolder viewHolder = new ConversationViewHolder();
            viewHolder.lastMsgText = (TextView) rowView.findViewById(R.id.lastMessageText);
            viewHolder.imgConversationType = (ImageView) rowView.findViewById(R.id.imgConversationType);
            viewHolder.imgConversationWay = (ImageView) rowView.findViewById(R.id.imgConversationWay);
            viewHolder.frameMessageCount = (FrameLayout) rowView.findViewById(R.id.frameMessageCount);
            viewHolder.messageCountText = (TextView) rowView.findViewById(R.id.messageCountText);
            viewHolder.lastMessageTime = (TextView) rowView.findViewById(R.id.conversationLastMessageTime);
            viewHolder.lastMessageOwner = (TextView) rowView.findViewById(R.id.conversationLastMessageOwner);
            rowView.setTag(viewHolder);
        }

        ConversationViewHolder holder = (ConversationViewHolder) rowView.getTag();
        Conversation conversation = getItem(position);

        int msgCount = conversation.getUnreadCount();
        holder.messageCountText.setText(Integer.toString(msgCount));
        // The count text is set even when it is zero. INVISIBLE hides the badge but keeps its
        // layout space.
        if (msgCount > 0){
            holder.frameMessageCount.setVisibility(View.VISIBLE);
        }else{
            holder.frameMessageCount.setVisibility(View.INVISIBLE);
        }

        // arrow_right when the conversation is not replied by me, arrow_left when it is.
        if(!conversation.repliedByMe()){
            holder.imgConversationWay.setImageResource(R.drawable.arrow_right);
        }else{
            holder.imgConversationWay.setImageResource(R.drawable.arrow_left);
        }

        setConversationTitle(position, holder.lastMsgText, holder.lastMessageOwner, holder.imgConversationType);

        Message msg = conversation.getLast_message();

        // With no last message the time is blanked, so a recycled row does not show the previous
        // row's time. A closed conversation reads as the closed string, then " - ", then the
        // replied-ago text.
        if(msg != null){
            String replied = conversation.getLast_message().repliedTimeAgo();
            if(conversation.status.equalsIgnoreCase(CLOSED_CONVERSATION)) {
                holder.lastMessageTime.setText(mContext.getString(R.string.closed) + " - " + replied);
            } else {
                holder.lastMessageTime.setText(replied);
            }
        }else{
            holder.lastMessageTime.setText("");
        }

        return rowView;
    }

    private void setConversationTitle(int position, TextView lastMsgTextView, TextView titleTextView, final ImageView imgConversationType){
        Conversation conversation = getItem(position);
        Organization organization = mOrganizations.get(conversation.organization_id);

        // A missing organization gives "", and a null logo also fails the check below, so in both
        // cases the loader is skipped and the cleared image stays.
        String image = organization == null? "" : organization.logo;
        // Cleared first so a recycled row does not keep the previous conversation's logo while the
        // new one loads. The tag holds the logo the row now shows, so a late one is not set.
        imgConversationType.setImageDrawable(null);
        imgConversationType.setTag(image);

        if(image != null && !image.equals("")){
            ImageLoader imageLoader = ImageLoader.getInstance();
            // loadImage does not bind the bitmap to a view, so onLoadingComplete sets it itself,
            // after the tag check.
            imageLoader.loadImage(image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    // Example: a row shows logo A and is then recycled for logo B before A
                    // finishes. The tag is now B, so A's completion fails the match and is
                    // ignored.
                    if (imageUri.equals(imgConversationType.getTag())) {
                        imgConversationType.setImageBitmap(RoundImageHelper.getRoundedCornerBitmap(bitmap));
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }

        Message msg = conversation.getLast_message();
        // The preview is empty when there is no last message or the message has no title.
        if(msg == null){
            lastMsgTextView.setText("");
        }else if(msg.getMessageTitle() != null) {
            String messageText = msg.getMessageTitle();

            // A system message whose content is a known action is shown as the system_message
            // string, filled with the sender's name and the action text from
            // SystemMessageAction.get.
            if (msg.isSystem() && SystemMessageAction.isAnAction(msg.content)) {
                String action = SystemMessageAction.get(mContext, msg.content);
                messageText = mContext.getString(R.string.system_message, msg.person_name, action);
            }

            lastMsgTextView.setText(messageText);
        }else{
            lastMsgTextView.setText("");
        }

        // Title priority: a non-empty issue first, then the organization name, else empty.
        if(conversation.issue != null && !conversation.issue.equals("")){
            titleTextView.setText(conversation.issue);
        }else if(organization != null){
            titleTextView.setText(organization.name);
        }else{
            titleTextView.setText("");
        }
    }

    /**
     * A null list leaves all state untouched, including the organizations, even if that map is
     * non-null. Otherwise the caller's list is kept and sorted in place, so the caller sees the
     * new order.
     */
    public void upDateEntries(List<Conversation> conversations, Map<Long, Organization> organizations){
        if(conversations != null){
            mOrganizations = organizations;
            mConversations = conversations;
            Collections.sort(mConversations, new ConversationsDateComparator());
            notifyDataSetChanged();
        }
    }

    /**
     * Empties the held collections in place; after upDateEntries these are the very objects that
     * were passed in.
     */
    public void clear(){
        mOrganizations.clear();
        mConversations.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the held list in display order, so index i here matches getItem(i).
     */
    public List<Conversation> getItems(){
        return mConversations;
    }
}
