/*
 * Robolectric tests of the My Account home, login and account creation, the agent picker,
 * favourites and price trackers, run against the stubbed API store and checked both on screen and
 * in that store. Each test boots, usually signs in, opens My Account from the search screen's
 * account icon and drives it by visible text through press, type, pick and row, which lay the
 * window out first so list rows exist. Tests that leave a screen before its reply hold the store's
 * monitor with whileRepliesWait, then settle and check that the store change still happened.
 * AccountNotificationsTest imports rebind from here.
 */
package org.vp.android.apps.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vp.android.apps.search.accounts.activities.AccountActivity;
import org.vp.android.apps.search.accounts.fragments.PACollectionsFragment;
import org.vp.android.apps.search.accounts.fragments.PAFavoriteNotificationsFragment;
import org.vp.android.apps.search.accounts.fragments.PAListingsFragment;
import org.vp.android.apps.search.accounts.fragments.PAMyAccountFragment;
import org.vp.android.apps.search.accounts.fragments.PASavedSearchFragment;
import org.vp.android.apps.search.accounts.fragments.PASearchNotificationsFragment;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.DataHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.KeystoreUserPass;
import org.vp.android.apps.search.connect.activities.PAAgentDetailActivity;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import apistub.ApiServer;
import apistub.Store;
import apphost.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vp.android.apps.search.AccountNotificationsTest.tapWithoutWaiting;
import static org.vp.android.apps.search.AccountNotificationsTest.whileRepliesWait;

/** J31-J36: the account home, login, the agent picker, favourites and price trackers. */
public class AccountTest extends AppTest {

    /**
     * Email of the seeded contact used by most tests, with two saved searches, three favourites,
     * one price tracker and one collection.
     */
    private static final String DEMO = "demo@pinecrest.example";

    /** J31: My Account shows the contact's own counts, and each row opens its area. */
    @Test
    public void myAccountShowsTheCountsAndOpensEachArea() {
        boot();
        signIn(DEMO);
        FragmentActivity account = openMyAccount();
        String home = texts(account);
        assertTrue(home, home.contains("Welcome, Demo Buyer") && home.contains("Saved Searches (2)")
                && home.contains("Favorites (3)") && home.contains("Price Trackers (1)") && home.contains("Collections (1)"));

        // Each pair is a home row's text and the class name of the fragment it should show,
        // compared against that fragment's tag.
        String[][] rows = {{"Saved Searches (2)", PASavedSearchFragment.class.getName()},
                {"Favorites (3)", PAListingsFragment.class.getName()}, {"Price Trackers (1)", PAListingsFragment.class.getName()},
                {"Search Notifications (0 new of 0)", PASearchNotificationsFragment.class.getName()},
                {"Favorite Notifications (0)", PAFavoriteNotificationsFragment.class.getName()},
                {"Collections (1)", PACollectionsFragment.class.getName()}, {"Settings", PAMyAccountFragment.class.getName()}};
        for (String[] row : rows) {
            press(account, row[0]);
            // The row text doubles as the failure message, naming the row that opened the wrong
            // fragment.
            assertEquals(row[0], row[1], shown(account).getTag());
            // A person looks at the screen until it has loaded: its delayed reload (400 ms) and
            // what that asks for are done before Back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Settling before Back lets the requests sent by the delayed reload finish while the
            // area is still on screen.
            AppDriver.settle();
            account.onBackPressed();
            AppDriver.settle();
        }

        // A second contact with no searches or favourites, so the counts below must come from that
        // contact and not from the first.
        ApiServer.store().createContact("ann@example.com", "secret1", "Ann", "Lee", 0);
        signIn("ann@example.com");
        FragmentActivity annsAccount = openMyAccount();
        home = texts(annsAccount);
        assertTrue(home, home.contains("Welcome, Ann Lee") && home.contains("Saved Searches (0)") && home.contains("Favorites (0)"));

        // Fetched again (as after a login inside My Account), the list shows the new counts.
        ApiServer.store().byEmail("ann@example.com").favorites.put(1005, System.currentTimeMillis());
        ((AccountActivity) annsAccount).loginSuccess();
        AppDriver.settle();
        layout(annsAccount);
        assertTrue(texts(annsAccount), texts(annsAccount).contains("Favorites (1)"));
    }

