/*
 * Shows organizations in a RecyclerView, sorted by OrganizationComparator and optionally narrowed
 * by a case-insensitive name filter. The adapter keeps a full list and a filtered list that is
 * null while no filter is active, and getItem and getItemCount read whichever is in use. Binding
 * sets the name, the expand and collapse icons and the inquiries panel from each organization's
 * showing-inquiries flag, then loads the logo asynchronously. A row click either starts a new
 * conversation or toggles the inquiries panel, and a logo click opens the organization profile.
 * The expanded state lives on the Organization model, so a recycled row is restored on its next
 * bind.
 */
package com.quaralix.quaralix.adapters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaralix.quaralix.R;
import com.quaralix.quaralix.comparators.OrganizationComparator;
import com.quaralix.quaralix.conversation_support.NewConversationCreator;
import com.quaralix.quaralix.core.activities.OrganizationProfileActivity;
import com.quaralix.quaralix.core.customcomponents.InquiriesLayout;
import com.quaralix.quaralix.models.Organization;
import com.quaralix.quaralix.support.RoundImageHelper;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class OrganizationListAdapter extends RecyclerView.Adapter<OrganizationListAdapter.ViewHolder> {
    private static final String LOG_TAG = OrganizationListAdapter.class.getSimpleName();
    /**
     * Full, sorted list owned by the adapter; setData replaces its contents rather than keeping
     * the caller's list.
     */
    private List<Organization> organizations = new ArrayList<>();
    /**
     * Null means no filter is active. A non-null list, even an empty one, is what the adapter
     * shows, so a filter with no matches shows zero rows.
     */
    private List<Organization> filterOrganizations = null;
    /**
     * Last non-empty filter text, kept so setData can apply it again to new data; clearFilter
     * leaves it in place, but it is only used while the filtered list is non-null.
     */
    private String filterString;
    /**
     * Supplies the Activity for loading inquiries, starting conversations and opening the profile.
     */
    private Fragment fragment;

    public OrganizationListAdapter(Fragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * A null argument keeps the current data but still re-sorts it and refreshes the list. An
     * active name filter is applied again to the new data.
     */
    public void setData(List<Organization> data) {
        if (data != null) {
            this.organizations.clear();
            this.organizations.addAll(data);
        }
        // Sorting happens before the filter is reapplied, and filter walks this list in order, so
        // filtered rows keep the sorted order too.
        Collections.sort(this.organizations, new OrganizationComparator());
        if (filterOrganizations != null) {
            filter(filterString);
        }
        notifyDataSetChanged();
    }

    public Organization getItem(int i) {
        // Positions index the active list: with 10 organizations and 3 matching the filter,
        // positions 0 to 2 map into the filtered list only.
        return filterOrganizations != null ? filterOrganizations.get(i) : organizations.get(i);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.organization_item, viewGroup, false);
        return new ViewHolder(item);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Organization organization = getItem(position);
        holder.organization = organization;
        holder.name.setText(organization.name);
        // Reset on every bind so a recycled row never keeps a colour set elsewhere.
        holder.name.setTextColor(Color.parseColor("#000000"));
        // Three states: inquiries shown, inquiries hidden, or no inquiries, in which case both
        // icons are hidden.
        if (organization.isHasInquiries()) {
            if (organization.showingInquiries()) {
                holder.iconExpandInquiries.setVisibility(View.INVISIBLE);
                holder.iconCollapseInquiries.setVisibility(View.VISIBLE);
                holder.collapsableItem.setVisibility(View.VISIBLE);
                // Reloaded on each bind so a recycled row shows this organization's inquiries
                // rather than those of the one bound before.
                holder.inquiriesLayout.loadInquiries(fragment.getActivity(), organization);
            } else {
                holder.iconExpandInquiries.setVisibility(View.VISIBLE);
                holder.iconCollapseInquiries.setVisibility(View.INVISIBLE);
                holder.collapsableItem.setVisibility(View.GONE);
            }
        } else {
            // no inquiries, hide the collapsable layout
            holder.collapsableItem.setVisibility(View.GONE);
            holder.iconExpandInquiries.setVisibility(View.INVISIBLE);
            holder.iconCollapseInquiries.setVisibility(View.INVISIBLE);
        }

        // load logo
        String image = organization.logo;
        // Cleared before the async load so a recycled row does not show the previous
        // organization's logo; a null or empty logo leaves the icon blank.
        holder.icon.setImageDrawable(null);
        if (image != null && !image.equals("")) {
            final ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.loadImage(image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {}

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // A logo that comes after the row was bound to another organization is not shown.
                    if (imageUri.equals(holder.organization.logo)) {
                        holder.icon.setImageBitmap(RoundImageHelper.getRoundedCornerBitmap(loadedImage));
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {}
            });
        }
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so it changes whenever the list is sorted or filtered.
        return i;
    }

    @Override
    public int getItemCount() {
        return filterOrganizations != null ? filterOrganizations.size() : organizations.size();
    }

    /**
     * Adapter layout filter of organizations by name
     *
     * @param matchString String to filter name
     */
    public void filter(String matchString) {
        // Null or empty text removes the filter instead of building a list that matches
        // everything.
        if ((matchString == null) || (matchString.equals(""))) {
            clearFilter();
            return;
        }

        filterOrganizations = new ArrayList<>();
        filterString = matchString;

        for (Organization o : organizations) {
            // Pattern.quote makes characters such as "." or "(" match literally, and find accepts
            // the text anywhere in the name, so "co" matches "Acme Corp".
            if (Pattern.compile(Pattern.quote(matchString), Pattern.CASE_INSENSITIVE).matcher(o.name).find()) {
                filterOrganizations.add(o);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only the filtered list is dropped; the full list is untouched, so every organization shows
     * again.
     */
    public void clearFilter() {
        filterOrganizations = null;
        notifyDataSetChanged();
    }

    /**
     * Inner classes
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on each bind and read at click time and in the logo callback, since the listeners
         * are attached once in the constructor and outlive any single binding.
         */
        Organization organization;

        InquiriesLayout inquiriesLayout;
        ImageView icon;
        TextView name;
        ImageView iconCollapseInquiries;
        ImageView iconExpandInquiries;
        View collapsableItem;

        public ViewHolder(View itemView) {
            super(itemView);

            // Setup view components
            this.icon = (ImageView) itemView.findViewById(R.id.organizationLogo);
            this.name = (TextView) itemView.findViewById(R.id.organizationName);
            this.iconCollapseInquiries = (ImageView) itemView.findViewById(R.id.icon_hide_inquiries);
            this.iconExpandInquiries = (ImageView) itemView.findViewById(R.id.icon_show_inquiries);
            this.collapsableItem = itemView.findViewById(R.id.collapsable_item);
            this.inquiriesLayout = (InquiriesLayout) itemView.findViewById(R.id.inquiries_layout);

            // Setup listeners
            setListeners(itemView);
        }

        private void setListeners(View itemView) {
            // OnClickListener
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only organizations without inquiries open a conversation; the rest expand or
                    // collapse their inquiries panel.
                    if (!organization.isHasInquiries()) {
                        // Organization doesn't have inquiries, open quick chat
                        NewConversationCreator.getInstance().create(fragment.getActivity(), organization);
                    } else {
                        // Show Inquiries
                        showInquiries(organization);
                    }
                }
            });

            // OnClick in the organization logo, open organization profile
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(fragment.getActivity(), OrganizationProfileActivity.class);
                    // The whole bound Organization object, not a separate id value, is stored
                    // under the key organization_id.
                    intent.putExtra("organization_id", organization);
                    fragment.getActivity().startActivity(intent);
                }
            });
        }

        /**
         * Decides by the model flag rather than by the current visibility, and updates that flag,
         * so onBindViewHolder shows the same state after the row is recycled.
         */
        private void showInquiries(Organization organization) {
            if (!organization.showingInquiries()) {
                iconExpandInquiries.setVisibility(View.INVISIBLE);
                iconCollapseInquiries.setVisibility(View.VISIBLE);

                // Made visible before the fade-in starts, otherwise the animation would play on a
                // view that is GONE.
                this.collapsableItem.setVisibility(View.VISIBLE);

                YoYo.with(Techniques.FadeInDown)
                        .duration(300)
                        .playOn(collapsableItem);
                organization.setShowingInquiries(true);
                inquiriesLayout.loadInquiries(fragment.getActivity(), organization);
            } else {
                iconCollapseInquiries.setVisibility(View.INVISIBLE);
                iconExpandInquiries.setVisibility(View.VISIBLE);

                // On collapse the panel is set to GONE only when the fade-out ends, so the 300 ms
                // animation stays visible.
                YoYo.with(Techniques.FadeOutUp)
                        .withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {}

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                collapsableItem.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {}

                            @Override
                            public void onAnimationRepeat(Animator animation) {}
                        })
                        .duration(300)
                        .playOn(collapsableItem);
                // The flag is cleared at once, before the animation finishes, so a rebind during
                // the fade already uses the collapsed state.
                organization.setShowingInquiries(false);
            }
        }
    }
}
