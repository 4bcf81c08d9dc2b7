/*
 * Declares the REST endpoints the app calls through Retrofit, one asynchronous method per request:
 * Retrofit builds the request from the annotations and hands the parsed result to the callback
 * given as the last argument. Every method adds the fixed platform header, and most pass the
 * user's token in the Authorization header; login, facebookLogin, register, resendConfirmation and
 * forgotPassword send none. The interface is package-private, so only code in this network package
 * can call it.
 */
package com.quaralix.quaralix.network;

import com.quaralix.quaralix.models.ClientEmailBody;
import com.quaralix.quaralix.models.Conversation;
import com.quaralix.quaralix.models.ConversationBody;
import com.quaralix.quaralix.models.FacebookBody;
import com.quaralix.quaralix.models.LoginResponse;
import com.quaralix.quaralix.models.Message;
import com.quaralix.quaralix.models.Organization;
import com.quaralix.quaralix.models.Person;
import com.quaralix.quaralix.models.RegisterDeviceBody;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

interface NetworkService {

    String FIXED_HEADERS = "X-LT-Platform:mobile";
    String AUTH_TOKEN = "Authorization";

    @GET("/organizations/{id}")
    @Headers(FIXED_HEADERS)
    void getOrganization(
            @Path("id") String orgId,
            @Header(AUTH_TOKEN) String token,
            Callback<Organization> callback
    );

    /**
     * Same path as getOrganizationsCountry; the two differ only in the location query filter.
     */
    @GET("/organizations")
    @Headers(FIXED_HEADERS)
    void getOrganizations(
            @Header(AUTH_TOKEN) String token,
            @Query("active") boolean active,
            Callback<Organization[]> callback
    );

    @GET("/organizations")
    @Headers(FIXED_HEADERS)
    void getOrganizationsCountry(
            @Header(AUTH_TOKEN) String token,
            @Query("location") String location,
            @Query("active") boolean active,
            Callback<Organization[]> callback
    );

    /**
     * Posts form-encoded email and password to the .json variant of the tokens path that
     * facebookLogin uses without the suffix.
     */
    @FormUrlEncoded
    @Headers(FIXED_HEADERS)
    @POST("/api/v1/tokens/client.json")
    void login(
            @Field("email") String email,
            @Field("password") String password,
            Callback<LoginResponse> callback
    );

    /**
     * The body is serialized by the adapter's converter rather than form-encoded.
     */
    @Headers(FIXED_HEADERS)
    @POST("/api/v1/tokens/client")
    void facebookLogin(
            @Body FacebookBody body,
            Callback<LoginResponse> callback
    );

    /**
     * Takes LTCallback directly, which works because LTCallback implements Callback.
     */
    @GET("/conversations/{conversation_id}")
    @Headers(FIXED_HEADERS)
    void getConversation(
            @Path("conversation_id") Long conversationId,
            @Header(AUTH_TOKEN) String token,
            LTCallback<Conversation> callback
    );

    /**
     * Text messages go as form fields to the same path that addMessageFile posts to as multipart.
     */
    @FormUrlEncoded
    @Headers(FIXED_HEADERS)
    @POST("/conversations/{conversation_id}/messages")
    void addMessage(
            @Path("conversation_id") Long conversationId,
            @Header(AUTH_TOKEN) String token,
            @Field("content") String content,
            @Field("content_type") String content_type,
            Callback<Message> callback
    );

    /**
     * Multipart upload: the file goes in the media part next to the text and type parts.
     */
    @Headers(FIXED_HEADERS)
    @Multipart
    @POST("/conversations/{conversation_id}/messages")
    void addMessageFile(
            @Path("conversation_id") Long conversationId,
            @Header(AUTH_TOKEN) String token,
            @Part("media") TypedFile media,
            @Part("content") TypedString text,
            @Part("content_type") TypedString type,
            Callback<Message> callback
    );

    @Headers(FIXED_HEADERS)
    @POST("/conversations")
    void newConversation(
            @Header(AUTH_TOKEN) String token,
            @Body ConversationBody conversation,
            Callback<Conversation> callback
    );

    /**
     * Creates a conversation and its first message in one multipart request; the bracketed part
     * names send the message fields nested under message, beside the conversation's own fields.
     * The coordinates and ids travel as TypedString parts like the text fields.
     */
    @Headers(FIXED_HEADERS)
    @Multipart
    @POST("/conversations")
    void newConversationWithFile(
            @Header(AUTH_TOKEN) String token,
            @Part("issue") TypedString issue,
            @Part("lat") TypedString lat,
            @Part("lng") TypedString lng,
            @Part("inquiry_id") TypedString inquiry_id,
            @Part("organization_id") TypedString organization_id,
            @Part("message[content_type]") TypedString content_type,
            @Part("message[remote_id]") TypedString client_message_id,
            @Part("message[content]") TypedString content,
            @Part("message[media]") TypedFile media,
            Callback<Conversation> callback
    );

