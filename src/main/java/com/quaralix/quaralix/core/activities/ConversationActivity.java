/*
 * Shows one conversation's messages and sends new ones, either text typed in the box or
 * attachments from the camera, gallery, audio recorder, location picker or video recorder. While
 * conversationId still holds the -1 sentinel, the first send creates the conversation on the
 * server through NewConversation and then stores the returned server id, so later sends go through
 * SendMessage instead. Message lists are reloaded by LoadMessageData, while addNewMessage,
 * addMessage and show change the adapter directly. Between onResume and onPause a handler reruns a
 * task every 15000 ms that resends failed messages. Rating controls appear when the conversation
 * is closed and are hidden again after a message is successfully sent.
 */
package com.quaralix.quaralix.core.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.Toast;

import com.quaralix.quaralix.MainApp;
import com.quaralix.quaralix.R;
import com.quaralix.quaralix.adapters.MessageListAdapter;
import com.quaralix.quaralix.conversation_support.AudioCaptureActivity;
import com.quaralix.quaralix.conversation_support.CheckInActivity;
import com.quaralix.quaralix.conversation_support.NewConversation;
import com.quaralix.quaralix.conversation_support.NewConversationCreator;
import com.quaralix.quaralix.conversation_support.SendMessage;
import com.quaralix.quaralix.core.customcomponents.InquiriesLayout;
import com.quaralix.quaralix.core.fragments.RateConversationFragment;
import com.quaralix.quaralix.core.tasks.LoadMessageData;
import com.quaralix.quaralix.models.Conversation;
import com.quaralix.quaralix.models.Message;
import com.quaralix.quaralix.models.Organization;
import com.quaralix.quaralix.models.SystemMessageAction;
import com.quaralix.quaralix.network.APIBackend;
import com.quaralix.quaralix.network.EmptyCallback;
import com.quaralix.quaralix.network.LTCallback;
import com.quaralix.quaralix.receivers.ProcessConversations;
import com.quaralix.quaralix.support.DBBackend;
import com.quaralix.quaralix.support.DownloadHelper;
import com.quaralix.quaralix.util.BitmapUtil;
import com.quaralix.quaralix.util.GreetingUtil;
import com.activeandroid.query.Delete;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit.RetrofitError;

public class ConversationActivity extends ActivityWithToolbar implements PopupMenu.OnMenuItemClickListener {

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to decide which
     * kind of attachment a result carries, so each of the five must stay distinct.
     */
    private static final int TAKE_PHOTO_CODE = 1;
    private static final int TAKE_AUDIO_CODE = 2;
    private static final int SELECT_GALLERY_CODE = 3;
    private static final int CHOOSE_LOCATION = 4;
    private static final int ACTION_TAKE_VIDEO = 5;
    private static final String LOG_TAG = ConversationActivity.class.getSimpleName();

    public static final String NEW_CONVERSATION = "NewConversation";
    /**
     * Sentinel meaning no conversation exists yet, also the default when the intent lacks an id.
     * While conversationId equals it, sending creates a new conversation and no typing notices go
     * out.
     */
    public static final int UNDEFINED_CONVERSATION_ID = -1;
    /**
     * Used as an intent extra key, not as display text; when that extra is true the input row and
     * the organization menu actions are hidden.
     */
    public static final String COMPANY_DOESNT_EXIST = "Company does not exist";

    /**
     * Multiplied by 1000 in notifiedTypingSecondsAgo, so typing notices are spaced more than 10000
     * ms apart.
     */
    public static final int SECONDS_DELAY_BETWEEN_NOTIFY_TYPING = 10;
    /**
     * Delay in ms before the first failed-message check after a resume, and between later checks.
     */
    protected static final long TIME_BETWEEN_CHECKS = 15000L;

    private ImageButton buttonSend;

    /**
     * Starts from the intent and is overwritten with the server id once a new conversation is
     * created; the callbacks read the field when they run, so they see the updated value.
     */
    private long conversationId;
    /**
     * Although boxed, it is filled by getLongExtra with a -1 default, so it holds -1 rather than
     * null when the intent has no inquiry.
     */
    private Long inquiryId;
    private Organization organization;
    private ListView mlvMessageList;
    private MessageListAdapter messageListAdapter;

