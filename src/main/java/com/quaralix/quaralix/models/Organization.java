/*
 * Organization is stored in the "organizations" table through ActiveAndroid and is also the Gson
 * target for organization JSON. Static query methods read the local table by server id or name
 * prefix. sync and getDetailsFromAPI fetch through APIBackend and pass the results to background
 * tasks. saveOrUpdate merges an organization fetched from the server into the row with the same
 * server_id, or inserts it when there is none. Inquiries, the profile and showingInquiries have no
 * column, so only the hasInquiries flag outlives a reload.
 */
package com.quaralix.quaralix.models;

import android.app.ProgressDialog;
import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.quaralix.quaralix.R;
import com.quaralix.quaralix.network.APIBackend;
import com.quaralix.quaralix.network.LTCallback;
import com.quaralix.quaralix.tasks.ReceiveOrganizations;
import com.quaralix.quaralix.tasks.SaveOrUpdateOrganizationTask;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@Table(name = "organizations")
public class Organization extends Model implements Serializable{

    private static final String LOG_TAG = Organization.class.getSimpleName();
    public static final String ID_FIELD = "organization_id";

    @Column(name = "default_greeting")
    public String default_greeting;

    public List<Conversation> getConversations() {
        // Conversations are linked by the server id, not by the local row id.
        return new Select().from(Conversation.class).where("organization_id = ?", server_id).execute();
    }

    public static List<Organization> query() {
        // An empty query skips the name filter, so this returns every stored organization ordered
        // by name.
        return Organization.query("");
    }

    /**
     * server_id is a unique column, so at most one row matches; null is returned when none does.
     */
    public static Organization query(Long id){
        List<Organization> organizations = new Select().from(Organization.class)
                .where("server_id = ?", id).execute();
        if (organizations == null || organizations.size() == 0){
            return null;
        }
        return organizations.get(0);
    }

    public static List<Organization> query(String query) {
        From dbquery = new Select().from(Organization.class)
                .orderBy("name");
        // The query must not be null. This is a prefix match with single quotes doubled, so "O'B"
        // becomes name LIKE 'O''B%'.
        if (!query.isEmpty()) {
            dbquery = dbquery.where("name LIKE '" + query.replaceAll("'", "''") + "%'");
        }

        return dbquery.execute();
    }

    /**
     * The progress dialog is shown only when no organizations are stored yet, that is, on the
     * first sync. It is still handed to ReceiveOrganizations either way. A request failure closes
     * it and goes straight to the callback.
     */
    public static void sync(final Context context, final LTCallback<Organization[]> callback) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        // Loads every stored row just to count them; zero means this is the first sync, and only
        // then is the dialog shown.
        final int orgCount = Organization.query().size();
        if (orgCount == 0) {
            progressDialog.setTitle(context.getString(R.string.synchronizing));
            progressDialog.setMessage(context.getString(R.string.please_wait));
            progressDialog.show();
        }

        APIBackend.getOrganizations(context, new Callback<Organization[]>() {
            @Override
            public void success(Organization[] organizations, Response response) {
                new ReceiveOrganizations(organizations, progressDialog, callback, response).execute();
            }

            @Override
            public void failure(RetrofitError error) {
                // Only a dialog that was actually shown is dismissed before the failure is handed
                // on.
                if (progressDialog.isShowing()) progressDialog.dismiss();
                callback.failure(error);
            }
        });

    }

    public static void getDetailsFromAPI(Organization organization, final LTCallback<Organization> callback){
        getDetailsFromAPI(organization.getServerId(), callback);
    }

    public static void getDetailsFromAPI(Long id, final LTCallback<Organization> callback){
        APIBackend.getOrganization(id, new Callback<Organization>(){
            @Override
            public void success(Organization organization, Response response) {
                new SaveOrUpdateOrganizationTask(organization, callback, response).execute();
            }
            @Override
            public void failure(RetrofitError error) {
                callback.failure(error);
            }
        });
    }

    public static void saveOrUpdate(final Organization organization) {
        // A null or empty inquiry array both give false; the flag is computed up front because
        // inquiries themselves are never stored.
        boolean hasInquiries = organization.inquiries != null && organization.inquiries.length > 0;
        // An object parsed from JSON has no local row id, so persistence is decided by server_id.
        // The existing row is updated field by field rather than saving the new object, which
        // would repeat the unique server_id. logo and default_greeting are not copied, so their
        // stored values stay.
        if (organization.isPersisted()) {
            // isPersisted has just found this row, so the lookup returns it.
            Organization organizationFound = Organization.query(organization.server_id);
            organizationFound.setName(organization.name);
            organizationFound.setPriority(organization.priority);
            organizationFound.setInquiries(organization.inquiries);
            organizationFound.setHasInquiries(hasInquiries);
            organizationFound.setFeedbackTitle(organization.feedbackTitle);
            organizationFound.setActive(organization.active);
            organizationFound.setLocation(organization.location);
            organizationFound.save();
        } else {
            organization.setHasInquiries(hasInquiries);
            organization.save();
        }
    }

    private boolean isPersisted() {
        // server_id is a long, so concatenating it into the SQL needs no quoting.
        Organization result = new Select().from(Organization.class).where("server_id = " + this.server_id).executeSingle();

        return result != null;
    }

    public String getDefaultGreeting() {
        return default_greeting;
    }

    @Column(name = "name")
    public String name;
    @Column(name = "logo")
    public String logo;

    @SerializedName("feedback_title")
    @Column(name = "feedback_title")
    private String feedbackTitle;

    /**
     * The JSON "id" is the server's id, kept apart from the local row id that Model manages.
     */
    @SerializedName("id")
    @Column(name = "server_id", unique = true)
    public long server_id;

    @Column(name = "priority")
    public int priority;

    @Column(name = "location")
    private String location;

    /**
     * A Boolean rather than a boolean, so an organization whose JSON lacks "active" keeps null.
     */
    @Column(name = "active")
    private Boolean active;

    /**
     * No column, so the profile exists only on objects that came straight from the API.
     */
    @SerializedName("organization_profile")
    private OrganizationProfile organizationProfile;

    public String getLogo() {
        return logo;
    }

    /**
     * Stored so the presence of inquiries is still known after a reload, when the inquiries array
     * itself is gone.
     */
    @Column(name="hasInquiries")
    private boolean hasInquiries;

    /**
     * Not a column; it holds view state for one in-memory object only.
     */
    private boolean showingInquiries;

    /**
     * Filled from JSON but not a column, so it is null on every organization loaded from the
     * database.
     */
    private Inquiry[] inquiries;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Inquiry[] getInquiries() {
        return inquiries;
    }

    public void setInquiries(Inquiry[] inquiries) {
        this.inquiries = inquiries;
    }

    public boolean isHasInquiries() {
        return hasInquiries;
    }

    public void setHasInquiries(boolean hasInquiries) {
        this.hasInquiries = hasInquiries;
    }

    public long getServerId() {
        return server_id;
    }

    public boolean showingInquiries() {
        return showingInquiries;
    }

    public void setShowingInquiries(boolean showingInquiries) {
        this.showingInquiries = showingInquiries;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public OrganizationProfile getOrganizationProfile() {
        return organizationProfile;
    }

    public void setOrganizationProfile(OrganizationProfile organizationProfile) {
        this.organizationProfile = organizationProfile;
    }

    public String getFeedbackTitle() {
        return feedbackTitle;
    }

    public void setFeedbackTitle(String feedbackTitle) {
        this.feedbackTitle = feedbackTitle;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Boolean isActive() {
        return this.active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