    /**
     * Despite its name this is a GET that lists conversations; sync_message_id is a primitive long
     * and so is always present in the query, with filter_empty_conversations sent as true or
     * false.
     */
    @GET("/conversations")
    @Headers(FIXED_HEADERS)
    void updateConversation(
            @Query("client_id") String client_id,
            @Header(AUTH_TOKEN) String token,
            @Query("sync_message_id") long sync_message_id,
            @Query("filter_empty_conversations") boolean filter_empty_conversations,
            Callback<Conversation[]> callback
    );

    /**
     * A POST with the conversation id in the query string instead of a body.
     */
    @Headers(FIXED_HEADERS)
    @POST("/api/v1/typing")
    void notifyTyping(
            @Query("conversation_id") Long conversationId,
            @Header(AUTH_TOKEN) String token,
            LTCallback<Object> callback
    );

    @Headers(FIXED_HEADERS)
    @Multipart
    @PUT("/clients/{user_id}")
    void updateAvatar(
            @Path("user_id") String userId,
            @Header(AUTH_TOKEN) String token,
            @Part("avatar") TypedFile avatar,
            Callback<Person> callback
    );

    /**
     * rateConversation and closeConversation update the same resource with PUT, each sending a
     * single form field.
     */
    @FormUrlEncoded
    @Headers(FIXED_HEADERS)
    @PUT("/conversations/{conversation_id}")
    void rateConversation(@Field("rate_value") Integer rateValue,
                          @Path("conversation_id") Long conversationId,
                          @Header(AUTH_TOKEN) String token,
                          Callback<Object> callback);

    @FormUrlEncoded
    @Headers(FIXED_HEADERS)
    @PUT("/conversations/{conversation_id}")
    void closeConversation(@Field("status") String status,
                          @Path("conversation_id") Long conversationId,
                          @Header(AUTH_TOKEN) String token,
                          Callback<Object> callback);

    /**
     * Registration is multipart so an avatar file can go with the text fields, and it sends no
     * token.
     */
    @Headers(FIXED_HEADERS)
    @Multipart
    @POST("/clients")
    void register(@Part("avatar") TypedFile avatar,
                  @Part("name") TypedString name,
                  @Part("email") TypedString email,
                  @Part("password") TypedString password,
                  @Part("phone") TypedString phone,
                  Callback<Person> callback);

    @Headers(FIXED_HEADERS)
    @POST("/devices")
    void registerDevice(@Header(AUTH_TOKEN) String token,
                        @Body RegisterDeviceBody deviceBody,
                        Callback<APIBackend.SimpleResponse> callback);

    @DELETE("/devices/{id}")
    @Headers(FIXED_HEADERS)
    void deleteDevice(@Path("id") String deviceId,
                      @Header(AUTH_TOKEN) String token,
                      Callback<Object> callback);

    /**
     * The path has a literal Client segment between the conversation id and the client id;
     * last_checked is sent as a form field string.
     */
    @FormUrlEncoded
    @Headers(FIXED_HEADERS)
    @PUT("/conversations/{conversation_id}/conversation_memberships/Client/{client_id}")
    void markConversationAsRead(@Field("last_checked") String last_checked,
                                @Path("conversation_id") Long conversationId,
                                @Path("client_id") String clientId,
                                @Header(AUTH_TOKEN) String token,
                                Callback<Object> callback);

    /**
     * resendConfirmation and forgotPassword both post an email body without a token.
     */
    @Headers(FIXED_HEADERS)
    @POST("/clients/confirmation.json")
    void resendConfirmation(@Body ClientEmailBody email,
                            Callback<Object> callback);

    @Headers(FIXED_HEADERS)
    @POST("/clients/password.json")
    void forgotPassword(@Body ClientEmailBody email,
                        Callback<Object> callback);

    /**
     * Sends the platform and current version as query parameters and expects the reply parsed as a
     * JSONObject by the adapter's converter.
     */
    @GET("/api/v1/client_versions")
    @Headers(FIXED_HEADERS)
    void client_version(
            @Query("platform") String platform,
            @Header(AUTH_TOKEN) String token,
            @Query("current_version") String version,
            Callback<JSONObject> callback);

}
