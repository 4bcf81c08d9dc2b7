/*
 * Loads an organization's inquiries and shows them as a vertical list of tappable rows.
 * loadInquiries stores the context and organization, shows a centred spinner and fetches fresh
 * organization details. When the fetch finishes, showInquiries replaces the spinner with one row
 * per inquiry, sorted by InquiryComparator. Tapping a row starts a new conversation for that
 * organization and inquiry.
 */
package com.quaralix.quaralix.core.customcomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaralix.quaralix.R;
import com.quaralix.quaralix.comparators.InquiryComparator;
import com.quaralix.quaralix.conversation_support.NewConversationCreator;
import com.quaralix.quaralix.models.Inquiry;
import com.quaralix.quaralix.models.Organization;
import com.quaralix.quaralix.network.LTCallback;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class InquiriesLayout extends RelativeLayout {
    private static final String LOG_TAG = InquiriesLayout.class.getSimpleName();

    private LinearLayout inquiriesLinearLayout;
    private Context context;
    private Organization organization;
    private View progressBar;
    /**
     * One listener is shared by every row; it finds out which inquiry was tapped from the tag that
     * showInquiries sets on each row.
     */
    private View.OnClickListener openConversation = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openConversation((Inquiry) v.getTag());
        }
    };
    /**
     * Layout resource id applied to each row. It stays 0 until setItemBackground is called, and it
     * only affects rows built after that call.
     */
    private int itemBackground;

    public InquiriesLayout(Context context) {
        super(context);
    }

    public InquiriesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InquiriesLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void openConversation(Inquiry inquiry) {
        NewConversationCreator.getInstance().create(context, organization, inquiry);
    }

    /**
     * Must run before any row is tapped, because openConversation reads the context and
     * organization stored here.
     */
    public void loadInquiries(Context context, Organization organization) {
        this.context = context;
        this.organization = organization;

        // The spinner does not need to be removed by hand later: removeAllViews in showInquiries
        // takes it out along with everything else.
        progressBar = new ProgressBar(getContext());
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBarParams.addRule(CENTER_IN_PARENT, TRUE);
        progressBar.setLayoutParams(progressBarParams);
        addView(progressBar);

        Organization.getDetailsFromAPI(organization, new LTCallback<Organization>(getContext()) {

            @Override
            public void processData(Organization organizationReceived) {
                // Keeps the fetched organization so showInquiries reads its inquiries. If
                // processData never runs, the organization passed to loadInquiries is used as is.
                InquiriesLayout.this.organization = organizationReceived;
            }

            @Override
            public void finishLoading() {
                progressBar.setVisibility(View.GONE);
                showInquiries();
            }
        });
    }

    private void showInquiries() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Clears the spinner and any rows from an earlier load, so calling loadInquiries again
        // does not stack lists.
        removeAllViews();

        Inquiry[] inquiries = organization.getInquiries();
        // Arrays.asList is a view over the array, so sorting the list also reorders the
        // organization's own array in place.
        List< Inquiry > sortedInquiriesList = Arrays.asList( inquiries );
        Collections.sort(sortedInquiriesList, new InquiryComparator());

        organization.setInquiries(sortedInquiriesList.toArray(new Inquiry[0]));

        inquiriesLinearLayout = new LinearLayout(getContext());
        inquiriesLinearLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams inquiriesLinearLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        inquiriesLinearLayout.setLayoutParams(inquiriesLinearLayoutParams);
        addView(inquiriesLinearLayout);

        for (Inquiry inquiry : organization.getInquiries()) {
            // Inflated with no parent, so the row's root layout params are dropped and the
            // LinearLayout gives it default params when it is added.
            View itemView = inflater.inflate(R.layout.inquiry_item, null);
            itemView.setBackgroundResource(itemBackground);

            TextView name = (TextView) itemView.findViewById(R.id.inquiry_name);
            name.setText(inquiry.getName());

            itemView.setTag(inquiry);
            itemView.setOnClickListener(openConversation);
            inquiriesLinearLayout.addView(itemView);
        }
    }

    public void setItemBackground(int itemBackground) {
        this.itemBackground = itemBackground;
    }
}
