/*
 * Drives the My Account notification screens in Robolectric against the stubbed API store. Each
 * test seeds the store with search or favourite notifications, signs in, opens My Account and taps
 * through the lists by visible text, then checks the rendered text and, in most tests, the store
 * itself. The helpers share one pattern: find a view by its text, climb to the nearest ancestor
 * with a click listener, tap it, then lay the window out again so RecyclerView rows exist for the
 * next lookup. AccountTest imports tapWithoutWaiting and whileRepliesWait from here.
 */
package org.vp.android.apps.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vp.android.apps.search.accounts.activities.AccountActivity;
import org.vp.android.apps.search.accounts.fragments.PAFavoriteNotificationsFragment;
import org.vp.android.apps.search.accounts.fragments.PASearchNotificationFragment;
import org.vp.android.apps.search.accounts.fragments.PASearchNotificationsFragment;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;
import org.vp.android.apps.search.listingsearch.datamanagers.ListingDetailActivityDataManager;

import java.lang.reflect.Field;

import apistub.ApiServer;
import apistub.Store;
import apphost.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vp.android.apps.search.AccountTest.rebind;

/** J39-J41: the saved-search and favourite notifications of My Account. */
public class AccountNotificationsTest extends AppTest {

    /**
     * Email of the seeded contact whose saved searches, favourites and notifications every test
     * here works with.
     */
    static final String DEMO = "demo@pinecrest.example";

    /** Signs a user in, launches the app and opens My Account from the toolbar's account icon. */
    static AccountActivity openMyAccount(String email) {
        // Order matters: the store is booted and the session stored before launch, so the search
        // screen starts signed in.
        boot();
        signIn(email);
        Activity search = AppDriver.launch();
        tapText(search, "account");
        AccountActivity account = AppDriver.follow();
        // Without this layout the account screen's list has no child rows yet, and later lookups
        // by text would find nothing.
        layout(account);
        return account;
    }

    /** Taps the text that a screen shows. */
    static void tapText(Activity activity, String text) {
        tapAround(activity, viewWithText(activity, text));
    }

    /** Taps a view as a person would: the tap lands on the view around it that answers taps. */
    static void tapAround(Activity activity, View view) {
        // Climbs to the first ancestor with a click listener; if none exists the climb runs past
        // the window root and fails with an exception, so the text must sit inside something
        // tappable.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        tap(view);
        // Laying out again lets rows created by the tap's result exist before the caller's next
        // lookup.
        layout(activity);
    }

    /** Taps a view, or the view around it that answers taps, and leaves the answer to come later. */
    static void tapWithoutWaiting(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        // Clicks and only idles, without a further layout or settle, so the test can act again,
        // for example press Back, before the click's reply is handled.
        view.performClick();
        AppDriver.idle();
    }

    /** Does what a person does while the network is slow: the API replacement answers only after it. */
    static void whileRepliesWait(Runnable steps) {
        // Holds the store object's monitor while the steps run; any server code that locks the
        // same store blocks until they finish, so its reply lands after the screen has already
        // moved on.
        synchronized (ApiServer.store()) {
            steps.run();
        }
    }

