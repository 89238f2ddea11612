/*
 * Opens listings from the search map's pins or by intent and checks the detail screen: its header
 * and table, an unknown id, a turned screen, swipe paging with wrap-around, each table row's
 * action, favourites and price trackers. Helpers settle animations before reading texts. To reach
 * every row, they lay the detail table out 9000 px tall, read or tap it, then put back the table's
 * former bounds. Swipes are sent as synthetic touch events across the table. Favourites and
 * trackers are checked in the stub API's store, and messages through Robolectric's latest alert
 * dialog.
 */
package org.vp.android.apps.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;
import org.vp.android.apps.search.listingsearch.activities.VPListingInformationPopupActivity;
import org.vp.android.apps.search.listingsearch.datamanagers.ListingDetailActivityDataManager;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;

import java.time.Duration;

import apistub.ApiServer;
import apistub.Store;
import apphost.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18-J22: a listing's detail, paging, its table's actions, favourites and price trackers. */
public class ListingDetailTest extends AppTest {

    /** Taps the search map's pin of a listing and follows to its detail screen. */
    private static ListingDetailActivity openFromPin(SearchActivity search, int id) {
        Store.Listing listing = ApiServer.store().listings.get(id);
        for (Marker marker : AppDriver.map(search).getMarkers()) {
            // The pin is matched by exact equality of latitude and longitude with the stub
            // listing, so markers must sit at the stored coordinates unchanged; a listing with no
            // pin fails the test.
            if (marker.getPosition().latitude == listing.lat && marker.getPosition().longitude == listing.lon) {
                AppDriver.map(search).clickMarker(marker);
                return AppDriver.follow();
            }
        }
        throw new AssertionError("no pin for " + id);
    }

    /** Boots and launches the app to its search screen. */
    private static SearchActivity search() {
        boot();
        return (SearchActivity) AppDriver.launch();
    }

    /** What the screen shows once its animations have run. */
    private static String shown(Activity screen) {
        // Settles, runs two seconds of main-looper time so animations finish, then settles again
        // for work those animations queued, before reading the texts.
        AppDriver.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppDriver.settle();
        return texts(screen);
    }

    /** Every row of the detail table, as if the screen were tall enough to show them all. */
    private static String table(Activity screen) {
        // A null tap text reads every row and taps nothing.
        return tall(screen, null);
    }

    /** Taps the row (or button) that shows this text. */
    private static void tapRow(Activity screen, String text) {
        tall(screen, text);
        AppDriver.settle();
    }

    /** Lays the table out tall enough for every row, reads it and taps the row showing tapText. */
    private static String tall(Activity screen, String tapText) {
        shown(screen);
        RecyclerView list = screen.findViewById(R.id.cell_list);
        // The table's real bounds are kept so they can be restored after the tall layout.
        int left = list.getLeft(), top = list.getTop(), width = list.getWidth(), height = list.getHeight();
        // At 9000 px tall the table builds a view for each row, and the texts are read while it is
        // that tall.
        layOut(list, left, top, width, 9000);
        String rows = AppDriver.texts(list);
        if (tapText != null) {
            // The tap happens while the table is still tall, so rows far down exist; the walk up
            // finds the nearest ancestor listening for clicks.
            View view = viewWithText(screen, tapText);
            while (!view.hasOnClickListeners()) {
                view = (View) view.getParent();
            }
            view.performClick();
        }
        // Restoring the real size matters because swipe places its touches from the table's width
        // and height.
        layOut(list, left, top, width, height);
        return rows;
    }

    private static void layOut(View view, int left, int top, int width, int height) {
        // EXACTLY specs force the given size whatever the view would ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(left, top, left + width, top + height);
    }

