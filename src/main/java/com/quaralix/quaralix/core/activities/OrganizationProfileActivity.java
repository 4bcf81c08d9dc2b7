/*
 * Shows one organization's profile. The organization arrives as a serialized object in the intent.
 * Its name and logo are shown at once, and the full record is fetched from the server. The
 * response replaces the held organization and fills the contact rows, hiding each empty one. Phone
 * rows open the dialer, Facebook and Twitter rows open web pages, and the start-conversation
 * button either offers an inquiry dialog or starts a new conversation directly.
 */
package com.quaralix.quaralix.core.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaralix.quaralix.R;
import com.quaralix.quaralix.conversation_support.NewConversationCreator;
import com.quaralix.quaralix.core.customcomponents.InquiriesLayout;
import com.quaralix.quaralix.models.Organization;
import com.quaralix.quaralix.models.OrganizationProfile;
import com.quaralix.quaralix.network.APIBackend;
import com.quaralix.quaralix.util.GreetingUtil;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrganizationProfileActivity extends ActivityWithToolbar {
	/**
	 * The stored Facebook or Twitter handle is appended to these roots after its slashes, and for
	 * Twitter its @ signs, are removed.
	 */
	private static final String FACEBOOK_ROOT_URL = "https://www.facebook.com/";
	private static final String TWITTER_ROOT_URL = "https://twitter.com/";
	private static final String LOG_TAG = OrganizationProfileActivity.class.getSimpleName();

	private View detailsLayout, layoutPhone1, layoutPhone2, layoutMail1, layoutMail2, layoutAddress, layoutFacebook, layoutTwitter, noProfileInformation;
	private ProgressBar progressBar;
	private ImageView organizationIcon;
	private TextView organizationDescription, organizationWebsite, address, phone1, phone2, mail1, mail2, facebook, twitter;
	/**
	 * Starts as the intent's copy and is replaced by the server's copy on success. The click
	 * listeners read whichever is current when they fire.
	 */
	private Organization organization;
	private View startConversationButton;

	@Override
	protected int getLayout() {
		return R.layout.activity_organization_profile;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Despite the key's name, the extra holds the whole Organization object. Without it, the
		// getServerId and getName calls below have no object to act on.
		organization = (Organization) getIntent().getSerializableExtra("organization_id");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		detailsLayout = findViewById(R.id.layout_contact_details);
		// Contact details stay hidden until the server response shows whether a profile exists.
		hideAsGone(detailsLayout);
		noProfileInformation = findViewById(R.id.no_profile_information);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		organizationIcon = (ImageView) findViewById(R.id.organization_icon);
		organizationDescription = (TextView) findViewById(R.id.organization_description);
		organizationWebsite = (TextView) findViewById(R.id.organization_website);
		layoutAddress = findViewById(R.id.address_layout);
		layoutPhone1 = findViewById(R.id.phone_1_layout);
		layoutPhone2 = findViewById(R.id.phone_2_layout);
		layoutMail1 = findViewById(R.id.email_1_layout);
		layoutMail2 = findViewById(R.id.email_2_layout);
		layoutFacebook = findViewById(R.id.facebook_layout);
		layoutTwitter = findViewById(R.id.twitter_layout);
		address = (TextView) findViewById(R.id.organization_address);
		phone1 = (TextView) findViewById(R.id.organization_phone_1);
		phone2 = (TextView) findViewById(R.id.organization_phone_2);
		mail1 = (TextView) findViewById(R.id.organization_email_1);
		mail2 = (TextView) findViewById(R.id.organization_email_2);
		facebook = (TextView) findViewById(R.id.organization_facebook);
		twitter = (TextView) findViewById(R.id.organization_twitter);

		// The underline marks the phone, Facebook and Twitter texts as tappable.
		phone1.setPaintFlags(phone1.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		phone2.setPaintFlags(phone2.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		// ACTION_DIAL opens the dialer with the number filled in but places no call. The number is
		// read from the view, so it is whatever showField set.
		phone1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String phoneNumber = ((TextView) view).getText().toString();
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + phoneNumber));
				startActivity(intent);
			}
		});

		phone2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String phoneNumber = ((TextView) view).getText().toString();
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + phoneNumber));
				startActivity(intent);
			}
		});

		facebook.setPaintFlags(facebook.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		facebook.setOnClickListener(openFacebook);

		twitter.setPaintFlags(twitter.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		twitter.setOnClickListener(openTwitter);

		startConversationButton = findViewById(R.id.start_conversation_button);
		startConversationButton.setBackgroundColor(getResources().getColor(R.color.main_orange));
		startConversationButton.setOnClickListener(startConversation);

		// The title and logo below come from the intent's organization and are not refreshed by
		// this request's response.
		loadOrganization();
		getSupportActionBar().setTitle(organization.getName());
		showRoundedImage(organization.getLogo(), organizationIcon);
		// A server id of 0 leaves the button with its layout visibility. The profile request above
		// is still sent with that id.
		if (organization.getServerId() != 0) {
			startConversationButton.setVisibility(View.VISIBLE);
		}
	}

	private void loadOrganization() {
		show(progressBar);
		APIBackend.getOrganization(organization.getServerId(), new retrofit.Callback<Organization>() {
			@Override
			public void success(Organization organization, Response response) {
				OrganizationProfileActivity.this.organization = organization;
				showOrganizationDetails();
			}

			@Override
			public void failure(RetrofitError error) {
				// On failure only the spinner goes away. The details stay hidden and the
				// no-information view keeps its layout state.
				hideAsGone(progressBar);
			}
		});
	}

	private void showOrganizationDetails() {
		hideAsGone(progressBar);
		OrganizationProfile organizationProfile = organization.getOrganizationProfile();
		// A null profile shows the no-information message in place of the details.
		if (organizationProfile != null) {
			show(detailsLayout);
			hideAsGone(noProfileInformation);
			organizationDescription.setText(organizationProfile.getDescription());
			organizationWebsite.setText(organizationProfile.getWebsite());

			String addressValue = organizationProfile.getAddress();
			String phone1Value = organizationProfile.getPhone1();
			String phone2Value = organizationProfile.getPhone2();
			String mail1Value = organizationProfile.getEmail1();
			String mail2Value = organizationProfile.getEmail2();
			String facebookValue = organizationProfile.getFacebook();
			String twitterValue = organizationProfile.getTwitter();

			showField(addressValue, address, layoutAddress);
			showField(phone1Value, phone1, layoutPhone1);
			showField(phone2Value, phone2, layoutPhone2);
			showField(mail1Value, mail1, layoutMail1);
			showField(mail2Value, mail2, layoutMail2);
			showField(facebookValue, facebook, layoutFacebook);
			showField(twitterValue, twitter, layoutTwitter);
		}
		else {
			hideAsGone(detailsLayout);
			show(noProfileInformation);
		}
	}

	private void showField(String value, TextView field, View layout) {
		// Null, empty or whitespace-only values hide the whole row. For example, "  " hides it,
		// while " x " is shown untrimmed.
		if (value == null || value.trim().isEmpty()) {
			hideAsGone(layout);
		}
		else {
			show(layout);
			field.setText(value);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// The toolbar's up arrow acts like Back.
			case android.R.id.home:
				super.onBackPressed();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private View.OnClickListener openFacebook = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(FACEBOOK_ROOT_URL + organization.getOrganizationProfile().getFacebook().replaceAll("/", "")));
			startActivity(intent);
		}
	};

	private View.OnClickListener openTwitter = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(TWITTER_ROOT_URL + organization.getOrganizationProfile().getTwitter().replaceAll("@", "").replaceAll("/", "")));
			startActivity(intent);
		}
	};

	private View.OnClickListener startConversation = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			OrganizationProfileActivity.this.startConversation();
		}
	};

	private void startConversation() {
		// No organization means there is nothing to start a conversation with.
		if (organization == null) {
			return;
		}
		// checkInquiries shows the dialog and returns true when inquiries exist, which skips the
		// direct start. 0L is passed as the inquiry when none is chosen.
		if (!checkInquiries()) {
			NewConversationCreator.getInstance().startActivityNewConversation(
					this,organization.getServerId(), 0L, GreetingUtil.getGreeting(this, organization, null));
		}
	}

	private boolean checkInquiries() {
		// A null or empty inquiries array gives false, so no dialog is built.
		boolean result = organization.getInquiries() != null && organization.getInquiries().length > 0;
		if (result) {
			InquiriesLayout inquiriesLayout = new InquiriesLayout(this);
			// The dialog has no buttons of its own. Its content is the inquiry list built from
			// this organization.
			inquiriesLayout.setItemBackground(R.drawable.selector_transparent);
			inquiriesLayout.loadInquiries(this, organization);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.select_an_inquiry);
			builder.setView(inquiriesLayout);
			builder.show();
		}
		return result;
	}
}