    /** Lays out a screen, so that its lists make their rows. */
    static void layout(Activity activity) {
        // Measures the whole window at exactly 1080 by 4000 pixels; the tall height lets the short
        // lists in these tests build all their rows, since a RecyclerView only creates children
        // for the height it has.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    /** A screen's fragment of that class. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Finds the fragment by its class name used as tag; Class.cast passes null through, so the
        // result is null when no such fragment was added.
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    /** Taps a view of a fragment (its close button, say). */
    static void tapIn(Fragment fragment, int id) {
        Activity activity = fragment.getActivity();
        // getView must be non-null, so the fragment has to be showing when this is called.
        tap(fragment.getView().findViewById(id));
        layout(activity);
    }

    /** The row of a fragment's list that shows this text. */
    static View row(Fragment fragment, String text) {
        // Only attached children are searched, not all adapter items, so the row must fall within
        // the laid-out window.
        layout(fragment.getActivity());
        RecyclerView list = fragment.getView().findViewById(R.id.cell_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The failure message carries every text of the list, showing what was there instead.
        throw new AssertionError("no row shows \"" + text + "\" in\n" + AppDriver.texts(list));
    }

    /** The map of a fragment's map. */
    static GoogleMap map(Fragment fragment) {
        // A one-slot array lets the async callback hand the map back; waitFor keeps going until
        // the callback has run.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        AppDriver.waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    /** The message of the alert on screen. */
    static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Rejects both the case of no dialog at all and a dialog that was already dismissed.
        assertTrue("no alert is showing", dialog != null && dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    /** The ids of a contact's saved searches, in order. */
    private static int[] searches(Store.Contact contact) {
        // The tests rely on index 0 being the search shown as "Family homes" and index 1 the condo
        // search.
        return ApiServer.store().searches.values().stream().filter(s -> s.contact == contact.id).mapToInt(s -> s.id).toArray();
    }

    /** When the server last marked a notification viewed (0 = never). */
    private static long viewed(Object note) throws ReflectiveOperationException {
        // Reads the private long field named viewed by reflection, so it works for any note class
        // with that field; NoSuchFieldException is thrown otherwise.
        Field field = note.getClass().getDeclaredField("viewed");
        field.setAccessible(true);
        return field.getLong(note);
    }

    /** J39: the list of saved-search notifications; one listing opens its detail, removal. */
    @Test
    public void searchNotificationsListOpenAndRemove() {
        Store store = ApiServer.store();
        int[] ids = searches(store.byEmail(DEMO));
        // The first search gets two listings and the second one; neither is viewed yet, which is
        // why the home row reads "2 new of 2".
        int family = store.addSearchNotification(ids[0], 1016, 1024);
        int condos = store.addSearchNotification(ids[1], 1006);
        AccountActivity account = openMyAccount(DEMO);

        tapText(account, "Search Notifications (2 new of 2)");
        PASearchNotificationsFragment list = fragment(account, PASearchNotificationsFragment.class);
        String shown = texts(account);
        // The condo notification comes first in the list, ahead of "Family homes".
        assertTrue(shown, shown.contains("2 Search Notifications\nCondos under $300,000\n"));
        assertTrue(shown, shown.contains("New Listings: 1\nFamily homes\n"));
        assertTrue(shown, shown.contains("New Listings: 2\n"));

        tapText(account, "Condos under $300,000");
        assertTrue(texts(account), texts(account).contains("101 Cedar Rd, Pinecrest, VT 05401"));
        // Back pops the listing detail and returns to the notifications list, so the row lookup
        // below still finds its fragment.
        account.onBackPressed();
        AppDriver.settle();

        tapAround(account, row(list, "Family homes").findViewById(R.id.delete_button));
        shown = texts(account);
        assertTrue(shown, shown.contains("1 Search Notification\nCondos under $300,000\n"));
        assertFalse(shown, shown.contains("Family homes"));
        // The removal must reach the store, not only the screen, and must leave the other
        // notification in place.
        assertFalse(store.searchNotes.containsKey(family));
        assertTrue(store.searchNotes.containsKey(condos));

        tapIn(list, R.id.close_button);
        // After the list has been shown, the remaining notification no longer counts as new: 0 new
        // of 1.
        assertTrue(texts(account), texts(account).contains("Search Notifications (0 new of 1)"));
    }

    /** J39: a row reused after a notification without counts shows its own counts. */
    @Test
    public void aReusedSearchNotificationRowShowsItsCounts() {
        Store store = ApiServer.store();
        int[] ids = searches(store.byEmail(DEMO));
        store.addSearchNotification(ids[0], 1016, 1024);
        // No listing numbers are given, so this notification's row has no counts to show.
        store.addSearchNotification(ids[1]);
        AccountActivity account = openMyAccount(DEMO);
        tapText(account, "Search Notifications (2 new of 2)");
        PASearchNotificationsFragment list = fragment(account, PASearchNotificationsFragment.class);
        View family = row(list, "Family homes"), condos = row(list, "Condos under $300,000");
        // Binds the family cell to the condo row and then back, as a RecyclerView reusing the cell
        // would.
        rebind(family, condos, family);
        String shown = AppDriver.texts(family);
        // Going from a row without counts back to family, the cell must show its own "New
        // Listings: 2" rather than what the condo binding left.
        assertTrue(shown, shown.startsWith("Family homes\n") && shown.endsWith("New Listings: 2\n"));
    }

    /** J40: one notification's listings by section, a row opens its detail, close goes back. */
    @Test
    public void searchNotificationShowsItsListingsBySection() {
        Store store = ApiServer.store();
        int[] ids = searches(store.byEmail(DEMO));
        store.addSearchNotification(ids[0], 1016, 1024);
        store.addSearchNotification(ids[1]);
        AccountActivity account = openMyAccount(DEMO);
        tapText(account, "Search Notifications (2 new of 2)");

        tapText(account, "Family homes");
        PASearchNotificationFragment note = fragment(account, PASearchNotificationFragment.class);
        String shown = texts(account);
        assertTrue(shown, shown.startsWith("Family homes Search Updates\nMap\nList\nGallery\nNew Listings\n105 Lakeview Dr\n"));
        assertTrue(shown, shown.contains("\n43 Church St\n"));
        assertTrue(shown, shown.contains("Single Family\nOpen Houses\nPrice Changes\nStatus Changes\nSold Listings\n"));
        // One marker for each of the two listings of the first search.
        assertEquals(2, map(note).getMarkers().size());
        assertEquals(1, ((RecyclerView) note.getView().findViewById(R.id.cell_list)).getItemDecorationCount());

        tapText(account, "43 Church St");
        Intent detail = AppDriver.nextStarted();
        assertEquals(ListingDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail pages through the listings alone, not the section titles.
        assertEquals(2, ListingDetailActivityDataManager.getInstance().getListingsArray().size());
        // The index counts listings only: the second listing is index 1 even though section titles
        // sit before it in the list.
        assertEquals(1, detail.getIntExtra("ARG_LISTING_INDEX", -1));
        Activity listing = AppDriver.start(detail);
        assertTrue(texts(listing), texts(listing).contains("43 Church St, Pinecrest, VT 05401"));

        tapIn(note, R.id.close_button);
        assertTrue(texts(account), texts(account).startsWith("2 Search Notifications\n"));

        tapText(account, "Condos under $300,000");
        shown = texts(account);
        assertTrue(shown, shown.startsWith("Condos under $300,000 Search Updates\n"));
        // Section order check: the open-house listings lie between "Open Houses" and "Price
        // Changes", and the price-changed listing lies between "Price Changes" and "Status
        // Changes".
        int open = shown.indexOf("Open Houses\n"), price = shown.indexOf("Price Changes\n"), status = shown.indexOf("Status Changes\n");
        assertTrue(shown, open < shown.indexOf("105 Maple Ave") && shown.indexOf("145 Willow Way") < price);
        assertTrue(shown, price < shown.indexOf("101 Cedar Rd") && shown.indexOf("101 Cedar Rd") < status);
    }

    /** J41: favourite notifications from price and status changes; a tap opens the listing; removal. */
    @Test
    public void favoriteNotificationsListOpenAndRemove() throws Exception {
        Store store = ApiServer.store();
        // A price drop on 1009 and a status change on 1012 yield three favourite notifications:
        // the price change, the status change, and the tracker's target being met (700,000 is at
        // or below 708,000).
        store.changeListing(1009, 700000, null);
        store.changeListing(1012, 0, "Pending");
        AccountActivity account = openMyAccount(DEMO);

        tapText(account, "Favorite Notifications (3)");
        PAFavoriteNotificationsFragment list = fragment(account, PAFavoriteNotificationsFragment.class);
        String shown = texts(account);
        assertTrue(shown, shown.startsWith("3 Favorite Notifications\n61 Hillside Ave\n"));
        assertTrue(shown, shown.contains("Status changed from Active to Pending.\n"));
        assertTrue(shown, shown.contains("Price changed from $728,000 to $700,000.\n"));
        assertTrue(shown, shown.contains("The price is now $700,000, at or below your target of $708,000.\n"));

        tapText(account, "Status changed from Active to Pending.");
        Intent detail = AppDriver.nextStarted();
        assertEquals(ListingDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The status-change notification is first, so its detail opens at index 0.
        assertEquals(0, detail.getIntExtra("ARG_LISTING_INDEX", -1));
        AppDriver.settle(); // the viewed mark is a request of its own, sent as the detail opens
        Store.FavNote seen = null, tracker = null;
        // Picks the notes out by listing and by message; if several match, the last one seen wins.
        for (Store.FavNote n : store.favNotes.values()) {
            seen = n.mls == 1012 ? n : seen;
            tracker = n.message.startsWith("The price is now") ? n : tracker;
        }
        // Only the opened notification is marked viewed; the tracker one stays at 0.
        assertNotEquals(0, viewed(seen));
        assertEquals(0, viewed(tracker));

        tapAround(account, row(list, "The price is now $700,000").findViewById(R.id.delete_button));
        shown = texts(account);
        assertTrue(shown, shown.startsWith("2 Favorite Notifications\n"));
        assertFalse(shown, shown.contains("The price is now"));
        assertFalse(store.favNotes.containsKey(tracker.id));
        // Three notes minus the deleted tracker note leaves two in the store.
        assertEquals(2, store.favNotes.size());
    }

    /** J39, J41: removing a notification that was removed meanwhile says so and refreshes the list. */
    @Test
    public void removingANotificationRemovedMeanwhileSaysSo() {
        Store store = ApiServer.store();
        int search = store.addSearchNotification(searches(store.byEmail(DEMO))[0], 1016, 1024);
        int favorite = store.addFavoriteNotification(store.byEmail(DEMO).id, 1004, "Open house on Sunday.");
        AccountActivity account = openMyAccount(DEMO);

        tapText(account, "Search Notifications (1 new of 1)");
        View row = row(fragment(account, PASearchNotificationsFragment.class), "Family homes");
        // Removed from the store after its row is on screen, so the app's delete request finds it
        // already gone.
        store.searchNotes.remove(search);
        tapAround(account, row.findViewById(R.id.delete_button));
        assertEquals("That notification has already been removed.", alert());
        assertTrue(texts(account), texts(account).startsWith("0 Search Notifications\n"));
        // The alert is dismissed and Back pressed so the home screen is showing before the
        // favourite half begins.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        account.onBackPressed();
        AppDriver.settle();
        // The home list is laid out again so the "Favorite Notifications" row can be found by
        // text.
        layout(account);

        tapText(account, "Favorite Notifications (1)");
        row = row(fragment(account, PAFavoriteNotificationsFragment.class), "Open house on Sunday.");
        store.favNotes.remove(favorite);
        tapAround(account, row.findViewById(R.id.delete_button));
        assertEquals("That notification has already been removed.", alert());
        assertTrue(texts(account), texts(account).startsWith("0 Favorite Notifications\n"));
    }

    /** J39, J41: a notification removed just before leaving its list is removed, and its answer is dropped. */
    @Test
    public void removingANotificationThenLeavingTheList() {
        Store store = ApiServer.store();
        store.addSearchNotification(searches(store.byEmail(DEMO))[0], 1016, 1024);
        store.addFavoriteNotification(store.byEmail(DEMO).id, 1004, "Open house on Sunday.");
        AccountActivity account = openMyAccount(DEMO);

        tapText(account, "Search Notifications (1 new of 1)");
        View search = row(fragment(account, PASearchNotificationsFragment.class), "Family homes").findViewById(R.id.delete_button);
        // Back is pressed while the delete reply is held; after settle, the empty store shows the
        // delete was still carried out although its list was gone.
        whileRepliesWait(() -> {
            tapWithoutWaiting(search);
            account.onBackPressed();
            AppDriver.idle();
        });
        AppDriver.settle();
        assertTrue(store.searchNotes.isEmpty());

        layout(account);
        tapText(account, "Favorite Notifications (1)");
        View favorite = row(fragment(account, PAFavoriteNotificationsFragment.class), "Open house on Sunday.").findViewById(R.id.delete_button);
        whileRepliesWait(() -> {
            tapWithoutWaiting(favorite);
            account.onBackPressed();
            AppDriver.idle();
        });
        AppDriver.settle();
        assertTrue(store.favNotes.isEmpty());
        layout(account);
        // The late reply must not have broken the home screen, which still shows its notifications
        // row.
        assertTrue(texts(account), texts(account).contains("Favorite Notifications"));
    }
}