    /** J32: stored credentials that no longer match: the session alert, then a login inside My Account. */
    @Test
    public void staleCredentialsAskToLogInAgainInsideMyAccount() {
        boot();
        signIn(DEMO);
        ApiServer.reset(); // the password is stored anew: the app's copy no longer matches
        FragmentActivity account = openMyAccount();
        // The stored credentials no longer match the reset store, so opening My Account raises the
        // session alert and then the login form.
        assertSessionExpired(account);
        assertTrue(texts(account).contains("Existing Account"));

        press(account, "Existing Account");
        type(account, "Email", DEMO);
        type(account, "Password", "wrong");
        press(account, "Log In");
        // A wrong password leaves the form up with an error message.
        assertTrue(texts(account), texts(account).contains("The email or password is incorrect."));

        type(account, "Password", "demo1234");
        press(account, "Log In");
        assertTrue(texts(account), texts(account).contains("Demo Buyer is logged in."));
        flash();
        // The client id the app keeps is the contact's store id as a string.
        assertEquals(String.valueOf(ApiServer.store().byEmail(DEMO).id), DataManager.getInstance().getClientId());
        // After the login the home list replaces the form, so "Log In" is gone and the counts are
        // the contact's own.
        assertTrue(texts(account), texts(account).contains("Favorites (3)") && !texts(account).contains("Log In"));
    }

    /** J32: cancelling that login closes My Account. */
    @Test
    public void cancellingTheLoginInsideMyAccountClosesIt() {
        boot();
        signIn(DEMO);
        ApiServer.reset();
        FragmentActivity account = openMyAccount();
        assertSessionExpired(account);
        press(account, "Cancel");
        // Cancelling finishes My Account and leaves no client id, so no one stays signed in.
        assertTrue(account.isFinishing());
        assertNull(DataManager.getInstance().getClientId());
    }

    /** J33: a new account, after an empty field; the favourites and searches kept from before go up to it. */
    @Test
    public void aNewAccountTakesOverTheFavouritesAndSearchesKeptFromBefore() {
        boot();
        // Seeds the local database with two favourites and two saved searches before launch.
        keepFromBefore();
        Activity search = AppDriver.launch();
        press(search, "account");
        type(search, "First name", "Ann");
        type(search, "Last name", "Lee");
        type(search, "Password", "secret1");
        press(search, "Create Account");
        assertTrue(texts(search), texts(search).contains("Email is required"));
        // The missing email stops the request, so no contact exists in the store yet.
        assertNull(ApiServer.store().byEmail("ann@example.com"));

        type(search, "Email", "ann@example.com");
        press(search, "Create Account");
        assertTrue(texts(search), texts(search).contains("An account has been created for Ann Lee"));
        flash();
        Store.Contact ann = ApiServer.store().byEmail("ann@example.com");
        assertEquals(String.valueOf(ann.id), DataManager.getInstance().getClientId());
        DataHelper kept = new DataHelper(search);
        // Once the account is made, the local favourites and both saved-search tables are empty:
        // their rows went up to the new contact.
        assertTrue(kept.selectAllFavorites().isEmpty() && kept.selectMyMarkets(0).isEmpty() && kept.selectMyMarkets(1).isEmpty());
        kept.close();
        ArrayList<String> names = new ArrayList<>();
        for (Store.Search saved : ApiServer.store().searches.values()) {
            if (saved.contact == ann.id) {
                names.add(saved.name);
            }
        }
        // Names are collected in the store's map order, which the test expects to match the order
        // of the local inserts.
        assertEquals(Arrays.asList("Starter homes", "Big houses"), names);

        press(search, "account");
        String home = texts(AppDriver.follow());
        // The two kept favourites and two kept searches show as the new account's counts.
        assertTrue(home, home.contains("Welcome, Ann Lee") && home.contains("Favorites (2)") && home.contains("Saved Searches (2)"));
    }

