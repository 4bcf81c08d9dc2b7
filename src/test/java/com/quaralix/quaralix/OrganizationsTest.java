/*
 * Drives the organizations screen, the drawer, organization profiles, new conversations and the
 * conversations list under Robolectric, against the shared StubServer that JobTest starts. Each
 * test first logs in a fresh account with country "ar", then uses start() to build a MainActivity
 * and wait for its first fragment to have a view. The helpers below read what is on screen from
 * the laid-out RecyclerView rows or the conversations ListView adapter. State carries between
 * steps through the app's database (DBBackend and save()), the "sync" shared preferences and
 * MainApp's credential. Tests set that credential's token to "expired" to make the server refuse a
 * call, then restore it.
 */
package com.quaralix.quaralix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaralix.quaralix.adapters.ConversationListAdapter;
import com.quaralix.quaralix.adapters.OrganizationListAdapter;
import com.quaralix.quaralix.comparators.InquiryComparator;
import com.quaralix.quaralix.comparators.OrganizationComparator;
import com.quaralix.quaralix.conversation_support.NewConversationCreator;
import com.quaralix.quaralix.core.activities.ConversationActivity;
import com.quaralix.quaralix.core.activities.MainActivity;
import com.quaralix.quaralix.core.activities.OrganizationProfileActivity;
import com.quaralix.quaralix.core.fragments.ConversationsFragment;
import com.quaralix.quaralix.core.fragments.OrganizationsFragment;
import com.quaralix.quaralix.core.fragments.SettingsFragment;
import com.quaralix.quaralix.models.Conversation;
import com.quaralix.quaralix.models.Inquiry;
import com.quaralix.quaralix.models.Message;
import com.quaralix.quaralix.models.Organization;
import com.quaralix.quaralix.network.APIBackend;
import com.quaralix.quaralix.support.DBBackend;
import com.quaralix.quaralix.util.DateSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drawer, organizations, profile, starting a conversation and the conversations list. */
public class OrganizationsTest extends JobTest {
    /**
     * Server ids of the organizations. BANK, TELECOM and WATER appear in AR below, while
     * POST_OFFICE and ENERGY do not, which is why the list test finds conversations with them
     * flagged as no longer available.
     */
    private static final long BANK = 1, TELECOM = 2, WATER = 3, POST_OFFICE = 4, ENERGY = 5;
    /**
     * Names that the organizations screen must show after a sync, in on-screen order (by
     * priority); Organization.query("") returns these same four sorted by name instead.
     */
    private static final List<String> AR = Arrays.asList("O'Brien Bank", "Andes Telecom", "O'Hara Clinic", "Buenos Aires Water");
    /**
     * Greeting that a new WATER conversation carries with inquiry 0, compared with the intent's
     * EXTRA_DEFAULT_GREETING.
     */
    private static final String WATER_GREETING = "Hello from Buenos Aires Water. What is your address?";
    /**
     * Greeting of BANK's inquiry 12 ("Credit cards"), expected in the new-conversation intent when
     * that inquiry is picked.
     */
    private static final String CARDS_GREETING = "Which card is it about? Please give its last four digits.";

    /**
     * Drawer positions map to screens: 0 is organizations, 1 is conversations and 2 is settings.
     */
    @Test
    public void drawerShowsEachScreenAndTheFirstFollowsOpenConversations() {
        logInWithCountry("Dina", "drawer@example.com", "ar");
        MainActivity main = start();
        assertTrue(current(main) instanceof OrganizationsFragment);
        drawer(main, 1);
        assertTrue(current(main) instanceof ConversationsFragment);
        drawer(main, 2);
        assertTrue(current(main) instanceof SettingsFragment);
        assertEquals("Settings", main.getSupportActionBar().getTitle().toString());
        drawer(main, 0);
        assertTrue(current(main) instanceof OrganizationsFragment);

        // An open conversation stored locally makes the next MainActivity open on the
        // conversations list instead of organizations.
        stored(100001, WATER, 0, "Open", "2015-03-01T09:00:00.000Z");
        assertTrue(current(start()) instanceof ConversationsFragment);
    }