    /** A quick horizontal swipe of dx pixels across the detail table. */
    private static void swipe(Activity screen, int dx) {
        shown(screen);
        View list = screen.findViewById(R.id.cell_list);
        // The touch starts 10 px in from the edge the finger moves away from. With dx = -280 on a
        // table 1080 px wide, the finger runs from x 1070 to 790.
        float x = dx < 0 ? list.getWidth() - 10 : 10;
        // The swipe runs 20 px above the table's bottom.
        float y = list.getHeight() - 20;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves 10 ms apart each cover a quarter of dx, and the up lands on the full distance
        // at 40 ms. With dx = -280 the moves sit at -70, -140, -210 and -280 from the start.
        for (int i = 1; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
        AppDriver.settle();
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails when no alert was created or the latest one is no longer showing, rather than
        // reading a stale message.
        assertTrue("no alert is shown", dialog != null && dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    /** Types a price into the price tracker dialog and taps one of its buttons. */
    private static void priceDialog(String price, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is taken to be the price field itself.
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(price);
        // button is one of AlertDialog's BUTTON_ constants.
        dialog.getButton(button).performClick();
        AppDriver.settle();
    }

    private static int favouriteIcon(Activity screen, String label) {
        table(screen);
        // The icon is looked up in the label's parent row; getCreatedFromResId tells which
        // drawable resource it was loaded from.
        View row = (View) viewWithText(screen, label).getParent();
        ImageView icon = row.findViewById(R.id.imgView);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void detailShowsHeaderSectionsHistoryAndBlurredBackground() {
        SearchActivity search = search();
        ListingDetailActivity detail = openFromPin(search, 1028);
        String top = shown(detail);
        // The header comes first in reading order: the contact line, the heading, price and
        // status, then the address.
        assertTrue(top, top.startsWith("Contact Grace\nFor Information or a Showing\n$589,000 - Active\n75 Oak St, Pinecrest, VT 05401\n"));
        View container = detail.findViewById(R.id.cellListContainer);
        // The blurred background is set later, as a BitmapDrawable, so the test waits for it.
        AppDriver.waitFor("the blurred background", () -> container.getBackground() instanceof BitmapDrawable);
        String rows = table(detail);
        // The history section arrives on its own and replaces its placeholder.
        assertTrue(rows, rows.contains("History\n") && rows.contains("Price $599,000 to $589,000"));
        // Neither the placeholder text nor the MORT_REPLACEME marker may remain in the table.
        assertFalse(rows, rows.contains("Loading history") || rows.contains("MORT_REPLACEME"));
        assertTrue(rows, rows.contains("Est. Payment\n$") && rows.contains("Listed by\nGrace Lee\n"));

        // Back finishes the detail screen; the same search screen then opens a second listing.
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        detail = openFromPin(search, 1012);
        top = shown(detail);
        assertTrue(top, top.startsWith("Contact Emma\nFor Information or a Showing\n$379,000 - Active\n"));
        assertTrue(top, top.contains("3 Beds\n2 Baths\n"));
    }

    @Test
    public void unknownListingShowsTheApology() {
        boot();
        // As VPNotificationHelper opens a listing from a notification.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListingDetailActivity.class);
        intent.putExtra("L_CD_MLS", "9999");
        AppDriver.start(intent);
        assertEquals("Apologies, we're having some issues retrieving that listing. (ID: 9999)", alertMessage());
    }

    @Test
    public void aTurnedDetailKeepsOneScreenAndItsOneListing() {
        boot();
        // The same listing is opened two ways: by the L_CD_MLS extra, and by a link that carries
        // it as lid.
        Intent[] opened = {
                new Intent(RuntimeEnvironment.getApplication(), ListingDetailActivity.class).putExtra("L_CD_MLS", "1028"),
                new Intent(RuntimeEnvironment.getApplication(), ListingDetailActivity.class).setData(Uri.parse("https://apps.example/pa6/?s=pinecrest&lid=1028"))};
        for (Intent intent : opened) {
            ListingDetailActivity detail = startAndTurn(intent, 2);
            assertTrue(shown(detail), shown(detail).contains("$589,000 - Active"));
            // After turning, exactly one ListingDetailFragment must remain.
            assertEquals(1, detail.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ListingDetailFragment).count());
            // Paging hands the next screen the list: still the one listing.
            swipe(detail, -280);
            // The data manager's shared instance holds the list that paging hands on.
            assertEquals(1, ListingDetailActivityDataManager.getInstance().getListingsArray().size());
            // Takes the page's pending start, so the next intent's checks begin with nothing
            // queued.
            AppDriver.nextStarted();
        }
    }

    @Test
    public void swipingPagesToTheNextAndPreviousListingAndWrapsAround() {
        SearchActivity search = search();
        ListingDetailActivity detail = openFromPin(search, 1028);
        // A negative dx moves the finger left and pages to the next listing; the old screen
        // finishes.
        swipe(detail, -280);
        ListingDetailActivity next = AppDriver.follow();
        assertTrue(detail.isFinishing());
        assertTrue(shown(next), shown(next).contains("$614,000 - Active"));
        // A positive dx pages back to the previous listing.
        swipe(next, 280);
        ListingDetailActivity back = AppDriver.follow();
        assertTrue(shown(back), shown(back).contains("$589,000 - Active"));

        // A short swipe stays on the listing.
        swipe(back, -60);
        // A 60 px swipe leaves no start pending.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // The cheapest listing's previous one is the dearest.
        back.onBackPressed();
        // Listing 1001's previous listing is 1028's wrap-around case: swiping right from it
        // reaches the dearest listing.
        ListingDetailActivity first = openFromPin(search, 1001);
        swipe(first, 280);
        ListingDetailActivity last = AppDriver.follow();
        assertTrue(shown(last), shown(last).contains("$899,000 - Active"));
    }

    @Test
    public void tableActionsExpandJumpInformAndHandOff() {
        ListingDetailActivity detail = openFromPin(search(), 1028);
        // Property Details toggles its rows open and shut; once Description is tapped, its text is
        // not shown.
        assertFalse(table(detail).contains("MLS #"));
        tapRow(detail, "Property Details");
        assertTrue(table(detail).contains("MLS #\nPC1028\n"));
        tapRow(detail, "Property Details");
        assertFalse(table(detail).contains("MLS #"));
        tapRow(detail, "Description");
        assertFalse(table(detail).contains("A 3 bedroom"));

        assertFalse(shown(detail).contains("Request Information"));
        // Tapping the header's contact area moves the table so Request Information follows the
        // heading; Est. Payment brings up the mortgage calculator the same way.
        tap(detail.findViewById(R.id.contactContainer));
        assertTrue(shown(detail), shown(detail).contains("For Information or a Showing\nRequest Information\n"));
        tapRow(detail, "Est. Payment");
        assertTrue(shown(detail), shown(detail).contains("For Information or a Showing\nMortgage Calculator\n"));

        tapRow(detail, "Property Details");
        tapRow(detail, "Listing Information");
        VPListingInformationPopupActivity popup = AppDriver.follow();
        assertTrue(texts(popup), texts(popup).contains("Listing Information\n")
                && texts(popup).contains("Listing courtesy of Grace Lee. Information deemed reliable but not guaranteed."));
        tapRow(detail, "Listing Information");
        // The second time, the popup is started from the captured intent and turned, to check it
        // keeps its text.
        popup = startAndTurn(AppDriver.nextStarted(), 1);
        assertTrue(texts(popup), texts(popup).contains("Listing Information\n")
                && texts(popup).contains("Listing courtesy of Grace Lee. Information deemed reliable but not guaranteed."));

        tapRow(detail, "Open House");
        Intent chooser = AppDriver.nextStarted();
        // The calendar insert comes wrapped in a chooser.
        Intent calendar = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Open House: 75 Oak St", calendar.getStringExtra(CalendarContract.Events.TITLE));

        tapRow(detail, "Driving Directions");
        Intent directions = AppDriver.nextStarted();
        // Directions use a navigation URI with mode d for driving or w for walking, and the
        // coordinates with the comma encoded as %2C.
        assertEquals("google.navigation:mode=d&q=44.49098%2C-73.24124", directions.getDataString());
        tapRow(detail, "Walking Directions");
        assertEquals("google.navigation:mode=w&q=44.49098%2C-73.24124", AppDriver.nextStarted().getDataString());
        tapRow(detail, "Virtual Tour");
        assertEquals("https://tours.pinecrest.example/75-oak-st", AppDriver.nextStarted().getDataString());
        tapRow(detail, "Video");
        assertEquals("https://media.pinecrest.example/1028.mp4", AppDriver.nextStarted().getDataString());
    }

    @Test
    public void addToCalendarWithoutACalendarAppSaysSo() {
        ListingDetailActivity detail = openFromPin(search(), 1028);
        // With unhandled starts refused, the calendar chooser cannot start and the screen reports
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapRow(detail, "Open House");
        assertEquals("There are no applications found to add to calendar.", alertMessage());
    }

    @Test
    public void favouriteAndUnfavouriteFlipTheHeart() {
        boot();
        Store.Contact demo = signIn("demo@pinecrest.example");
        SearchActivity search = (SearchActivity) AppDriver.launch();
        ListingDetailActivity detail = openFromPin(search, 1028);
        // An unsaved listing shows favorite_icon; after saving, the contact's favorites in the
        // store hold the id and the icon becomes favorite_icon_sel.
        assertEquals(R.drawable.favorite_icon, favouriteIcon(detail, "Save to Favorites"));
        tapRow(detail, "Save to Favorites");
        assertTrue(demo.favorites.containsKey(1028));
        assertEquals(R.drawable.favorite_icon_sel, favouriteIcon(detail, "Save to Favorites"));

        detail.onBackPressed();
        detail = openFromPin(search, 1009);
        // Listing 1009 starts out saved for this contact, so its row reads Saved to Favorites.
        // Tapping it removes the id from the store and flips the icon, while the label stays the
        // same.
        assertEquals(R.drawable.favorite_icon_sel, favouriteIcon(detail, "Saved to Favorites"));
        tapRow(detail, "Saved to Favorites");
        assertFalse(demo.favorites.containsKey(1009));
        assertEquals(R.drawable.favorite_icon, favouriteIcon(detail, "Saved to Favorites"));
    }

    @Test
    public void favouriteAndPriceTrackerAskForTheLoginFirst() {
        ListingDetailActivity detail = openFromPin(search(), 1028);
        tapRow(detail, "Save to Favorites");
        // Without a signed-in contact, each action shows the login fragment; popping it returns to
        // the table, and no alert is raised.
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName()));
        detail.getSupportFragmentManager().popBackStackImmediate();
        AppDriver.settle();
        tapRow(detail, "Set a Price Tracker");
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void priceTrackerAddUpdateAndRemove() {
        boot();
        Store.Contact demo = signIn("demo@pinecrest.example");
        SearchActivity search = (SearchActivity) AppDriver.launch();
        ListingDetailActivity detail = openFromPin(search, 1028);
        tapRow(detail, "Set a Price Tracker");
        // A price sent with the positive button shows as a Price Tracker row with the amount
        // formatted, 550000 as $550,000.
        priceDialog("550000", AlertDialog.BUTTON_POSITIVE);
        assertTrue(table(detail), table(detail).contains("Price Tracker: $550,000"));

        detail.onBackPressed();
        detail = openFromPin(search, 1009);
        // Listing 1009 starts with a tracker at $708,000. The negative button with a new price
        // updates it; the positive button with the same price then removes it, leaving Set a Price
        // Tracker.
        tapRow(detail, "Price Tracker: $708,000");
        priceDialog("690000", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(table(detail), table(detail).contains("Price Tracker: $690,000"));
        tapRow(detail, "Price Tracker: $690,000");
        priceDialog("690000", AlertDialog.BUTTON_POSITIVE);
        assertTrue(table(detail), table(detail).contains("Set a Price Tracker"));
        // Exactly one tracker of this contact must remain: none for 1009, and the one for 1028
        // targeting 550000.
        int left = 0;
        for (Store.Tracker tracker : ApiServer.store().trackers.values()) {
            left += tracker.contact == demo.id ? 1 : 0;
            assertTrue(tracker.mls != 1009 && (tracker.mls != 1028 || tracker.target == 550000));
        }
        assertEquals(1, left);
    }

    @Test
    public void priceTrackerWithoutAPriceSaysSo() {
        boot();
        signIn("demo@pinecrest.example");
        ListingDetailActivity detail = openFromPin((SearchActivity) AppDriver.launch(), 1028);
        tapRow(detail, "Set a Price Tracker");
        // An empty price raises the error alert and leaves the row reading Set a Price Tracker.
        priceDialog("", AlertDialog.BUTTON_POSITIVE);
        assertEquals("There was an issue setting the price tracker, please try again.", alertMessage());
        assertTrue(table(detail).contains("Set a Price Tracker"));
    }
}