    /** J33: an email that has an account is sent to the login form, where the password logs in. */
    @Test
    public void anEmailThatHasAnAccountIsSentToLogIn() {
        boot();
        ApiServer.store().createContact("ben@example.com", "benpass", "Ben", "Ross", 0);
        Activity search = AppDriver.launch();
        press(search, "account");
        type(search, "First name", "Ben");
        type(search, "Last name", "Ross");
        type(search, "Email", "ben@example.com");
        type(search, "Password", "whatever");
        press(search, "Create Account");
        // Creating an account for an email that already has one is refused and points to the login
        // form instead.
        assertTrue(texts(search), texts(search).contains("An account already exists for ben@example.com. Please login."));
        flash();

        type(search, "Email", "ben@example.com");
        type(search, "Password", "benpass");
        press(search, "Log In");
        assertTrue(texts(search), texts(search).contains("Ben Ross is logged in."));
        flash();
        assertEquals(String.valueOf(ApiServer.store().byEmail("ben@example.com").id), DataManager.getInstance().getClientId());
        // The stored hashed password must equal the store's own hash for the contact, so later
        // requests can reuse it.
        assertEquals(ApiServer.store().byEmail("ben@example.com").hashedPass(),
                KeystoreUserPass.getInstance().load(search).get("hashedPass"));
        assertFalse(texts(search).contains("Log In"));
    }

    /** J33: a forgotten password needs the email, then the server sends a reset. */
    @Test
    public void aForgottenPasswordNeedsTheEmail() {
        boot();
        Activity search = AppDriver.launch();
        press(search, "account");
        press(search, "Existing Account");
        press(search, "Email me a password reset");
        // Without an email the reset is refused on the screen before any request.
        assertTrue(texts(search), texts(search).contains("You must enter your email to receive your password."));
        flash();

        type(search, "Email", DEMO);
        press(search, "Email me a password reset");
        assertTrue(texts(search), texts(search).contains("If an account exists for " + DEMO + ", instructions to reset its password have been sent."));
        // A non-empty reset token shows the server really processed the reset.
        assertFalse(ApiServer.store().byEmail(DEMO).resetToken.isEmpty());
    }

    /** J34: the agent picker, searched, fills the form; the new account gets that agent. */
    @Test
    public void aPickedAgentBecomesTheNewAccountsAgent() {
        boot();
        Activity search = AppDriver.launch();
        press(search, "account");
        tap(field(search, "Choose your agent (optional)"));
        layout(search);
        assertTrue(texts(search), texts(search).contains("Alice Morgan") && !texts(search).contains("Henry Walsh"));
        SearchView filter = search.findViewById(R.id.search);
        // Filters the picker list without submitting the query.
        filter.setQuery("gra", false);
        layout(search);
        assertFalse(texts(search), texts(search).contains("Alice Morgan"));
        pick(search, "Grace Lee");
        assertEquals("Grace Lee", field(search, "Choose your agent (optional)").getText().toString());

        type(search, "First name", "Ann");
        type(search, "Last name", "Lee");
        type(search, "Email", "ann@example.com");
        type(search, "Password", "secret1");
        press(search, "Create Account");
        flash();
        // The new contact's agent must be the store id of the agent picked above.
        assertEquals(507, ApiServer.store().byEmail("ann@example.com").agent);
    }