    /**
     * Set in onCreateOptionsMenu and null until then, which is why enableRating checks it before
     * use.
     */
    private Menu menu;

    private RateConversationFragment rateConversationFragment;
    private View rateConversation;
    /**
     * Created in onStart, so it exists by the time onResume posts to it and onPause removes from
     * it.
     */
    private Handler mHandler;

    private String greeting;

    /**
     * Time in ms of the last typing notice; 0 means none has been sent, so the next keystroke
     * notifies at once.
     */
    private long notifiedTypingTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainApp.setCurrentActivity(this);

        // A missing conversation_id yields the -1 sentinel and the new-conversation flow; a
        // missing organization_id looks up -1.
        conversationId = getIntent().getLongExtra("conversation_id", UNDEFINED_CONVERSATION_ID);
        organization = DBBackend.getOrganization(getIntent().getLongExtra("organization_id",UNDEFINED_CONVERSATION_ID));

        // Must run before configUI, which uses buttonSend, mlvMessageList and rateConversation
        // found here.
        getUIReferences();
        configUI();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_conversation;
    }

    private void getUIReferences() {
        mlvMessageList = (ListView) findViewById(R.id.lvMessageList);
        // Always-scroll transcript mode keeps the newest message in view whenever the adapter data
        // changes.
        mlvMessageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        buttonSend = (ImageButton) findViewById(R.id.bnSendNewMessage);

        rateConversation = findViewById(R.id.rate_fragment_placeholder);
        // The fragment receives the id known now, -1 for a new conversation; sendMessage later
        // hands it the server id through setConversationId.
        rateConversationFragment = RateConversationFragment.newInstance(conversationId, organization != null ? organization.getFeedbackTitle() : null, R.id.rate_fragment_placeholder);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.rate_fragment_placeholder, rateConversationFragment);
        // Allowing state loss lets the commit proceed even after the activity state has been
        // saved.
        transaction.commitAllowingStateLoss();
    }

    private void configUI() {
        EditText etMessage = (EditText) findViewById(R.id.editNewMessage);

        // Only onTextChanged acts; the other two callbacks are empty.
        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button is enabled while the box holds text. Every edit may also send a
                // typing notice.
                buttonSend.setEnabled(s.length() > 0);
                notifyClientTyping();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // These four calls together cap the box at three visible lines and let longer text scroll
        // inside it.
        etMessage.setScroller(new Scroller(this));
        etMessage.setMaxLines(3);
        etMessage.setVerticalScrollBarEnabled(true);
        etMessage.setMovementMethod(new ScrollingMovementMethod());

        buttonSend.setOnClickListener(sendMessage);
        // Starts disabled because the box is empty; the watcher enables it after the first
        // character.
        buttonSend.setEnabled(false);

        conversationId = getIntent().getLongExtra("conversation_id", UNDEFINED_CONVERSATION_ID);
        Conversation conversation = DBBackend.getConversation(conversationId);
        // A closed conversation shows the rating placeholder as soon as the screen opens.
        if (conversation != null && conversation.isClosed()) {
            rateConversation.setVisibility(View.VISIBLE);
        }

        // Greeting is taken from the first non-null source: intent extra, then the stored
        // conversation, then the organization. It is passed to the adapter and to every
        // NewConversation call.
        inquiryId = getIntent().getLongExtra("INQUIRY_ID", -1);
        this.greeting = getIntent().getStringExtra("EXTRA_DEFAULT_GREETING");
        if (this.greeting == null) {
            this.greeting = GreetingUtil.getGreeting(conversation);
        }
        if (this.greeting == null) {
            this.greeting = GreetingUtil.getGreeting(this, organization, null);
        }

        messageListAdapter = new MessageListAdapter(this, organization, this.greeting);
        mlvMessageList.setAdapter(messageListAdapter);
        mlvMessageList.setOnItemLongClickListener(copyText);

        // Loads messages in the background; onResume starts another load, so opening the screen
        // runs it twice.
        LoadMessageData loadMessageData = new LoadMessageData(this, conversationId);
        loadMessageData.execute();

        configActionBar(conversation, organization);

        // When the organization is flagged as missing, the input row is hidden and nothing can be
        // typed or sent.
        if (!checkIfOrganizationExists()) {
            View linearLayout = findViewById(R.id.linearLayout);
            if (linearLayout != null)
                linearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws rows from the adapter's current data without reloading from the database; a no-op
     * before configUI has built the adapter.
     */
    public void updateMessagesFromDB() {
        if (messageListAdapter != null) {
            messageListAdapter.notifyDataSetChanged();
        }
    }

    private void configActionBar(Conversation conversation, Organization organization) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(android.R.color.transparent);

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // With mask DISPLAY_SHOW_CUSTOM only that bit changes; since the options value lacks
            // it, the custom view is turned off and DISPLAY_SHOW_HOME keeps its earlier state.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_CUSTOM);

            if (organization != null)
                actionBar.setTitle(organization.name);

            if (conversation != null)
                actionBar.setSubtitle(conversation.issue);
        }
    }

    private boolean checkIfOrganizationExists() {
        // An absent extra defaults to false, so the organization counts as existing unless the
        // intent says otherwise.
        return !getIntent().getBooleanExtra(COMPANY_DOESNT_EXIST, false);
    }

    public long getConversationId() {
        return conversationId;
    }

    @Override
    protected void onStart() {
        // Created on the main thread, so the runnables posted to it run on the main thread as
        // well.
        mHandler = new Handler();
        super.onStart();
    }

    @Override
    protected void onPause() {
        // Removes the pending check, including the copy the task reposts for itself, so no resend
        // runs while paused.
        mHandler.removeCallbacks(mCheckFailedMsgsTask);
        MainApp.setCurrentActivity(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        MainApp.setCurrentActivity(this);
        // The first failed-message check runs 15000 ms after each resume, not immediately; onPause
        // removes it.
        mHandler.postDelayed(mCheckFailedMsgsTask, TIME_BETWEEN_CHECKS);

        Conversation conversation = DBBackend.getConversation(conversationId);

        // Reloading on every resume picks up messages that arrived while the screen was in the
        // background.
        LoadMessageData loadMessageData = new LoadMessageData(this, conversationId);

        loadMessageData.execute();

        if (conversation != null) {
            // Each resume marks the conversation read, locally and on the server. Any reply is
            // ignored.
            conversation.setConversationAsRead();
            APIBackend.markConversationAsRead(conversation, new EmptyCallback<>());
        }

        if (conversation != null && conversation.isClosed()) {
            // enableRating shows the rating fragment and, once the menu exists, the feedback item.
            enableRating();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so enableRating and disableRating can later change the feedback item's visibility.
        this.menu = menu;

        getMenuInflater().inflate(R.menu.conversation, menu);

        Conversation conversation = DBBackend.getConversation(conversationId);
        if (conversation != null && conversation.isClosed()) {
            menu.findItem(R.id.send_feedback).setVisible(true);
        }

        // Both branches set the same four items, visible or hidden according to the organization
        // flag.
        if (checkIfOrganizationExists()) {
            menu.findItem(R.id.menu_new_attachment).setVisible(true);
            menu.findItem(R.id.action_close_conversation).setVisible(true);
            menu.findItem(R.id.action_start_new_conversation).setVisible(true);
            menu.findItem(R.id.action_view_organization_info).setVisible(true);
        } else {
            menu.findItem(R.id.menu_new_attachment).setVisible(false);
            menu.findItem(R.id.action_close_conversation).setVisible(false);
            menu.findItem(R.id.action_start_new_conversation).setVisible(false);
            menu.findItem(R.id.action_view_organization_info).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Popup menu clicks are reported as not handled.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item returns true; unknown items fall through to the superclass result.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_attach_image:
                takePicture();
                break;

            case R.id.menu_attach_gallery:
                chooseGallery();
                break;

            case R.id.menu_attach_point:
                chooseLocation(false);
                break;

            case R.id.menu_attach_area:
                chooseLocation(true);
                break;

            case R.id.menu_attach_audio:
                recordAudio();
                break;

            case R.id.menu_attach_video:
                recordVideo();
                break;

            case R.id.action_close_conversation:
                Conversation conversation = DBBackend.getConversation(conversationId);

                // Closes only an open conversation; on success the local record is closed, cached
                // conversation info is invalidated and the conversation list is downloaded again.
                // If it is already closed the screen just finishes; if it is not in the database
                // nothing happens.
                if (conversation != null && !conversation.isClosed()) {
                    APIBackend.closeConversation(conversationId, new LTCallback<Object>(this) {
                        @Override
                        public void processData(Object data) {
                            DBBackend.closeConversation(conversationId);
                            MainApp.setInvalidConversationInfo();

                            ProcessConversations.downloadAndProcessConversations();
                        }

                        @Override
                        public void finishLoading() {
                        }
                    });
                } else if (conversation != null) {
                    finish();
                }
                break;

            case R.id.action_start_new_conversation:
                if (organization != null) {
                    startConversation();
                }

                break;

            case R.id.action_view_organization_info:
                if (organization != null) {
                    Intent intentOrganizationProfile = new Intent(this, OrganizationProfileActivity.class);
                    // The extra named organization_id carries the Organization object itself, not
                    // the numeric id this screen reads from its own intent.
                    intentOrganizationProfile.putExtra("organization_id", organization);
                    startActivity(intentOrganizationProfile);
                }

                break;

            case R.id.send_feedback:
                // The feedback item toggles the rating fragment between shown and hidden.
                if (rateConversationFragment.isShowing()) {
                    rateConversationFragment.hide();
                } else {
                    rateConversationFragment.show();
                }

                break;

            case android.R.id.home:
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);

        }

        return result;
    }

    private void startConversation() {
        // Fetches fresh organization details; with inquiries the user picks one in a dialog,
        // without them a new conversation screen opens with inquiry 0 and a greeting built from
        // the fresh data.
        Organization.getDetailsFromAPI(organization, new LTCallback<Organization>(this) {
            @Override
            public void processData(Organization data) {
                // A null or empty inquiry array both count as no inquiries.
                boolean hasInquiries = data.getInquiries() != null && data.getInquiries().length > 0;

                if (hasInquiries) {
                    InquiriesLayout inquiriesLayout = new InquiriesLayout(ConversationActivity.this);
                    inquiriesLayout.setItemBackground(R.drawable.selector_transparent);
                    inquiriesLayout.loadInquiries(ConversationActivity.this, data);

                    AlertDialog.Builder builder = new AlertDialog.Builder(ConversationActivity.this);
                    builder.setTitle(R.string.select_an_inquiry);
                    builder.setView(inquiriesLayout);
                    builder.show();
                } else {
                    NewConversationCreator.getInstance().startActivityNewConversation(ConversationActivity.this,
                            data.getServerId(), 0L, GreetingUtil.getGreeting(ConversationActivity.this, data, null));
                }
            }

            @Override
            public void finishLoading() {
            }
        });
    }

    /*
     * sendMessage defines the functionality of button sending the message
     */
    private View.OnClickListener sendMessage = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final EditText messageEditText = (EditText) findViewById(R.id.editNewMessage);
            // For a new conversation this text is both the issue sent to the server and the first
            // message's content.
            final String issue = messageEditText.getText().toString();

            // No conversation yet: input is locked and a progress dialog shown until the server
            // answers.
            if (conversationId == UNDEFINED_CONVERSATION_ID) {
                messageEditText.setEnabled(false);
                buttonSend.setEnabled(false);

                final ProgressDialog progressDialog = new ProgressDialog(ConversationActivity.this);
                progressDialog.setMessage(getString(R.string.please_wait));
                progressDialog.show();

                // The first message is stored locally as sent before the server call. It is
                // saved again below once the server id is known.
                final Message firstMessage = Message.createEmptyMessage(issue);
                firstMessage.content_type = Message.CONTENT_TYPE_PLAINTEXT;
                firstMessage.status = Message.STATUS_OK;
                firstMessage.save();

                NewConversation newConversation = new NewConversation();
                newConversation.startConversation(ConversationActivity.this, issue, organization, inquiryId, firstMessage,
                        new LTCallback<Conversation>(ConversationActivity.this) {
                            @Override
                            public void processData(Conversation conversation) {
                                // From here conversationId is no longer the sentinel, so later
                                // sends take the addNewMessage path and typing notices are
                                // allowed.
                                conversationId = conversation.server_id;
                                rateConversationFragment.setConversationId(conversationId);
                                firstMessage.conversation_id = conversation.server_id;
                                firstMessage.save();

                                // Clearing the box fires the watcher, which disables the send
                                // button until new text is typed.
                                messageEditText.setText("");
                                messageListAdapter.addMessage(firstMessage);
                                messageEditText.setEnabled(true);
                                progressDialog.dismiss();
                                registerNewConversation();
                            }

                            @Override
                            public void finishLoading() {
                                // Re-enables the box whether the call succeeded or not.
                                messageEditText.setEnabled(true);
                            }

                            @Override
                            public void failure(RetrofitError ex) {
                                super.failure(ex);
                                messageEditText.setEnabled(true);
                                // The text stays in the box, to be sent again.
                                buttonSend.setEnabled(true);
                                progressDialog.dismiss();
                            }
                        }, greeting);
            } else {
                // Existing conversation: a plain-text message with no file or GeoJSON; the issue
                // argument is the typed text.
                addNewMessage(null, Message.CONTENT_TYPE_PLAINTEXT, null, issue);
            }

            // Reset so the next keystroke sends a typing notice immediately.
            notifiedTypingTime = 0;
        }

    };

    /*
     * copyText defines the functionality for long click on a
     * message
     */
    private AdapterView.OnItemLongClickListener copyText = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // View type tells text rows from media rows; only client and user plain-text rows
            // qualify.
            int messageType = messageListAdapter.getItemViewType(position);

            // Allow copy to clipboard only for the view types that carry text
            if (messageType == MessageListAdapter.TYPE_CLIENT_PLAIN || messageType == MessageListAdapter.TYPE_USER_PLAIN) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(messageListAdapter.getItem(position).content);

                Toast.makeText(ConversationActivity.this, getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
            }

            // The long press is reported as not consumed.
            return false;
        }
    };

    /**
     * Scans every adapter row, resends each failed message with its stored content type and file,
     * then reposts itself, so it repeats every 15000 ms until onPause removes it.
     */
    private Runnable mCheckFailedMsgsTask = new Runnable() {
        @Override
        public void run() {
            boolean sent = false;
            int length = messageListAdapter.getCount();
            for (int i = 0; i < length; i++) {
                final Message message = messageListAdapter.getItem(i);
                if (message.has_failed()) {
                    sent = true;
                    // The sending status is stored before the resend starts, and the list is refreshed below
                    // only when at least one message was resent.
                    message.status = Message.STATUS_SENDING;
                    message.save();
                    new SendMessage(message, message.content_type, message.getFile(), new LTCallback<Message>(ConversationActivity.this) {
                        @Override
                        public void processData(Message data) {
                            // A successful resend reopens the conversation locally, hides the
                            // rating controls and reloads the list.
                            DBBackend.openConversation(conversationId);
                            disableRating();
                            LoadMessageData loadMessageData = new LoadMessageData(ConversationActivity.this, conversationId);
                            loadMessageData.execute();
                        }

                        @Override
                        public void finishLoading() {
                        }
                    });
                }
            }
            if (sent) {
                messageListAdapter.notifyDataSetChanged();
            }
            // Reposted unconditionally, even when nothing failed.
            mHandler.postDelayed(mCheckFailedMsgsTask, TIME_BETWEEN_CHECKS);
        }
    };

    private void recordVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Fixed file name, so each recording overwrites the last; onActivityResult reads this same
        // path back.
        File file = DownloadHelper.getAppDirectoryFile("new_video.3gp");

        Uri videoUri = Uri.fromFile(file);
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
        // Quality 0 requests the low-quality video setting.
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        startActivityForResult(takeVideoIntent, ACTION_TAKE_VIDEO);
    }

    private void chooseLocation(boolean polygon) {
        Intent intent = new Intent(this, CheckInActivity.class);
        // true asks for an area, false for a single point; the picker returns its result as
        // GeoJSON text in the geojson extra.
        intent.putExtra("polygon", polygon);
        startActivityForResult(intent, CHOOSE_LOCATION);
    }

    /*
     * chooseGallery configures the intent for choosing an image
     * from the gallery
     */
    private void chooseGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, SELECT_GALLERY_CODE);
    }

    /*
     * recordAudio starts the audio capture activity
     */
    private void recordAudio() {
        Intent intent = new Intent(this, AudioCaptureActivity.class);
        startActivityForResult(intent, TAKE_AUDIO_CODE);
    }

    /*
     * takePicture configures the intent parameters for taking
     * a picture with the camera and starts the camera app.
     */
    private void takePicture() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        cameraIntent.putExtra("return-data", true);
        // The camera writes the full image to new_picture.jpg, the same path TAKE_PHOTO_CODE reads
        // afterwards.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(DownloadHelper.getAppDirectoryFile("new_picture.jpg")));
        startActivityForResult(cameraIntent, TAKE_PHOTO_CODE);
    }

    /**
     * Example: last notice at 1000 ms, now 11001 gives 10001 > 10000, true; now 11000 gives
     * exactly 10000, false.
     */
    private boolean notifiedTypingSecondsAgo(long timeTyping) {
        return timeTyping - notifiedTypingTime > SECONDS_DELAY_BETWEEN_NOTIFY_TYPING * 1000;
    }

    private void notifyClientTyping() {
        long timeTyping = System.currentTimeMillis();

        // Notifies only for an existing conversation, and either on the first keystroke since a
        // send or once the 10 s window has passed.
        if (conversationId != UNDEFINED_CONVERSATION_ID &&
                (notifiedTypingTime == 0 || notifiedTypingSecondsAgo(timeTyping))) {
            // Stamped before the call, so a failed notice still starts a new 10 s window.
            notifiedTypingTime = timeTyping;
            APIBackend.notifyTyping(conversationId, new LTCallback<Object>(this) {
                @Override
                public void processData(Object data) {
                    Log.d(LOG_TAG, "Notified typing");
                }

                @Override
                public void finishLoading() {
                }

                @Override
                public void failure(RetrofitError ex) {
                    super.failure(ex);
                    Log.d(LOG_TAG, "Coldn't notify typing");
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String filename;
        InputStream stream;
        Bitmap bitmap;
        Uri selectedImage;
        Uri photoUri;

        String typeMsg;

        // Each branch turns its result into one addNewMessage call with a file or GeoJSON text,
        // passing the localized attachment type name as the issue.
        switch (requestCode) {
            case TAKE_PHOTO_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    File file = DownloadHelper.getAppDirectoryFile("new_picture.jpg");

                    photoUri = Uri.fromFile(file);
                    // The captured photo is scaled by BitmapUtil and saved before the file at this
                    // path is sent.
                    BitmapUtil bmpUtil = new BitmapUtil(photoUri.getPath());
                    bmpUtil.scale();
                    bmpUtil.saveToFile(bmpUtil.getFilename());
                    typeMsg = Message.Type.IMAGE.getName(this);

                    addNewMessage(file, Message.CONTENT_TYPE_IMAGE, null, typeMsg);
                } else {
                    Log.d(LOG_TAG, getResources().getString(R.string.intent_result_log_camera_cancelled));
                }
                break;
            case TAKE_AUDIO_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The audio screen returns the recorded file path in the filename extra.
                    filename = data.getStringExtra("filename");

                    addNewMessage(new File(filename), Message.CONTENT_TYPE_AUDIO, null, Message.Type.AUDIO.getName(this));
                }
                break;
            case SELECT_GALLERY_CODE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The picked image is decoded, scaled and written to a fixed image.jpg in the
                    // app directory, overwriting the previous pick. An IOException while opening
                    // or closing the stream shows a toast and sends nothing.
                    File file = DownloadHelper.getAppDirectoryFile("image.jpg");
                    try {
                        selectedImage = data.getData();
                        stream = getContentResolver().openInputStream(selectedImage);
                        bitmap = BitmapFactory.decodeStream(stream);
                        stream.close();
                        BitmapUtil bmpUtil = new BitmapUtil(bitmap, selectedImage, this);
                        bmpUtil.scale();
                        bmpUtil.saveToFile(file.getAbsolutePath());
                        typeMsg = Message.Type.IMAGE.getName(this);

                        addNewMessage(file, Message.CONTENT_TYPE_IMAGE, null, typeMsg);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(this, R.string.image_not_opened, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.d(LOG_TAG, getResources().getString(R.string.intent_result_log_gallery_cancelled));
                }
                break;

            case CHOOSE_LOCATION:
                if (resultCode == Activity.RESULT_OK) {
                    // GeoJSON text becomes the message content; no file is attached.
                    String point = data.getStringExtra("geojson");
                    addNewMessage(null, Message.CONTENT_TYPE_POINT, point, Message.Type.LOCATION.getName(this));
                }
                break;

            case ACTION_TAKE_VIDEO:
                if (resultCode == Activity.RESULT_OK) {
                    // Same fixed path that recordVideo passed to the recorder.
                    File file = DownloadHelper.getAppDirectoryFile("new_video.3gp");
                    addNewMessage(file, Message.CONTENT_TYPE_VIDEO, null, Message.Type.VIDEO.getName(this));
                } else {
                    Log.d(LOG_TAG, getResources().getString(R.string.intent_result_log_camera_cancelled));
                }
                break;
        }
    }

    /*
     * addNewMessage configures the new message to be displayed in the
     * message list
     * @param aFile := File containing the message
     * @param mime := Mime type of the message
     * @param point := GeoJSON text message
     * @param issue := Issue associated with a new conversation
     */
    private void addNewMessage(File aFile, String mime, String point, String issue) {
        // Any typed text becomes the attachment's caption content and the box is cleared; for
        // locations the GeoJSON replaces it.
        final EditText messageEditText = (EditText) findViewById(R.id.editNewMessage);
        String content = messageEditText.getText().toString();
        messageEditText.setText("");

        if (mime.equals(Message.CONTENT_TYPE_POINT)) {
            content = point;
        }

        final Message message = Message.createEmptyMessage(content);
        message.content_type = mime;
        message.conversation_id = conversationId;

        // New conversation with an attachment: the message is stored as sent before the server
        // call and deleted again if the call fails.
        if (conversationId == UNDEFINED_CONVERSATION_ID) {
            messageEditText.setEnabled(false);
            buttonSend.setEnabled(false);

            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();

            message.status = Message.STATUS_OK;
            message.save();

            NewConversation newConversation = new NewConversation();
            newConversation.startConversationWithFile(this, issue, organization, inquiryId,
                    message, mime, aFile,
                    new LTCallback<Conversation>(ConversationActivity.this) {
                        @Override
                        public void processData(Conversation data) {
                            conversationId = data.server_id;
                            message.conversation_id = conversationId;

                            // Copies the server's content for the matching message before it is
                            // saved again below.
                            updateMessageContent(data, message);

                            message.save();

                            messageEditText.setText("");
                            messageEditText.setEnabled(true);
                            progressDialog.dismiss();

                            LoadMessageData loadMessageData = new LoadMessageData(ConversationActivity.this, conversationId);
                            loadMessageData.execute();

                            // The message is added to the adapter directly while the background
                            // reload is still running.
                            messageListAdapter.addMessage(message);
                            registerNewConversation();
                        }

                        @Override
                        public void finishLoading() {
                            messageEditText.setEnabled(true);
                        }

                        @Override
                        public void failure(RetrofitError ex) {
                            super.failure(ex);
                            messageEditText.setEnabled(true);
                            progressDialog.dismiss();
                            // The message stored as sent for the new conversation goes, also from the list.
                            new Delete().from(Message.class).where("Id = ?", message.getId()).execute();
                            LoadMessageData loadMessageData = new LoadMessageData(ConversationActivity.this, conversationId);
                            loadMessageData.execute();
                        }

                    }, greeting);
        } else {
            // Existing conversation: the message is saved and shown at once, then uploaded with
            // its file.
            message.save();
            // Runs before the user's message is added, so the reopened notice appears above it.
            addSystemMessageIfConversationIsClosed();

            messageListAdapter.addMessage(message);

            new SendMessage(message, message.content_type, aFile, new LTCallback<Message>(this) {
                @Override
                public void processData(Message data) {
                    // After a successful send the conversation counts as open locally and rating
                    // is hidden.
                    DBBackend.openConversation(conversationId);
                    disableRating();
                    LoadMessageData loadMessageData = new LoadMessageData(ConversationActivity.this, conversationId);
                    loadMessageData.execute();
                }

                @Override
                public void finishLoading() {
                }
            });
        }
    }

    /**
     * Linear search of the server's new messages by remote id, stopping at the first match.
     * Example: a match at index 1 sets updated, and the loop ends before index 2. With no match
     * the content stays as it was.
     */
    private void updateMessageContent(Conversation data, Message message) {
        boolean updated = false;

        for (int i = 0; i < data.new_messages.length && !updated; i++) {
            Message responseMessage = data.new_messages[i];
            if (message.getRemoteId().equals(responseMessage.getRemoteId())) {
                message.content = responseMessage.content;
                updated = true;
            }
        }
    }

    /*
     * addSystemMessageIfConversationIsClosed adds a system message
     * showing that the conversation has been opened again
     */
    private void addSystemMessageIfConversationIsClosed() {
        Conversation conversation = DBBackend.getConversation(conversationId);

        if (conversation.isClosed()) {
            // A local system message with the OPENED action text is stored and shown when sending
            // into a closed conversation.
            final Message messageOpened = Message.createEmptyMessage(SystemMessageAction.OPENED.getApiResponse());
            messageOpened.content_type = Message.CONTENT_TYPE_PLAINTEXT;
            messageOpened.conversation_id = conversationId;
            messageOpened.mtype = Message.MTYPE_SYSTEM;
            messageOpened.save();

            messageListAdapter.addMessage(messageOpened);
        }
    }

    /**
     * Adds an incoming message, marks it read and saves it; content exactly equal to closed turns
     * the rating controls on.
     */
    public void addMessage(Message message) {
        messageListAdapter.addMessage(message);
        message.read_mark = true;
        message.save();

        if (message.content.equals("closed")) {
            enableRating();
        }
    }

    private void enableRating() {
        rateConversationFragment.show();
        if (menu != null) {
            menu.findItem(R.id.send_feedback).setVisible(true);
        }
    }

    private void disableRating() {
        // Any exception from hiding the fragment or from a menu that does not exist yet is caught
        // and ignored, so the send callbacks continue.
        try {
            rateConversationFragment.hide();
            menu.findItem(R.id.send_feedback).setVisible(false);
        } catch (Exception ex) {
        }
    }

    /**
     * Callable from any thread; the entry replacement is posted to the UI thread because it
     * changes the adapter.
     */
    public void show(final List<Message> entries) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageListAdapter.upDateEntries(entries);
            }
        });
    }

    private void registerNewConversation() {
        // Analytics dimensions are all strings; inquiry_id is -1 when the intent carried no
        // inquiry.
        Map<String, String> dimensions = new HashMap<>();
        dimensions.put("organization_name", organization.getName());
        dimensions.put("organization_id", String.valueOf(organization.getServerId()));
        dimensions.put("inquiry_id", String.valueOf(inquiryId));

        ((MainApp) ConversationActivity.this.getApplicationContext()).trackEvent("NEW_CONVERSATION", new JSONObject(dimensions));
    }
}
