/*
 * Static facade over one Retrofit NetworkService for the chat backend. getService builds the
 * shared adapter on its first call. Each authenticated call adds the Basic header from
 * getAuthToken, which reads the current credential at call time, so a new login takes effect
 * without rebuilding. Most methods pass the caller's callback straight to the service.
 * registerDevice, addMessage and updateConversations wrap the callback so that local state is
 * written first: the remote device id in SharedPreferences, server fields in the sent message, and
 * new conversations and messages in the database. doLocationUpdate sets the shared coordinates
 * that later conversation bodies carry.
 */
package com.quaralix.quaralix.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Base64;
import android.util.Log;

import com.quaralix.quaralix.MainApp;
import com.quaralix.quaralix.models.ClientEmailBody;
import com.quaralix.quaralix.models.Conversation;
import com.quaralix.quaralix.models.ConversationBody;
import com.quaralix.quaralix.models.ConversationFeedback;
import com.quaralix.quaralix.models.ConversationWithFileBody;
import com.quaralix.quaralix.models.Country;
import com.quaralix.quaralix.models.FacebookBody;
import com.quaralix.quaralix.models.LoginResponse;
import com.quaralix.quaralix.models.Message;
import com.quaralix.quaralix.models.Organization;
import com.quaralix.quaralix.models.Person;
import com.quaralix.quaralix.models.RegisterDeviceBody;
import com.quaralix.quaralix.support.Credential;
import com.quaralix.quaralix.support.DBBackend;
import com.quaralix.quaralix.support.GCMHelper;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class APIBackend {
    /**
     * Read once when the class loads, from the system property api.url, and used only when the
     * service is first built. Changing it after the first getService call has no effect.
     */
    static String URL = System.getProperty("api.url", "https://api.service.example");


    private static final String LOG_TAG = APIBackend.class.getSimpleName();

    private static NetworkService service_ = null;
    /**
     * Built on first use and reused for every later call, so the endpoint, error handler and
     * converter are fixed from then on.
     */
    private static NetworkService getService() {
        if (service_ == null) {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(URL)
                    .setErrorHandler(new LTErrorHandler())
                    .setClient(new OkClient())
                    // Reads JSONObject results (client_version) as the JSON itself, not as a bean
                    .setConverter(new GsonConverter(new GsonBuilder().registerTypeAdapter(JSONObject.class,
                            new JsonDeserializer<JSONObject>() {
                                @Override
                                public JSONObject deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
                                    try {
                                        // Re-parses the JSON text into an org.json object; a parse
                                        // failure is rethrown as Gson's JsonParseException so it
                                        // surfaces as a conversion error.
                                        return new JSONObject(json.toString());
                                    } catch (JSONException e) {
                                        throw new JsonParseException(e);
                                    }
                                }
                            }).create()))
                    .build();
            service_ = restAdapter.create(NetworkService.class);
        }
        return service_;
    }

    public static void getOrganizations(Context context, Callback<Organization[]> cb)
    {
        // With a country the list is filtered by it in lower case, so "AR" is sent as "ar";
        // without one the unfiltered list is requested.
        String country = Country.getCountry(context);
        if (country != null) {
            country = country.toLowerCase();
            getService().getOrganizationsCountry(APIBackend.getAuthToken(), country, true, cb);
        } else {
            getService().getOrganizations(APIBackend.getAuthToken(), true, cb);
        }
    }

    public static void getOrganization(Long serverId, Callback<Organization> callback) {
        getService().getOrganization(String.valueOf(serverId), APIBackend.getAuthToken(), callback);
    }

    public static void doLogin(String user, String password, LTCallback<LoginResponse> cb) {
        getService().login(user, password, cb);
    }

    public static void doRegister(String name, String email, String phone, String password, String type, File file, LTCallback<Person> cb) {
        // The image part is built only when both a MIME type and a file are given; otherwise null
        // is passed in its place.
        TypedFile imageToUpload = (type == null || file == null) ? null : new TypedFile(type, file);
        getService().register(imageToUpload,
                new TypedString(name),
                new TypedString(email),
                new TypedString(password),
                new TypedString(phone),
                cb);
    }

    public static void facebookLogin(String token, String uid, JSONObject extra_data,
                                     LTCallback<LoginResponse> cb) {
        FacebookBody fb = new FacebookBody();
        fb.identity.token = token;
        fb.identity.uid = uid;
        // optString yields an empty string for a missing key, so absent profile fields are sent as
        // "". extra_data itself must not be null.
        fb.identity.extra_data.id = extra_data.optString("id");
        fb.identity.extra_data.name = extra_data.optString("name");
        fb.identity.extra_data.email = extra_data.optString("email");
        getService().facebookLogin(fb, cb);
    }

    /**
     * Holds only the id the server assigns to a registered device.
     */
    public static class SimpleResponse {
        public String id;
    }
    public static void registerDevice(final Context context,final String reg_id,
                                      final String expires, final LTCallback<Object> cb) {
        // An empty or null registration id means the device should be unregistered, so
        // deleteDevice takes over.
        if (reg_id == null || reg_id.equals("")) {
            deleteDevice(context, cb);
            return;
        }
        RegisterDeviceBody rdb = new RegisterDeviceBody();
        rdb.expires_time_ms = expires;
        rdb.registration_id = reg_id;
        getService().registerDevice(getAuthToken(), rdb,
                new Callback<SimpleResponse>() {
                    @Override
                    public void success(SimpleResponse o, Response response) {
                        SharedPreferences pref = context.getSharedPreferences(GCMHelper.class.getSimpleName(), Context.MODE_PRIVATE);
                        // The server's id is saved under the preferences named after GCMHelper,
                        // which is where deleteDevice reads it back from.
                        pref.edit().putString("DEVICE_PUSH_NOTIFICATION_REMOTE_ID", o.id).apply();
                        cb.success(o, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        cb.failure(error);
                    }
                }
        );
    }

    public static void deleteDevice(Context context, final LTCallback<Object> cb) {
        SharedPreferences pref = context.getSharedPreferences(GCMHelper.class.getSimpleName(), Context.MODE_PRIVATE);
        String reg = pref.getString("DEVICE_PUSH_NOTIFICATION_REMOTE_ID", "");
        // With no stored id nothing is sent and the callback is never invoked.
        if (reg == null || reg.equals(""))
            return;
        getService().deleteDevice(reg, getAuthToken(), cb);
    }

    public static void clientVersion(String version, LTCallback<JSONObject> cb) {
        // The reply is parsed into a JSONObject by the deserializer registered in getService.
        getService().client_version("android", APIBackend.getAuthToken(), version, cb);
    }

    public static void forgotPassword(String email, LTCallback<Object> cb){
        ClientEmailBody body = new ClientEmailBody();
        body.client.email = email;
        getService().forgotPassword(body, cb);
    }

    public static void resendConfirmation(String email, LTCallback<Object> cb){
        ClientEmailBody body = new ClientEmailBody();
        body.client.email = email;
        getService().resendConfirmation(body, cb);
    }

    public static void markConversationAsRead(Conversation conversation, Callback<Object> cb) {
        getService().markConversationAsRead(
                Message.getLastMessageTime(),
                conversation.server_id,
                MainApp.getCredential().getClientId(),
                APIBackend.getAuthToken(),
                cb
        );
    }

    public static void closeConversation(Long conversation_id, LTCallback<Object> cb) {
        // The status is sent as the literal "Closed".
        getService().closeConversation("Closed", conversation_id, APIBackend.getAuthToken(), cb);
    }

    public static void updateAvatar(String userId, File file, String type, LTCallback<Person> cb){
        // Without both a file and a type nothing is sent and the callback is never called.
        if (file != null && type != null) {
            getService().updateAvatar(userId, APIBackend.getAuthToken(), new TypedFile(type, file), cb);
        }
    }

    /**
     * Both stay null until doLocationUpdate gets a non-null location, and then keep the last known
     * fix for every later conversation.
     */
    private static Double lat = null, lon = null;

    public static void newConversation(Conversation conversation, Message message, Callback<Conversation> callback) {
        // These strings feed only the log line below.
        String organization_id = String.valueOf(conversation.getOrganizationId());
        String inquiry_id = String.valueOf(conversation.getInquiryId());

        Log.i(LOG_TAG, "Opening conversation to org " + organization_id + " inquiry: " + inquiry_id);

        // The body takes the current coordinates, which may still be null.
        ConversationBody cb = new ConversationBody(lat, lon, message);
        cb.setIssue(conversation.getIssue());
        cb.setInquiry_id(conversation.getInquiryId());
        cb.setOrganization_id(conversation.getOrganizationId());

        getService().newConversation(APIBackend.getAuthToken(), cb, callback);
    }

    public static void newConversationWithFile(Conversation conversation, Message message,
                                               String type, File file, Callback<Conversation> callback) {
        String organization_id = String.valueOf(conversation.getOrganizationId());
        String inquiry_id = String.valueOf(conversation.getInquiryId());

        Log.i(LOG_TAG, "Opening conversation to org " + organization_id + " inquiry: " + inquiry_id);

        TypedFile imageToUpload = (type == null || file == null) ? null : new TypedFile(type, file);

        ConversationWithFileBody cb = new ConversationWithFileBody(lat, lon, message,
                new TypedString(message.content), imageToUpload);
        cb.setIssue(conversation.getIssue());
        cb.setInquiry_id(conversation.getInquiryId());
        cb.setOrganization_id(conversation.getOrganizationId());

        // Latitude and longitude are sent only when known; the other fields are wrapped as
        // multipart strings, and the message content and media are passed through as the message
        // returns them.
        getService().newConversationWithFile(APIBackend.getAuthToken(),
                new TypedString(cb.getIssue()),
                cb.getLat() != null ? new TypedString(cb.getLat()) : null,
                cb.getLng() != null ? new TypedString(cb.getLng()) : null,
                new TypedString(String.valueOf(cb.getInquiry_id())),
                new TypedString(String.valueOf(cb.getOrganization_id())),
                new TypedString(cb.getMessage().getContent_type()),
                new TypedString(cb.getMessage().getRemote_id()),
                cb.getMessage().getContent(),
                cb.getMessage().getMedia(),
                callback);
    }

    public static void addMessage(final Message msg, String type, final File file,
                                  final Callback<Message> cb) {
        TypedFile imageToUpload = (type == null || file == null) ? null : new TypedFile(type, file);

        // This wrapper keeps the caller's own msg object as the one reported back. On success it
        // calls super first, then copies the server's fields into msg and caches the uploaded
        // file. If the copy or caching throws, the error is only printed and cb is never called.
        final LTCallback<Message> call = new LTCallback<Message>(null) {
            @Override
            public void processData(Message m) {

            }

            @Override
            public void success(Message message, Response response) {
                super.success(message, response);
                try {
                    msg.copyFrom(message);
                    msg.cacheFile(file);
                    cb.success(msg, response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                super.failure(error);
                cb.failure(error);
            }

            @Override
            public void finishLoading() {

            }
        };

        // Without an attachment the message goes as plain fields; with one it goes as multipart,
        // with content and type wrapped as TypedString.
        if (imageToUpload == null) {
            getService().addMessage(msg.conversation_id, getAuthToken(), msg.content,
                    msg.content_type, call);
        } else {
            getService().addMessageFile(msg.conversation_id, getAuthToken(), imageToUpload,
                    new TypedString(msg.content), new TypedString(msg.content_type), call);
        }

    }

    /**
     * Collects what updateConversations changed; the caller passes an instance in and reads the
     * three lists once the callback has run.
     */
    public static class ConversationUpdateInfo {
        private List<Conversation> changedStatus = new ArrayList<>();
        private List<Conversation> newConversations = new ArrayList<>();
        private List<Message> newMessages = new ArrayList<>();

        public void addConversation(Conversation c) {
            newConversations.add(c);
        }

        public void addMessage(Message m) {
            newMessages.add(m);
        }

        public void addChangeStatus(Conversation c) {
            changedStatus.add(c);
        }

        public List<Conversation> getConversations() {
            return newConversations;
        }

        public List<Message> getMessages() {
            return newMessages;
        }

        public List<Conversation> getChangedStatus() {
            return changedStatus;
        }

    }

    public static void updateConversations(long lastMessageId, final ConversationUpdateInfo cui, final LTCallback<Conversation[]> cb) {
        Credential creds = MainApp.getCredential();
        String token = getAuthToken();
        // Without a valid token no request is made, and finishLoading is called instead of success
        // or failure.
        if (!creds.validToken()) {
            cb.finishLoading();
            return;
        }
        getService().updateConversation(creds.getClient(),
                token,
                lastMessageId,
                true, new Callback<Conversation[]>() {
                    @Override
                    public void success(Conversation[] conversations, Response response) {
                        // An unknown conversation is saved and recorded as new. A known one is
                        // saved only when its status differs, and then only the status is copied
                        // into it.
                        for(Conversation c: conversations) {
                            Conversation exists = Conversation.getByServerId(c.server_id);
                            if (exists == null) {
                                c.save();
                                if (cui != null)
                                    cui.addConversation(c);
                            } else if (!exists.status.equals(c.status)) {
                                exists.status = c.status;
                                exists.save();
                                if (cui != null)
                                    cui.addChangeStatus(exists);
                            }
                            if (c.new_messages == null)
                                continue;
                            try {
                                // The last unread_messages entries stay unread, the ones before are marked read
                                int mark = c.new_messages.length - c.unread_messages;
                                for(int i = 0; i < c.new_messages.length; i++) {
                                    Message msg = c.new_messages[i];
                                    // Messages are saved without their person.
                                    msg.setPerson(null);
                                    Log.d("NETWORK", "Procesando msg: " + msg.server_id);
                                    // Each message is tied to the conversation by its server id.
                                    msg.conversation_id = c.server_id;
                                    msg.read_mark = (i < mark);
                                    try {
                                        // Messages are matched by remote_id. A new one is saved
                                        // and recorded; an existing one takes the incoming fields
                                        // in place, so repeated syncs do not duplicate rows.
                                        Message existing = Message.getByRemoteId(msg.remote_id);

                                        if (existing == null) {
                                            msg.save();
                                            if (cui != null)
                                                cui.addMessage(msg);
                                        } else {
                                            existing.copyFrom(msg);
                                            existing.save();
                                        }
                                    } catch (Exception e) {
                                        // If the lookup or save throws, this fallback finds the
                                        // stored row by conversation and local id and updates it
                                        // when found.
                                        Log.d("MESSAGES", "Updating existing message...");
                                        Message message = DBBackend.getMessage(msg.conversation_id, msg.getId());
                                        if (message != null) {
                                            message.copyFrom(msg);
                                            message.save();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // An error escaping the inner handling skips the rest of this
                                // conversation's messages, but the loop goes on with the next
                                // conversation.
                                Log.d("NETWORK", "Message error.");
                            }

                        }
                        // The callback gets the whole array as received, including conversations
                        // that changed nothing locally.
                        cb.success(conversations, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        cb.failure(error);
                    }
                });
    }

    public static void notifyTyping(Long conversationId, LTCallback<Object> callback) {
        
        Log.d(LOG_TAG, "Notifying typing on: " + conversationId);
        getService().notifyTyping(conversationId, getAuthToken(), callback);
    }

    public static void rateConversation(Long conversationId, ConversationFeedback conversationFeedback, LTCallback<Object> callback) {
        Log.d(LOG_TAG, "Rating conversation: " + conversationId);
        getService().rateConversation(conversationFeedback.getCode(), conversationId, APIBackend.getAuthToken(), callback);
    }

    public static void getConversation(Long conversationId, LTCallback<Conversation> callback){
        getService().getConversation(conversationId, APIBackend.getAuthToken(), callback);
    }

    /**
     * A null location leaves the earlier coordinates in place and returns false.
     */
    public static boolean doLocationUpdate(Location loc)
    {
        boolean ret = false;
        if (loc != null) {
            lat = loc.getLatitude();
            lon = loc.getLongitude();
            ret = true;
        }
        return ret;
    }

    /**
     * Logs the HTTP status and returns the same error, so callbacks receive it unchanged. Errors
     * with no response, such as network failures, are not logged here.
     */
    static class LTErrorHandler implements ErrorHandler {
        @Override
        public Throwable handleError(RetrofitError retrofitError) {
            Response r = retrofitError.getResponse();
            if (r != null) {
                switch(r.getStatus()) {
                    case 400:
                        Log.d("LT", "BAD REQUEST. FIX THE CODE!");
                        break;
                    case 401:
                        Log.d("LT", "NOT LOGGED IN");
                        break;
                    case 422:
                        Log.d("LT", "COULD NOT CREATE RESOURCE");
                        break;
                    default:
                        Log.d("LT", "NOT HANDLED ERROR STATUS CODE: " + r.getStatus() + " REASON: " + r.getReason());
                        break;
                }
            }
            return retrofitError;
        }
    }

    // Basic auth header with the token as user and "X" as password
    private static String getAuthToken()
    {
        // A token "abc" becomes "abc:X", Base64 "YWJjOlg=", and the header value "Basic YWJjOlg=".
        String token = MainApp.getCredential().getToken();
        token += ":X";

        try {
            token = Base64.encodeToString(token.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch(UnsupportedEncodingException e) {
            // If encoding fails, the unencoded "token:X" text is sent after "Basic ".
            Log.e(LOG_TAG, "Unable to Base64Encode the token");
        }
        return "Basic " + token;
    }
}