    /** J34: the picker answers the login form inside My Account and inside an agent's detail; Done picks no one. */
    @Test
    public void thePickerAnswersInsideMyAccountAndAgentDetail() {
        boot();
        signIn(DEMO);
        // Resetting the store makes the stored credentials stale, so My Account opens on the login
        // form where the picker is reachable.
        ApiServer.reset();
        FragmentActivity account = openMyAccount();
        assertSessionExpired(account);
        tap(field(account, "Choose your agent (optional)"));
        pick(account, "Ben Carter");
        assertEquals("Ben Carter", field(account, "Choose your agent (optional)").getText().toString());

        // Opens an agent's detail directly with that agent's id as the extra.
        Intent intent = new Intent(account, PAAgentDetailActivity.class).putExtra("ARG_CD_AGENT", "503");
        FragmentActivity agent = AppDriver.start(intent);
        tap(agent.findViewById(R.id.heartIcon));
        layout(agent);
        // Tapping the heart on the detail prefills the picker field with that detail's agent.
        assertEquals("Chloe Nguyen", field(agent, "Choose your agent (optional)").getText().toString());
        tap(field(agent, "Choose your agent (optional)"));
        tap(agent.findViewById(R.id.done_button));
        // Done closes the picker without a choice and clears the field.
        assertEquals("", field(agent, "Choose your agent (optional)").getText().toString());
        tap(field(agent, "Choose your agent (optional)"));
        pick(agent, "David Okafor");
        assertEquals("David Okafor", field(agent, "Choose your agent (optional)").getText().toString());
    }

    /** J34: the open picker, recreated with its screen (a rotation), still lists the agents and fills the form. */
    @Test
    public void thePickerKeepsItsAgentsWhenItsScreenIsRecreated() {
        boot();
        // setup runs the activity through create, start and resume; keeping the controller lets
        // recreate stand in for a rotation below.
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup();
        AppDriver.settle();
        press(screen.get(), "account");
        tap(field(screen.get(), "Choose your agent (optional)"));
        // Recreating while the picker is open must keep its agent list and still deliver a pick to
        // the new form.
        screen.recreate();
        AppDriver.settle();
        layout(screen.get());
        assertTrue(texts(screen.get()), texts(screen.get()).contains("Alice Morgan"));
        pick(screen.get(), "Grace Lee");
        assertEquals("Grace Lee", field(screen.get(), "Choose your agent (optional)").getText().toString());
    }

    /** J35: the favourites as a gallery, map pins and a list; a row or pin opens the detail; the heart removes one. */
    @Test
    public void favouritesShowAsGalleryMapAndList() {
        boot();
        signIn(DEMO);
        FragmentActivity account = openMyAccount();
        press(account, "Favorites (3)");
        String gallery = texts(account);
        assertTrue(gallery, gallery.contains("3 Favorites") && gallery.contains("93 Oak St")
                && gallery.contains("96 Orchard Rd") && gallery.contains("61 Hillside Ave"));
        // The map must hold one visible pin for each of the three favourites.
        GoogleMap map = map(shown(account));
        assertEquals(3, map.getMarkers().size());
        Store.Listing orchard = ApiServer.store().listings.get(1009);
        for (Marker pin : map.getMarkers()) {
            assertTrue(pin.isVisible());
            // The pin is matched by exact coordinates to listing 1009; clicking it opens the
            // detail at index 1, that favourite's place in the list.
            if (pin.getPosition().latitude == orchard.lat && pin.getPosition().longitude == orchard.lon) {
                map.clickMarker(pin);
            }
        }
        assertEquals(1, AppDriver.nextStarted().getIntExtra("ARG_LISTING_INDEX", -1));

        press(account, "List");
        assertTrue(texts(account), texts(account).contains("5 Beds, 2 Baths"));
        press(account, "61 Hillside Ave");
        Intent detail = AppDriver.nextStarted();
        assertEquals(ListingDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The third favourite opens at index 2.
        assertEquals(2, detail.getIntExtra("ARG_LISTING_INDEX", -1));
        press(account, "Map");
        // Switching to Map hides the list's address text.
        assertFalse(texts(account), texts(account).contains("93 Oak St"));

        press(account, "List");
        tap(row(account, "96 Orchard Rd").findViewById(R.id.favoriteIcon));
        // Each poll idles the main looper 100 ms, so delayed work from the removal runs until the
        // count reads two.
        AppDriver.waitFor("the favourite to go", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return texts(account).contains("2 Favorites");
        });
        assertFalse(texts(account).contains("96 Orchard Rd"));
        // Reloading after the removal must not add a second item decoration to the list.
        assertEquals(1, ((RecyclerView) shown(account).getView().findViewById(R.id.cell_list)).getItemDecorationCount());
        account.onBackPressed();
        AppDriver.settle();
        // Back on the home screen, the Favorites count has dropped to two as well.
        assertTrue(texts(account), texts(account).contains("Favorites (2)"));

        ApiServer.store().createContact("ann@example.com", "secret1", "Ann", "Lee", 0);
        signIn("ann@example.com");
        FragmentActivity other = openMyAccount();
        press(other, "Favorites (0)");
        // A contact without favourites sees a zero count and the empty-list message.
        assertTrue(texts(other), texts(other).contains("0 Favorites") && texts(other).contains("You have no favorites yet."));
    }