    /**
     * The sync time is kept in the "sync" preferences; a MainActivity started within six hours of
     * it reads the table instead of calling the server.
     */
    @Test
    public void organizationsSyncAtMostEverySixHoursSearchAndExpandInquiries() {
        logInWithCountry("Olga", "organizations@example.com", "ar");
        MainActivity main = start();
        waitFor("the country's active organizations by priority", () -> names(main).equals(AR));
        // The first sync must have written its time, or the later backdating would test nothing.
        SharedPreferences sync = main.getSharedPreferences("sync", Context.MODE_PRIVATE);
        assertTrue(sync.getLong("last_organization_sync", 0) > 0);

        // Within six hours a new screen shows what is stored and does not sync (a sync into an
        // empty table would show its progress dialog).
        DBBackend.cleanOrganizations();
        // Shown dialogs are counted so the next steps can tell whether a sync, which shows a
        // progress dialog, took place.
        int dialogs = ShadowDialog.getShownDialogs().size();
        MainActivity again = start();
        // A progress bar gone invisible means loading has ended; the list stays empty because the
        // table was cleaned and no sync ran.
        waitFor("the stored rows", () -> current(again).getView().findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(Collections.emptyList(), names(again));

        // Backdates the last sync to six hours and one minute ago (21,660,000 ms), just outside
        // the window, so the next screen must sync.
        sync.edit().putLong("last_organization_sync", System.currentTimeMillis() - Duration.ofHours(6).plusMinutes(1).toMillis()).commit();
        MainActivity later = start();
        waitFor("the sync after six hours", () -> names(later).equals(AR));
        // Exactly one more dialog: the sync that ran into the empty table.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        // Cleaned again so the refresh below also syncs into an empty table, the case in which it
        // shows a dialog.
        DBBackend.cleanOrganizations();
        // A refresh that fails hides its spinner and closes the first sync's dialog.
        String token = MainApp.getCredential().getToken();
        // With a token the server rejects, the refresh fails; the real token is put back before
        // the next try.
        MainApp.getCredential().setToken("expired");
        shadowOf(later).clickMenuItem(R.id.menu_refresh_data);
        waitFor("the failed sync", () -> ShadowToast.showedToast(later.getString(R.string.no_connection_message)));
        assertEquals(View.INVISIBLE, current(later).getView().findViewById(R.id.progressBar).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        MainApp.getCredential().setToken(token);
        shadowOf(later).clickMenuItem(R.id.menu_refresh_data);
        // Four stored rows show that the retried refresh, with the valid token, saved the full
        // list.
        waitFor("the sync of the refresh item", () -> Organization.query().size() == 4);

        // The search filters the shown rows as the query is set; clearing it brings back all four
        // in priority order.
        search(later, "O'B");
        assertEquals(Arrays.asList("O'Brien Bank"), names(later));
        search(later, "");
        assertEquals(AR, names(later));

        View bank = row(later, "O'Brien Bank");
        // The inquiries sit inside the organization row and are shown or hidden by clicking that
        // row.
        View inquiries = bank.findViewById(R.id.collapsable_item);
        bank.performClick();
        // The bank's three inquiries appear ordered by priority, highest first (Accounts is 2 and
        // Credit cards is 1 in the creator test).
        waitFor("the inquiries by priority", () -> texts(inquiries).equals(Arrays.asList("Loans", "Accounts", "Credit cards")));
        assertEquals(View.VISIBLE, inquiries.getVisibility());
        bank.performClick();
        // Advances the main looper's clock by one second so that work posted by the second click
        // has run before the visibility check.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, inquiries.getVisibility());
        // Once the inquiries are collapsed, the row shows its expand icon again.
        assertEquals(View.VISIBLE, bank.findViewById(R.id.icon_show_inquiries).getVisibility());
    }

    /**
     * Profiles come from the server: contact lines without data are hidden, and each contact view
     * starts its own intent.
     */
    @Test
    public void profileShowsServerDetailsOpensLinksAndStartsConversations() {
        logInWithCountry("Pia", "profile@example.com", "ar");
        MainActivity main = start();
        waitFor("the organizations", () -> names(main).equals(AR));

        // profile() opens the profile by clicking the row's logo and waits until the details have
        // loaded.
        OrganizationProfileActivity bank = profile(main, "O'Brien Bank");
        assertEquals("A neighbourhood bank for savings, cards and loans.", text(bank, R.id.organization_description));
        assertEquals(View.VISIBLE, bank.findViewById(R.id.phone_2_layout).getVisibility());
        click(bank, R.id.organization_phone_1);
        // started() returns the next started intent and removes it from the queue, so each click
        // is checked against its own intent.
        Intent dial = started(bank);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+54 11 4000 1000", dial.getDataString());
        click(bank, R.id.organization_facebook);
        assertEquals("https://www.facebook.com/obrienbank", started(bank).getDataString());
        click(bank, R.id.organization_twitter);
        assertEquals("https://twitter.com/obrienbank", started(bank).getDataString());
        click(bank, R.id.start_conversation_button);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The picker is filled with the bank's inquiries after it opens, so the test waits for the
        // entry before tapping it.
        waitFor("the inquiry picker", () -> texts(picker.getWindow().getDecorView()).contains("Credit cards"));
        tap(picker.getWindow().getDecorView(), "Credit cards");
        // Picking "Credit cards" starts a new conversation for inquiry 12 with that inquiry's
        // greeting.
        assertNewConversation(started(bank), BANK, 12, CARDS_GREETING);

        OrganizationProfileActivity telecom = profile(main, "Andes Telecom");
        // Andes Telecom has no second phone, no second email and no Facebook page, so those
        // layouts are gone.
        for (int hidden : new int[]{R.id.phone_2_layout, R.id.email_2_layout, R.id.facebook_layout}) {
            assertEquals(View.GONE, telecom.findViewById(hidden).getVisibility());
        }
        assertEquals("@andestelecom", text(telecom, R.id.organization_twitter));

        OrganizationProfileActivity water = profile(main, "Buenos Aires Water");
        // Water has no profile details, so the no-information view replaces the contact block.
        assertEquals(View.VISIBLE, water.findViewById(R.id.no_profile_information).getVisibility());
        assertEquals(View.GONE, water.findViewById(R.id.layout_contact_details).getVisibility());
        click(water, R.id.start_conversation_button);
        // Without a picker step, Water's start button directly starts a new conversation for
        // inquiry 0.
        assertNewConversation(started(water), WATER, 0, WATER_GREETING);
    }

    /**
     * Covers a first tap that starts a new conversation, a second tap that opens the existing one,
     * and a third that lists them once there are two.
     */
    @Test
    public void startingAConversationCreatesOpensOrListsIt() {
        StubServer.Account me = logInWithCountry("Nico", "start@example.com", "ar");
        LocationManager phone = (LocationManager) MainApp.getContext().getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled so that ConversationActivity can take the simulated fix below and send it
        // with the first message.
        shadowOf(phone).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = start();
        waitFor("the organizations", () -> names(main).equals(AR));
        // Water has no conversation yet, so tapping its row starts a new one instead of opening
        // one.
        row(main, "Buenos Aires Water").performClick();
        Intent intent = started(main);
        assertNewConversation(intent, WATER, 0, WATER_GREETING);

        // The chat is built from the same intent the tap produced, as the system would build it.
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-34.6);
        here.setLongitude(-58.38);
        shadowOf(phone).simulateLocation(here);
        // Idling delivers the simulated location to the activity's listener before the message is
        // typed.
        shadowOf(getMainLooper()).idle();
        type(chat, R.id.editNewMessage, "No water in Palermo");
        // A first message that the server refuses closes the wait and stays to be sent again.
        String token = MainApp.getCredential().getToken();
        MainApp.getCredential().setToken("expired");
        click(chat, R.id.bnSendNewMessage);
        waitFor("the refusal", () -> ShadowToast.showedToast(chat.getString(R.string.no_connection_message)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(chat.findViewById(R.id.bnSendNewMessage).isEnabled());
        MainApp.getCredential().setToken(token);
        click(chat, R.id.bnSendNewMessage);
        waitFor("the conversation on the server", () -> mine(me).size() == 1);
        StubServer.Conv conv = mine(me).get(0);
        assertEquals(WATER, conv.organizationId);
        // The server records the location as the decimal strings the phone sent.
        assertEquals("-34.6", conv.lat);
        assertEquals("-58.38", conv.lng);
        assertEquals("No water in Palermo", server.messages(conv.id).get(0).content);
        waitFor("the stored conversation", () -> DBBackend.getConversation(conv.id) != null);
        // The stored conversation keeps the greeting it was started with.
        assertEquals(WATER_GREETING, DBBackend.getConversation(conv.id).getGreeting());

        row(main, "Buenos Aires Water").performClick();
        Intent open = started(main);
        assertEquals(conv.id, open.getLongExtra("conversation_id", 0));
        // With one conversation already open for Water, the tap opens it by id and is no longer a
        // new conversation.
        assertFalse(open.hasExtra(ConversationActivity.NEW_CONVERSATION));

        // Adds a second open Water conversation and an unrelated Telecom one; Water's list must
        // show only Water's two, with the newest first.
        stored(100002, WATER, 0, "Open", "2015-03-01T09:00:00.000Z");
        stored(100003, TELECOM, 0, "Open", "2015-03-02T09:00:00.000Z");
        row(main, "Buenos Aires Water").performClick();
        waitFor("the list of that organization", () -> listed(main).equals(Arrays.asList(conv.id, 100002L)));
    }

    /**
     * Covers the empty state, then order, last message, unread count and direction arrow per row,
     * refresh, and organizations missing from the active list.
     */
    @Test
    public void conversationsListShowsNewestFirstRefreshesOpensAndFlagsUnavailable() {
        logInWithCountry("Lea", "list@example.com", "ar");
        MainActivity main = start();
        drawer(main, 1);
        waitFor("the empty view", () -> main.findViewById(R.id.empty_conversations).getVisibility() == View.VISIBLE);
        // The empty view leads back to the organizations screen.
        click(main, R.id.empty_conversations);
        waitFor("the organizations", () -> current(main) instanceof OrganizationsFragment);

        long water = serverConversation(WATER, "Where is my bill?");
        long telecom = serverConversation(TELECOM, "My line is down");
        // A reply from the organization makes Telecom's conversation the most recent and leaves
        // one unread message in it.
        StubServer.Msg reply = server.reply(telecom, "We are on it");
        drawer(main, 1);
        waitFor("both conversations", () -> listed(main).equals(Arrays.asList(telecom, water)));
        View first = listRow(main, 0), second = listRow(main, 1);
        assertEquals("Andes Telecom", text(first, R.id.conversationLastMessageOwner));
        assertEquals("We are on it", text(first, R.id.lastMessageText));
        // The row shows only the time of the last message, formatted with Message.onlyTime from
        // the reply's repliedOn.
        assertEquals(Message.onlyTime.format(DateSupport.fromString(reply.repliedOn)), text(first, R.id.conversationLastMessageTime));
        assertEquals(View.VISIBLE, first.findViewById(R.id.frameMessageCount).getVisibility());
        assertEquals("1", text(first, R.id.messageCountText));
        // As asserted here, the last message from the organization shows arrow_left and the
        // client's own last message shows arrow_right.
        assertEquals(R.drawable.arrow_left, drawable(first, R.id.imgConversationWay));
        assertEquals("Buenos Aires Water", text(second, R.id.conversationLastMessageOwner));
        assertEquals("Where is my bill?", text(second, R.id.lastMessageText));
        // No unread messages means the count frame is invisible but still takes its space.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.frameMessageCount).getVisibility());
        assertEquals(R.drawable.arrow_right, drawable(second, R.id.imgConversationWay));

        // The refresh must add the new server conversation on top and keep the locally stored
        // 100004, which sorts last because of its 2015 date.
        long energy = serverConversation(ENERGY, "Power cut");
        stored(100004, POST_OFFICE, 0, "Open", "2015-03-01T09:00:00.000Z");
        shadowOf(main).clickMenuItem(R.id.menu_refresh_data);
        waitFor("the new conversation", () -> listed(main).equals(Arrays.asList(energy, telecom, water, 100004L)));

        Intent open = tapListRow(main, 1);
        assertEquals(telecom, open.getLongExtra("conversation_id", 0));
        // Telecom is among the active organizations, so its conversation opens without the
        // unavailable flag.
        assertFalse(open.hasExtra(ConversationActivity.COMPANY_DOESNT_EXIST));

        // Energy and Post Office are not in the synced list, so their details are fetched
        // separately; the test waits for both before tapping.
        waitFor("the unknown organizations' details", () -> DBBackend.getOrganization(ENERGY) != null && DBBackend.getOrganization(POST_OFFICE) != null);
        // Positions 0 and 3 are the Energy and Post Office conversations in the order asserted
        // above.
        for (int position : new int[]{0, 3}) {
            Intent readOnly = tapListRow(main, position);
            assertEquals("This organization is no longer available", ShadowToast.getTextOfLatestToast());
            assertTrue(readOnly.getBooleanExtra(ConversationActivity.COMPANY_DOESNT_EXIST, false));
            ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, readOnly).setup().get();
            // A conversation with an organization that is no longer available opens read-only,
            // with the linearLayout view gone.
            assertEquals(View.GONE, chat.findViewById(R.id.linearLayout).getVisibility());
        }
    }

    /**
     * Also checks Organization.query and both comparators directly.
     */
    @Test
    public void searchBoxAndNameQueryAndPriorityOrderRules() {
        logInWithCountry("Rui", "search@example.com", "ar");
        MainActivity main = start();
        waitFor("the organizations", () -> names(main).equals(AR));
        // The search box ignores case ("o'b" finds "O'Brien Bank") and treats "." as a plain
        // character that matches no name.
        search(main, "o'b");
        assertEquals(Arrays.asList("O'Brien Bank"), names(main));
        search(main, "TELECOM");
        assertEquals(Arrays.asList("Andes Telecom"), names(main));
        search(main, ".");
        assertEquals(Collections.emptyList(), names(main));
        search(main, "");
        assertEquals(AR, names(main));

        // A search typed before the rows come applies to them when they come.
        DBBackend.cleanOrganizations();
        MainActivity empty = start();
        waitFor("no stored rows", () -> current(empty).getView().findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        search(empty, "TELECOM");
        shadowOf(empty).clickMenuItem(R.id.menu_refresh_data);
        waitFor("the searched row of the sync", () -> names(empty).equals(Arrays.asList("Andes Telecom")));

        // As asserted, query("O'B") matches the name's start while "Bank", found only inside a
        // name, matches nothing, and an empty query returns all rows by name.
        assertEquals(Arrays.asList("O'Brien Bank"), nameList(Organization.query("O'B")));
        assertEquals(Collections.emptyList(), nameList(Organization.query("Bank")));
        assertEquals(Arrays.asList("Andes Telecom", "Buenos Aires Water", "O'Brien Bank", "O'Hara Clinic"), nameList(Organization.query("")));

        // OrganizationComparator puts higher priority first and orders equal priorities by name:
        // "Y" before "z", and " a " before "b".
        List<Organization> organizations = Arrays.asList(organization("b", 5), organization(" a ", 5), organization("z", 9), organization("Y", 9));
        organizations.sort(new OrganizationComparator());
        assertEquals(Arrays.asList("Y", "z", " a ", "b"), nameList(organizations));
        // A null name compares equal to any name at the same priority, instead of throwing.
        assertEquals(0, new OrganizationComparator().compare(organization(null, 1), organization("a", 1)));

        // InquiryComparator follows the same rules: priority 4 comes first, then " A" before "b"
        // at priority 1.
        List<Inquiry> inquiries = Arrays.asList(inquiry(1, "b", 1), inquiry(2, " A", 1), inquiry(3, "c", 4));
        inquiries.sort(new InquiryComparator());
        assertEquals(Arrays.asList("c", " A", "b"), inquiries.stream().map(Inquiry::getName).collect(Collectors.toList()));
        assertEquals(0, new InquiryComparator().compare(inquiry(4, null, 1), inquiry(5, "a", 1)));
    }

    /**
     * NewConversationCreator starts a new conversation, opens the open one, or lists them,
     * depending on how many open conversations the organization and inquiry have.
     */
    @Test
    public void creatorBranchesWithInquiriesAndConversationFilters() {
        logInWithCountry("Tom", "creator@example.com", "ar");
        MainActivity main = start();
        waitFor("the organizations", () -> names(main).equals(AR));
        Organization bank = DBBackend.getOrganization(BANK);
        Inquiry accounts = inquiry(11, "Accounts", 2), cards = inquiry(12, "Credit cards", 1);
        accounts.setGreeting("Tell us about your account and we will look into it.");
        cards.setGreeting(CARDS_GREETING);
        NewConversationCreator creator = NewConversationCreator.getInstance();

        // A closed conversation does not count as open, so the creator still starts a new one.
        stored(100011, BANK, 12, "Closed", "2015-03-01T09:00:00.000Z");
        assertFalse(DBBackend.hasOpenedConversations());
        creator.create(main, bank, cards);
        assertNewConversation(started(main), BANK, 12, CARDS_GREETING);

        // With exactly one open conversation for the inquiry, the creator opens it and passes both
        // its id and the inquiry id.
        stored(100012, BANK, 12, "Open", "2015-03-02T09:00:00.000Z");
        assertTrue(DBBackend.hasOpenedConversations());
        creator.create(main, bank, cards);
        Intent open = started(main);
        assertEquals(100012, open.getLongExtra("conversation_id", 0));
        assertEquals(12, open.getLongExtra(Inquiry.ID_FIELD, 0));
        // An open conversation for another inquiry of the same organization does not stop a new
        // one for Accounts.
        creator.create(main, bank, accounts);
        assertNewConversation(started(main), BANK, 11, accounts.getGreeting());

        // After this there are two open conversations for inquiry 12, so the creator shows that
        // inquiry's list, newest first, which also includes the closed 100011.
        stored(100013, BANK, 12, "Open", "2015-03-03T09:00:00.000Z");
        stored(100014, BANK, 11, "Open", "2015-03-04T09:00:00.000Z");
        stored(100015, TELECOM, 0, "Open", "2015-03-05T09:00:00.000Z");
        creator.create(main, bank, cards);
        waitFor("the list of that inquiry", () -> listed(main).equals(Arrays.asList(100013L, 100012L, 100011L)));

        // An id of 0 returns every stored conversation, newest first.
        assertEquals(Arrays.asList(100015L, 100014L, 100013L, 100012L, 100011L), ids(DBBackend.getConversations(0L)));
        // A null inquiry spans all of BANK's inquiries; true keeps only the open ones, so the
        // closed 100011 is left out.
        assertEquals(Arrays.asList(100014L, 100013L, 100012L), ids(DBBackend.getConversations(BANK, null, true)));
        // With false only the closed conversations of BANK's inquiry 12 come back.
        assertEquals(Arrays.asList(100011L), ids(DBBackend.getConversations(BANK, 12L, false)));
        // closeConversation returns true only when it closes an open one; a second close, or an id
        // that is not stored, returns false.
        assertTrue(DBBackend.closeConversation(100013));
        assertFalse(DBBackend.closeConversation(100013));
        assertFalse(DBBackend.closeConversation(999999));
        assertTrue(DBBackend.openConversation(100011));
        // After closing 100013 and reopening 100011, the open ones for inquiry 12 are 100012 and
        // 100011.
        assertEquals(Arrays.asList(100012L, 100011L), ids(DBBackend.getConversations(BANK, 12L, true)));

        // The list of an organization without conversations shows the empty view.
        drawer(main, 0);
        main.loadFilteredConversationsFragment(WATER, 2);
        waitFor("the empty view", () -> current(main) instanceof ConversationsFragment && current(main).getView() != null
                && current(main).getView().findViewById(R.id.empty_conversations).getVisibility() == View.VISIBLE);
    }

    /**
     * Checks that a recycled row keeps the logo it shows now when a load started for an earlier
     * binding completes later, for both list adapters.
     */
    @Test
    public void aRowBoundAgainKeepsTheLogoOfWhatItShowsWhenAnEarlierOneComesLate() throws Exception {
        // A plain parent is enough to inflate the rows; nothing is attached to a window.
        ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Real logo bytes from the server are what SlowImage will serve once it is released.
        byte[] logo = server.media(server.url() + "/media/logos/1.png");
        String quick = server.url() + "/media/logos/2.png";

        SlowImage late = new SlowImage(logo);
        Organization slow = organization("Slow", 1), fast = organization("Fast", 1);
        slow.logo = late.url;
        fast.logo = quick;
        OrganizationListAdapter adapter = new OrganizationListAdapter(null);
        adapter.setData(Arrays.asList(slow, fast));
        // The raw Adapter type lets createViewHolder and bindViewHolder be called directly,
        // without a RecyclerView.
        RecyclerView.Adapter organizations = adapter;
        RecyclerView.ViewHolder row = organizations.createViewHolder(parent, 0), other = organizations.createViewHolder(parent, 0);
        // The same holder is bound twice in a row, first to position 1 and then to position 0,
        // before any load has completed.
        organizations.bindViewHolder(row, 1);
        organizations.bindViewHolder(row, 0);
        assertKeepsItsImage(late, (ImageView) row.itemView.findViewById(R.id.organizationLogo), null, () -> {
            organizations.bindViewHolder(other, 1);
            return (ImageView) other.itemView.findViewById(R.id.organizationLogo);
        });

        // A second SlowImage is needed because release() stops the first one's server.
        SlowImage lateToo = new SlowImage(logo);
        stored(100031, BANK, 0, "Open", "2015-03-01T09:00:00.000Z");
        stored(100032, TELECOM, 0, "Open", "2015-03-02T09:00:00.000Z");
        // ConversationListAdapter takes the organizations by id and shows the logo of the matching
        // organization on each conversation row.
        Map<Long, Organization> logos = new HashMap<>();
        logos.put(BANK, slow);
        logos.put(TELECOM, fast);
        slow.logo = lateToo.url;
        ConversationListAdapter conversations = new ConversationListAdapter(RuntimeEnvironment.getApplication());
        conversations.upDateEntries(new ArrayList<>(Arrays.asList(DBBackend.getConversation(100031), DBBackend.getConversation(100032))), logos);
        // getView with a null convertView inflates a new line, and passing that line back for
        // position 0 recycles it, as a ListView would.
        View line = conversations.getView(1, null, parent);
        conversations.getView(0, line, parent);
        assertKeepsItsImage(lateToo, (ImageView) line.findViewById(R.id.imgConversationType), null,
                () -> (ImageView) conversations.getView(1, null, parent).findViewById(R.id.imgConversationType));
    }

    // ---- helpers ----

    private static MainActivity start() {
        // setup() creates, starts and resumes the activity; the first fragment is picked
        // afterwards, so the helper waits until it has a view.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the first screen", () -> current(main) != null && current(main).getView() != null);
        return main;
    }

    private static Fragment current(MainActivity main) {
        // Every screen is a fragment in the placeholder container, so this returns the current
        // screen, or null before one is set.
        return main.getSupportFragmentManager().findFragmentById(R.id.placeholder_fragment);
    }

    private static void drawer(MainActivity main, int position) {
        ListView drawer = (ListView) main.findViewById(R.id.navigation_drawer);
        // Clicking with a view from the drawer's adapter runs its item listener; idling then
        // completes the fragment change.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        shadowOf(getMainLooper()).idle();
    }

    private static void search(MainActivity main, String text) {
        ((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery(text, false);
    }

    /** The organization rows, laid out. */
    private static List<View> rows(MainActivity main) {
        // A RecyclerView creates child rows only when measured and laid out; the 4000 px height
        // fits all rows here.
        RecyclerView list = (RecyclerView) main.findViewById(R.id.organizations);
        List<View> rows = new ArrayList<>();
        // On another screen the list is absent and the result is empty, so waitFor conditions can
        // poll it safely.
        if (list != null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static List<String> names(MainActivity main) {
        return rows(main).stream().map(r -> text(r, R.id.organizationName)).collect(Collectors.toList());
    }

    private static View row(MainActivity main, String name) {
        // Throws NoSuchElementException when no row shows the name.
        return rows(main).stream().filter(r -> text(r, R.id.organizationName).equals(name)).findFirst().get();
    }

    private static OrganizationProfileActivity profile(MainActivity main, String name) {
        row(main, name).findViewById(R.id.organizationLogo).performClick();
        // The profile is built from the intent the logo click started, as the system would build
        // it.
        OrganizationProfileActivity profile = Robolectric.buildActivity(OrganizationProfileActivity.class, started(main)).setup().get();
        // A progress bar that is gone means the profile request has answered.
        waitFor("the profile", () -> profile.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return profile;
    }

    private static ListView conversationList(MainActivity main) {
        return (ListView) current(main).getView().findViewById(R.id.listview);
    }

    /** Server ids of the conversations listed, in order; empty while another screen shows. */
    private static List<Long> listed(MainActivity main) {
        if (!(current(main) instanceof ConversationsFragment) || current(main).getView() == null) {
            return Collections.emptyList();
        }
        ListView list = conversationList(main);
        List<Long> ids = new ArrayList<>();
        // Reads the adapter's items rather than the child views, so the list needs no layout and
        // rows out of view count too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((Conversation) list.getAdapter().getItem(i)).server_id);
        }
        return ids;
    }

    private static View listRow(MainActivity main, int position) {
        ListView list = conversationList(main);
        // Creates a fresh unattached row from the adapter instead of reading a laid-out child.
        return list.getAdapter().getView(position, null, list);
    }

    private static Intent tapListRow(MainActivity main, int position) {
        ListView list = conversationList(main);
        // Clicks through the list's item listener, which decides whether to open the conversation,
        // then returns the intent it started.
        list.performItemClick(listRow(main, position), position, position);
        return started(main);
    }

    private static String text(Object root, int id) {
        // Accepts a View or an Activity as the root to search.
        View view = root instanceof View ? ((View) root).findViewById(id) : ((android.app.Activity) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static int drawable(View row, int id) {
        // Returns the drawable's resource id as recorded by Robolectric, so rows can be compared
        // with R.drawable values.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The texts of the TextViews under root, in order. */
    private static List<String> texts(View root) {
        // Collects depth-first in child order, so the order follows the layout.
        List<String> texts = new ArrayList<>();
        if (root instanceof TextView) {
            texts.add(((TextView) root).getText().toString());
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Clicks the clickable view that holds the text. */
    private static boolean tap(View root, String text) {
        // Clicks the first clickable child, in child order, whose texts contain the text, checking
        // each child before its descendants; returns false if none matches.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View child = ((ViewGroup) root).getChildAt(i);
                if (child.hasOnClickListeners() && texts(child).contains(text)) {
                    return child.performClick();
                }
                if (tap(child, text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void assertNewConversation(Intent intent, long organizationId, long inquiryId, String greeting) {
        assertEquals(ConversationActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(ConversationActivity.NEW_CONVERSATION, false));
        assertEquals(organizationId, intent.getLongExtra("organization_id", 0));
        // The default of -1 makes a missing inquiry extra fail even when 0 is expected.
        assertEquals(inquiryId, intent.getLongExtra(Inquiry.ID_FIELD, -1));
        assertEquals(greeting, intent.getStringExtra("EXTRA_DEFAULT_GREETING"));
    }

    private static List<StubServer.Conv> mine(StubServer.Account account) {
        // Only the conversations of this test's account, as the server is shared with other tests.
        return server.conversations().stream().filter(c -> c.clientId == account.id).collect(Collectors.toList());
    }

    /** Setup: the logged-in client opens a conversation on the server with a first text. */
    private static long serverConversation(long organizationId, String text) {
        // Goes through APIBackend, as the app does, so the conversation and its first message
        // exist on the server with this client's id.
        Conversation conversation = new Conversation();
        conversation.setOrganizationId(organizationId);
        Message first = Message.createEmptyMessage(text);
        first.content_type = "text/plain";
        // A remote id built from the text keeps each setup message distinct.
        first.remote_id = "setup-" + text;
        // A one-element array lets the callback hand back the id; waitFor turns the main looper,
        // so the callback can run.
        long[] id = {0};
        APIBackend.newConversation(conversation, first, new Callback<Conversation>() {
            @Override
            public void success(Conversation c, Response response) {
                id[0] = c.server_id;
            }

            @Override
            public void failure(RetrofitError error) {
                fail(error.toString());
            }
        });
        waitFor("the setup conversation", () -> id[0] > 0);
        return id[0];
    }

    /** Setup: a conversation stored locally with one sent message of the client (a local id below the server's). */
    private static void stored(long serverId, long organizationId, long inquiryId, String status, String repliedOn) {
        Conversation conversation = new Conversation();
        // The conversation is keyed by its server id, and the message below refers to it by that
        // id.
        conversation.server_id = serverId;
        conversation.setOrganizationId(organizationId);
        conversation.setInquiryId(inquiryId);
        conversation.status = status;
        conversation.replied_on = repliedOn;
        conversation.save();
        Message message = new Message();
        // A negative id stays clear of any id the server hands out.
        message.server_id = -serverId;
        message.remote_id = "stored-" + serverId;
        message.conversation_id = serverId;
        // A message from the client that is already read, so the row shows no unread count.
        message.who = "client";
        message.person_name = "Me";
        message.content = "Stored " + serverId;
        message.content_type = "text/plain";
        message.replied_on = repliedOn;
        message.read_mark = true;
        message.save();
    }

    private static List<Long> ids(List<Conversation> conversations) {
        return conversations.stream().map(c -> c.server_id).collect(Collectors.toList());
    }

    private static Organization organization(String name, int priority) {
        // Has no id or logo; tests set the logo field when they need one.
        Organization organization = new Organization();
        organization.setName(name);
        organization.setPriority(priority);
        return organization;
    }

    private static List<String> nameList(List<Organization> organizations) {
        return organizations.stream().map(Organization::getName).collect(Collectors.toList());
    }

    private static Inquiry inquiry(long id, String name, int priority) {
        // Built only in memory; it is not saved.
        Inquiry inquiry = new Inquiry();
        inquiry.setInquiryId(id);
        inquiry.setName(name);
        inquiry.setPriority(priority);
        return inquiry;
    }
}