    /** J36: a price tracker's target is changed (an empty one is refused), then the tracker is deleted. */
    @Test
    public void aPriceTrackerIsUpdatedThenDeleted() {
        boot();
        Store.Contact demo = signIn(DEMO);
        FragmentActivity account = openMyAccount();
        press(account, "Price Trackers (1)");
        assertTrue(texts(account), texts(account).contains("1 Price Tracker") && texts(account).contains("$728,000\nTarget: $708,000"));
        press(account, "List");

        // An empty target is refused with an alert, and its positive button closes it.
        updateTracker(account, "");
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter a target price.", shadowOf(refused).getMessage().toString());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        // Two updates in a row: each is shown on screen, and the store ends with the last one,
        // 650,000.
        for (String[] target : new String[][]{{"700000", "Target: $700,000"}, {"650000", "Target: $650,000"}}) {
            updateTracker(account, target[0]);
            layout(account);
            assertTrue(texts(account), texts(account).contains(target[1]));
        }
        assertEquals(650000, trackerOf(demo).target);

        tap(row(account, "96 Orchard Rd").findViewById(R.id.delete_button));
        layout(account);
        assertTrue(texts(account), texts(account).contains("0 Price Trackers") && texts(account).contains("You have no price trackers yet."));
        // Deleting the only tracker shows the empty message and leaves the contact with no tracker
        // in the store.
        assertNull(trackerOf(demo));
    }

    /** J35: a gallery row reused for another favourite reports the photos of that one alone. */
    @Test
    public void aReusedGalleryRowReportsOnlyItsOwnPhotos() {
        boot();
        signIn(DEMO);
        FragmentActivity account = openMyAccount();
        press(account, "Favorites (3)");
        View oak = row(account, "93 Oak St"), orchard = row(account, "96 Orchard Rd");
        // The MLS number of the second row, taken from the values its adapter binds.
        String mls = (String) values(orchard).get("L_MLS_NUMBER");
        ArrayList<String> viewed = new ArrayList<>();
        // Records the viewed photo URL of every lead broadcast sent from now on.
        LocalBroadcastManager.getInstance(account).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                viewed.add(String.valueOf(((HashMap<?, ?>) intent.getSerializableExtra("EXTRA_LEADBOOSTER_DATA")).get("viewedPhotoURL")));
            }
        }, new IntentFilter(account.getString(R.string.leadbooster_broadcast_event)));
        // Tracking is switched on only after the rows are bound, so only the paging below can send
        // an event.
        AppDefaults.getInstance().setUsesLeadBoosterTracking(true);

        // The first row's cell now shows the second favourite, as a reused cell would.
        rebind(oak, orchard);
        ((ViewPager) oak.findViewById(R.id.photoPager)).setCurrentItem(1);
        AppDriver.settle();
        assertEquals(1, viewed.size());
        // Exactly one event is sent, and its URL holds the second favourite's MLS number followed
        // by "b", not a photo of the first favourite.
        assertTrue(viewed.get(0), viewed.get(0).contains(mls + "b"));
    }

    /** J36: a tracker row reused for a tracker without history neither shows nor toggles the earlier history. */
    @Test
    public void aReusedTrackerRowShowsNoEarlierHistory() {
        boot();
        // a tracker that has no history yet
        Store.Tracker fresh = new Store.Tracker();
        // The fresh tracker makes two trackers, so the home row reads "Price Trackers (2)".
        fresh.key = 9001;
        fresh.contact = signIn(DEMO).id;
        fresh.mls = 1004;
        fresh.target = 380000;
        ApiServer.store().trackers.put(fresh.key, fresh);
        FragmentActivity account = openMyAccount();
        press(account, "Price Trackers (2)");
        press(account, "List");
        View orchard = row(account, "96 Orchard Rd"), oak = row(account, "93 Oak St");
        View history = orchard.findViewById(R.id.priceTrackerHistory);
        // Opens the history of the first row so it is visible before the cell is reused.
        tap(orchard.findViewById(R.id.priceTracker));
        assertEquals(View.VISIBLE, history.getVisibility());

        rebind(orchard, oak);
        tap(orchard.findViewById(R.id.priceTracker));
        // After rebinding to the tracker without history, the same tap must leave the history view
        // hidden.
        assertEquals(View.GONE, history.getVisibility());
    }

    /** J35: a favourite whose row names its share action shares through that action. */
    @Test
    public void aRowsOwnShareActionShares() {
        boot();
        signIn(DEMO);
        FragmentActivity account = openMyAccount();
        press(account, "Favorites (3)");
        press(account, "List");
        View oak = row(account, "93 Oak St");
        // the row as the API sends one that names its share action
        values(oak).put("SA", "shareListing");
        // Rebinding the row to itself makes it read the changed values, including the share
        // action.
        rebind(oak, oak);
        tap(oak.findViewById(R.id.share_button));
        // The shared text names listing 1004, the row's own listing.
        assertTrue(ConnectTest.started().getStringExtra(Intent.EXTRA_TEXT).contains("lid=1004"));
    }

    /** J31: leaving My Account while it asks for its list again (back from a list) just leaves. */
    @Test
    public void leavingMyAccountBeforeItsListComes() {
        boot();
        signIn(DEMO);
        FragmentActivity account = openMyAccount();
        press(account, "Favorites (3)");
        // The first Back leaves Favourites for the home screen, which asks for its list again; the
        // second leaves My Account before that reply comes.
        whileRepliesWait(() -> {
            account.onBackPressed();
            AppDriver.idle();
            account.onBackPressed();
            AppDriver.idle();
        });
        AppDriver.settle();
        // Leaving with the reply still pending must finish the activity and nothing more.
        assertTrue(account.isFinishing());
    }

    /** J33: what the server answers after the login form is left (a reset e-mail, a new account) is dropped. */
    @Test
    public void answersAfterTheLoginFormIsLeftAreDropped() {
        boot();
        Activity search = AppDriver.launch();
        press(search, "account");
        press(search, "Existing Account");
        type(search, "Email", DEMO);
        View reset = viewWithText(search, "Email me a password reset");
        whileRepliesWait(() -> {
            tapWithoutWaiting(reset);
            search.onBackPressed();
            AppDriver.idle();
        });
        AppDriver.settle();
        // The reset is still processed on the server although the form was left before the reply.
        assertFalse(ApiServer.store().byEmail(DEMO).resetToken.isEmpty());

        press(search, "account");
        type(search, "First name", "Ann");
        type(search, "Last name", "Lee");
        type(search, "Email", "ann@example.com");
        type(search, "Password", "secret1");
        press(search, "Create Account");
        assertTrue(texts(search), texts(search).contains("An account has been created for Ann Lee"));
        // Back is pressed right after the creation message, before its follow-up has run.
        search.onBackPressed();
        flash();
        // The account exists in the store even though the form was already left.
        assertTrue(ApiServer.store().byEmail("ann@example.com") != null);
    }

    /** J36: leaving the price trackers before a new target or a deletion is answered: it is done, the answer dropped. */
    @Test
    public void leavingThePriceTrackersBeforeTheAnswer() {
        boot();
        Store.Contact demo = signIn(DEMO);
        FragmentActivity account = openMyAccount();
        press(account, "Price Trackers (1)");
        press(account, "List");
        tap(row(account, "96 Orchard Rd").findViewById(R.id.update_price_tracker_button));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("690000");
        whileRepliesWait(() -> {
            // The dialog is confirmed and Back pressed while the reply is held back.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            account.onBackPressed();
            AppDriver.idle();
        });
        AppDriver.settle();
        // The new target reached the store even though the list was left before the reply.
        assertEquals(690000, trackerOf(demo).target);

        press(account, "Price Trackers (1)");
        press(account, "List");
        View delete = row(account, "96 Orchard Rd").findViewById(R.id.delete_button);
        whileRepliesWait(() -> {
            // The delete is tapped and Back pressed while the reply is held back.
            tapWithoutWaiting(delete);
            account.onBackPressed();
            AppDriver.idle();
        });
        AppDriver.settle();
        // The tracker is gone from the store although the list was left before the reply.
        assertNull(trackerOf(demo));
    }

    // ---- helpers ----

    /** Shows other rows in a row's cell one after another, as a list does when it reuses the cell. */
    static void rebind(View row, View... others) {
        // The row must be a direct child of its RecyclerView.
        RecyclerView list = (RecyclerView) row.getParent();
        // Positions are read before any binding, since binding a holder to another position
        // changes the position that row reports; for rebind(family, condos, family) the last
        // position is still the first row's own.
        int[] positions = Arrays.stream(others).mapToInt(list::getChildAdapterPosition).toArray();
        for (int position : positions) {
            list.getAdapter().bindViewHolder(list.getChildViewHolder(row), position);
        }
    }

    /** The values that a list shows in a row. */
    static HashMap<String, Object> values(View row) {
        RecyclerView list = (RecyclerView) row.getParent();
        // Looks up the row's values by its adapter position in the adapter's object list.
        return ((CellAdapter) list.getAdapter()).getObjects().get(list.getChildAdapterPosition(row));
    }

    /** From the app's start: the search screen's account icon opens My Account. */
    static FragmentActivity openMyAccount() {
        // Does not boot or sign in: callers do that first, so this opens My Account for whoever is
        // signed in.
        Activity search = AppDriver.launch();
        press(search, "account");
        FragmentActivity account = AppDriver.follow();
        assertTrue(account instanceof AccountActivity);
        layout(account);
        return account;
    }

    /** Confirms the session-expired alert. */
    static void assertSessionExpired(Activity activity) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Session Expired", shadowOf(alert).getTitle().toString());
        // Pressing the alert's button is needed before the login form can be used.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // its only button, "OK"
        AppDriver.settle();
        layout(activity);
    }

    /** The fragment shown in the activity's fragment container. */
    static Fragment shown(FragmentActivity activity) {
        // The fragment currently in the container, whose tag the first test compares with a class
        // name.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Favourites and searches that an earlier release kept on the device. */
    static void keepFromBefore() {
        Context app = RuntimeEnvironment.getApplication();
        // Creating and closing a DataHelper makes the database and its tables exist before the raw
        // inserts below.
        new DataHelper(app).close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("vp.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("insert into favorites (cd_MLS) values (?)", new Object[]{"1005"});
        db.execSQL("insert into favorites (cd_MLS) values (?)", new Object[]{"1016"});
        // Two saved searches are written, one with each tpQuery value, matching the two
        // selectMyMarkets calls in the creation test.
        String market = "insert into my_markets (tpQuery, nmQuery, dsQuery, mapTypeSetting, drawing) values (?, ?, ?, 0, '')";
        db.execSQL(market, new Object[]{0, "Starter homes", "search/listings?maxPrice=400000&minBeds=2"});
        db.execSQL(market, new Object[]{1, "Big houses", "search/listings?minBeds=4&propType=Single%20Family"});
        db.close();
    }

    /** Taps the row of a picker list that shows this text. */
    static void pick(Activity activity, String text) {
        layout(activity);
        View row = viewWithText(activity, text);
        // Climbs until the view is a direct child of the ListView, since item clicks go through
        // the list, not the row.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        // Clicks with the row's position and the adapter's id for it, as a touch on the row would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppDriver.settle();
        layout(activity);
    }

    /** The map that a fragment's own map fragment shows. */
    static GoogleMap map(Fragment fragment) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        AppDriver.waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    /** Asks to change the price tracker's target in the list and answers the dialog. */
    static void updateTracker(Activity activity, String target) {
        tap(row(activity, "96 Orchard Rd").findViewById(R.id.update_price_tracker_button));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message makes sure the latest alert is the target dialog and not an earlier
        // one.
        assertEquals("Enter new price tracker target", shadowOf(dialog).getMessage().toString());
        ((EditText) shadowOf(dialog).getView()).setText(target);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    /** A contact's price tracker, or null. */
    static Store.Tracker trackerOf(Store.Contact contact) {
        // Returns the first matching tracker in the store's map order; the tests give each contact
        // at most one, apart from the reuse test.
        for (Store.Tracker tracker : ApiServer.store().trackers.values()) {
            if (tracker.contact == contact.id) {
                return tracker;
            }
        }
        return null;
    }

    /** The list row that shows this text. */
    static View row(Activity activity, String text) {
        layout(activity);
        View row = viewWithText(activity, text);
        // Climbs to the RecyclerView's direct child, so the text must lie inside a list row or the
        // climb fails.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Lets a flashed message run out (2 s) and its follow-up run. */
    static void flash() {
        // Two seconds of main-looper time let the flashed message expire, and settle runs what
        // follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppDriver.settle();
    }

    /** Lays out the screen's lists so that their rows exist. */
    static void layout(Activity activity) {
        // A null activity is skipped; otherwise the window's lists are laid out 4000 pixels tall
        // and pending work is settled.
        if (activity != null) {
            layOutLists(activity.getWindow().getDecorView(), 4000);
            AppDriver.settle();
        }
    }

    /** Taps the row or button that shows this text. */
    static void press(Activity activity, String text) {
        layout(activity);
        View view = viewWithText(activity, text);
        // Same climb as tapAround: the tap goes to the nearest ancestor that handles clicks.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        tap(view);
        layout(activity);
    }

    /** Types into the shown field whose hint is this. */
    static void type(Activity activity, String hint, String text) {
        layout(activity);
        // Sets the text directly, without key events.
        field(activity, hint).setText(text);
    }

    /** The shown field whose hint is this. */
    static EditText field(Activity activity, String hint) {
        layout(activity);
        // Searches the whole window and fails the test if no shown field has this hint.
        EditText field = field(activity.getWindow().getDecorView(), hint);
        assertTrue("no field " + hint, field != null);
        return field;
    }

    private static EditText field(View view, String hint) {
        // Hidden fields are skipped, so a form that is not on screen cannot match; String.valueOf
        // turns a missing hint into "null" instead of throwing.
        if (view instanceof EditText && view.isShown() && hint.equals(String.valueOf(((EditText) view).getHint()))) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first in child order; the first matching field wins.
                EditText found = field(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
