/*
 * Drives the listing detail media features through Robolectric. Each test opens a seed listing
 * with the shared openListing helper, presses a labelled control, and then checks the visible
 * texts, the started intents or the view state; several tests loop over two listings to compare
 * values for each. The private helpers form a small toolkit. pass advances the main looper's
 * clock, doubleTap and tapOnce send touch sequences timed to land inside or outside a double-tap
 * window, and dialog, choices, choose, answer and ok act on the latest AlertDialog Robolectric
 * recorded, so each must run while the wanted dialog is the most recent one.
 */
package org.vp.android.apps.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.listingsearch.activities.FullScreenPhotoActivity;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;
import org.vp.android.apps.search.listingsearch.activities.VPGalleryActivity;
import org.vp.android.apps.search.listingsearch.helpers.MortgageCalculatorDefaults;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apistub.ApiServer;
import apphost.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vp.android.apps.search.ListingActionsTest.find;
import static org.vp.android.apps.search.ListingActionsTest.layOut;
import static org.vp.android.apps.search.ListingActionsTest.openListing;
import static org.vp.android.apps.search.ListingActionsTest.press;

/** J26 photo gallery, J27 full-screen photo, J28 listing map, J29 points of interest, J30 inline mortgage calculator. */
public class ListingMediaTest extends AppTest {

    /** Lets time pass on the device: animations, fades and photos that Picasso hands over in timed batches. */
    private static void pass(long ms) {
        // idleFor moves the paused main looper's clock forward by ms and runs every task that
        // falls due in that span; settle then lets the driver process the follow-up work those
        // tasks queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AppDriver.settle();
    }

    /** Two quick taps in the middle of a view. */
    private static void doubleTap(View view) {
        // Both taps land at the view's centre, taken from its current size, so the view must
        // already be laid out or every event arrives at 0,0.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Each press lasts 50 ms, and the second starts 100 ms after the first lifts (t+50 to
        // t+150), close enough for a gesture detector to pair them into a double tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.settle();
    }

    /** One tap, and time for it not to become a double tap. */
    private static void tapOnce(View view) {
        long t = SystemClock.uptimeMillis();
        // The coordinates are local to the view, so a view at least 10 px on each side receives
        // the tap inside its bounds.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // The 400 ms pass lets a pending single-tap confirmation fire, so a later tap cannot pair
        // with this one.
        pass(400);
    }

    private static AlertDialog dialog() {
        // This is the most recent alert dialog Robolectric saw shown, so the helpers below act on
        // whatever dialog opened last.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The labels of the open dialog's list. */
    private static List<String> choices() {
        ListView list = dialog().getListView();
        List<String> labels = new ArrayList<>();
        // The labels come from the adapter and not from child views, so entries that are not laid
        // out still count; each label is the item's toString through String.valueOf.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return labels;
    }

    /** Picks the entry of the open dialog's list that shows this label. */
    private static void choose(String label) {
        // The label's index in choices serves as both the position and the id of the clicked item.
        int i = choices().indexOf(label);
        dialog().getListView().performItemClick(null, i, i);
        AppDriver.settle();
    }

    /** Types into the open dialog's field and presses OK. */
    private static void answer(String text) {
        // find searches the dialog's whole view tree for an EditText, so it targets the dialog's
        // text field without relying on a resource id.
        EditText input = find(dialog().getWindow().getDecorView(), v -> v instanceof EditText);
        input.setText(text);
        ok();
    }

    private static void ok() {
        // settle runs after the positive click, so the dialog's effect on the screen is applied
        // before the caller's next press or assertion.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    @Test
    public void browseTheGalleryGridAndPager() {
        // Each row holds the listing id, its address, its photo count and the 1-based photo to
        // open. For 1004 the header starts at "1 of 4", and the click below on cell index 2 moves
        // it to "3 of 4".
        String[][] listings = {{"1004", "93 Oak St", "4", "3"}, {"1009", "96 Orchard Rd", "3", "2"}};
        for (String[] l : listings) {
            ListingDetailActivity detail = openListing(l[0]);
            press(detail, "View Photos (" + l[2] + ")");
            Activity gallery = AppDriver.follow();
            layOut(gallery);
            RecyclerView grid = gallery.findViewById(R.id.cell_list);
            ViewPager pager = gallery.findViewById(R.id.gallery);
            // The header shows the address and then the position out of the count. The grid must
            // hold one laid-out child per photo, which layOut above makes possible.
            assertEquals(l[1] + "\n1 of " + l[2] + "\n", texts(gallery));
            assertEquals(Integer.parseInt(l[2]), grid.getChildCount());

            // The cell index is the photo number minus one, and the 500 ms pass lets the switch
            // from grid to pager finish.
            grid.getChildAt(Integer.parseInt(l[3]) - 1).performClick();
            pass(500);
            assertEquals(l[1] + "\n" + l[3] + " of " + l[2] + "\n", texts(gallery));
            assertEquals(View.GONE, grid.getVisibility());
            assertEquals(View.VISIBLE, pager.getVisibility());

            // A double tap on the pager's current page starts the full-screen photo screen and
            // does not leave the gallery.
            doubleTap(pager.getChildAt(0));
            Intent full = AppDriver.nextStarted();
            assertEquals(FullScreenPhotoActivity.class.getName(), full.getComponent().getClassName());
            // Photo n of a listing is named PC, then the id, then the letter 'a'+n-1. For listing
            // 1004, photo 3 gives PC1004c.png under the stub server's photos path.
            assertEquals(ApiServer.base() + "photos/PC" + l[0] + (char) ('a' + Integer.parseInt(l[3]) - 1) + ".png",
                    full.getStringExtra(FullScreenPhotoActivity.ARG_PHOTO_URL));

            // While the pager is showing, back returns to the grid instead of finishing the
            // gallery; only the done button closes it.
            gallery.onBackPressed();
            pass(500);
            assertEquals(View.VISIBLE, grid.getVisibility());
            assertEquals(View.GONE, pager.getVisibility());
            assertFalse(gallery.isFinishing());
            gallery.findViewById(R.id.doneButton).performClick();
            assertTrue(gallery.isFinishing());
        }
    }

    @Test
    public void theGalleryGridKeepsItsSpacingWhenTheScreenComesBack() {
        ListingDetailActivity detail = openListing("1004");
        press(detail, "View Photos (4)");
        // The gallery is built from the started intent with an ActivityController, so the test can
        // pause and resume that same instance.
        ActivityController<VPGalleryActivity> controller = Robolectric.buildActivity(VPGalleryActivity.class, AppDriver.nextStarted()).setup();
        layOut(controller.get());
        RecyclerView grid = controller.get().findViewById(R.id.cell_list);
        // The second cell's left edge includes the grid's item spacing, so a change after two
        // pause/resume cycles means the spacing grew or shrank.
        int left = grid.getChildAt(1).getLeft();
        controller.pause().resume().pause().resume();
        layOut(controller.get());
        assertEquals(left, grid.getChildAt(1).getLeft());
    }

    @Test
    public void aFullScreenPhotoZoomsAndADoubleTapClosesIt() {
        // boot starts the app without opening a listing, and the full-screen screen is then
        // started directly from an explicit intent carrying the photo URL.
        boot();
        for (String name : new String[] {"PC1004c.png", "PC1012b.png"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenPhotoActivity.class)
                    .putExtra(FullScreenPhotoActivity.ARG_PHOTO_URL, ApiServer.base() + "photos/" + name);
            Activity screen = AppDriver.start(intent);
            assertEquals("Double tap anywhere to exit.", ShadowToast.getTextOfLatestToast());
            pass(500);
            ImageView photo = screen.findViewById(R.id.photo);
            // fit is the scale that makes the whole photo fit the view, the smaller of the width
            // and height ratios. A 1080×1920 view showing a 540×360 photo gives min(2, 5.33) = 2,
            // and the expected starting scale is 3 × 2 = 6.
            float fit = Math.min((float) photo.getWidth() / photo.getDrawable().getIntrinsicWidth(),
                    (float) photo.getHeight() / photo.getDrawable().getIntrinsicHeight());
            float[] m = new float[9];
            // getValues fills the nine matrix entries, and MSCALE_X is the horizontal scale,
            // compared within 0.001.
            photo.getImageMatrix().getValues(m);
            assertEquals(3 * fit, m[Matrix.MSCALE_X], 0.001);

            // A single tap must leave the screen open; only the double tap after it finishes it.
            tapOnce(photo);
            assertFalse(screen.isFinishing());
            doubleTap(photo);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void theMapCellOpensTheListingMapInItsStyle() {
        // Each row holds the listing id, the style button to press, the expected map type and the
        // marker's latitude and longitude. Type 1 is GoogleMap.MAP_TYPE_NORMAL and 2 is
        // MAP_TYPE_SATELLITE.
        String[][] listings = {{"1004", "Map", "1", "44.46181", "-73.22698"}, {"1009", "Satellite", "2", "44.49867", "-73.20494"}};
        for (String[] l : listings) {
            ListingDetailActivity detail = openListing(l[0]);
            detail.findViewById(l[1].equals("Map") ? R.id.mapButton : R.id.satelliteButton).performClick();
            // The style button sets the map type before the sign view is tapped. The type travels
            // as ARG_MAP_TYPE, and the default of 0 makes a missing extra fail the check.
            detail.findViewById(R.id.signView).performClick();
            Intent intent = AppDriver.nextStarted();
            assertEquals(Integer.parseInt(l[2]), intent.getIntExtra("ARG_MAP_TYPE", 0));
            FragmentActivity presented = AppDriver.start(intent);
            GoogleMap map = AppDriver.map(presented);
            assertEquals(Integer.parseInt(l[2]), map.getMapType());
            // The presented map must carry exactly one marker, placed at the listing's
            // coordinates.
            assertEquals(1, map.getMarkers().size());
            assertEquals(new LatLng(Double.parseDouble(l[3]), Double.parseDouble(l[4])), map.getMarkers().get(0).getPosition());
            presented.findViewById(R.id.close_button).performClick();
            assertTrue(presented.isFinishing());
        }
    }

    /** Swipes the listing's points-of-interest pager to a kind and taps it. */
    private static void showPlaces(ListingDetailActivity detail, int page, String kind) {
        ((ViewPager) detail.findViewById(R.id.poiCollectionView)).setCurrentItem(page, false);
        // setCurrentItem with smoothScroll false jumps straight to the page, and layOut then
        // creates that page's views so press can find the kind's label.
        layOut(detail);
        press(detail, kind);
    }

    @Test
    public void placesNearAListingAndTheirMenus() {
        ListingDetailActivity detail = openListing("1004");
        showPlaces(detail, 0, "Schools");
        // A school row shows the place's name and address, then its distance on the next line.
        assertTrue(texts(detail).contains("Lakeside Middle School - 60 Lakeview Dr, Pinecrest\n0.7 mi\n"));
        press(detail, "Lakeside Middle School - 60 Lakeview Dr, Pinecrest");
        // A place with both a website and a phone gives three entries in this order; the
        // restaurant below gives only two.
        assertEquals(Arrays.asList("Directions", "View Website", "Call"), choices());
        choose("View Website");
        // The website is opened through an intent that wraps the browse intent in EXTRA_INTENT, so
        // the check reads the data of the wrapped intent.
        assertEquals(Uri.parse("https://school.example/middle"),
                AppDriver.nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData());
        // The row is pressed again to bring its menu back for the next choice.
        press(detail, "Lakeside Middle School - 60 Lakeview Dr, Pinecrest");
        choose("Directions");
        Intent directions = AppDriver.nextStarted();
        // Directions use a navigation URI with driving mode and the URI-encoded address, sent to
        // the maps app's package.
        assertEquals(Uri.parse("google.navigation:mode=d&q=" + Uri.encode("60 Lakeview Dr, Pinecrest")), directions.getData());
        assertEquals("com.google.android.apps.maps", directions.getPackage());

        showPlaces(detail, 2, "Restaurants");
        // Switching to the restaurants page replaces the school rows instead of adding to them.
        assertFalse(texts(detail).contains("Lakeside Middle School"));
        press(detail, "Lake House Grill - 12 Lakeview Dr, Pinecrest");
        assertEquals(Arrays.asList("Directions", "Call"), choices());
        choose("Call");
        Intent call = AppDriver.nextStarted();
        // ACTION_DIAL fills in the dialer without placing the call, and the tel URI keeps the
        // number as the place shows it.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals(Uri.parse("tel:(802) 555-0302"), call.getData());
    }

    @Test
    public void placesAreSearchedAgainAfterAFailedSearch() {
        ListingDetailActivity detail = openListing("1004");
        // The server is down only around the first search. finally restarts it even if the press
        // throws, so the retry below and later tests can reach it.
        ApiServer.stop();
        try {
            showPlaces(detail, 0, "Schools");
        } finally {
            ApiServer.start();
        }
        // The failed search shows no rows, and choosing the same kind again must search anew
        // instead of keeping the empty result.
        assertFalse(texts(detail).contains("Lakeside Middle School"));
        showPlaces(detail, 0, "Schools");
        assertTrue(texts(detail).contains("Lakeside Middle School - 60 Lakeview Dr, Pinecrest\n0.7 mi\n"));
    }

    @Test
    public void noPlacesOfAKindNearby() {
        ListingDetailActivity detail = openListing("1004");
        showPlaces(detail, 4, "Hospitals");
        // Page 4 holds hospitals; an empty result shows a message that names the kind.
        assertTrue(texts(detail).contains("No Hospitals found."));
    }

    @Test
    public void theMortgageCellGivesTheMonthlyPayment() {
        ListingDetailActivity detail = openListing("1004");
        // The payment estimate shows on the detail screen before the calculator is opened.
        assertTrue(texts(detail).contains("Est. Payment\n$2,650/mo\n"));
        press(detail, "Mortgage Calculator");
        assertTrue(texts(detail), texts(detail).contains("Mortgage Calculator\n$2,650\nPurchase Price\n$389,000\nDown Payment\n$77,800\n"));

        // Each field is found by its current displayed value, so every later label must match the
        // values after the earlier edits. The down payment keeps its 20% share, so 77,800 of
        // 389,000 becomes 80,000 of 400,000.
        press(detail, "$389,000");
        answer("400000");
        press(detail, "$80,000");
        // The down payment is switched to a dollar amount before 40,000 is typed.
        choose("Dollar Value ($)");
        answer("40000");
        // The rate picker has two columns, whole percent and hundredths, so 5 and 25 give the
        // 5.25% shown below.
        press(detail, "6.5%");
        ((NumberPicker) dialog().findViewById(R.id.column_one_picker)).setValue(5);
        ((NumberPicker) dialog().findViewById(R.id.column_two_picker)).setValue(25);
        ok();
        press(detail, "30 years");
        ((NumberPicker) dialog().findViewById(R.id.column_one_picker)).setValue(1);
        ok();
        press(detail, "$1,200");
        answer("1500");
        press(detail, "$7,000");
        answer("8000");
        layOut(detail);
        // The loan is 400,000 − 40,000 = 360,000. Yearly taxes of 8,000 give 8,000/12 ≈ 667 a
        // month and insurance of 1,500 gives 125, so the total is 2,894 + 667 + 150 + 125 = 3,836.
        assertTrue(texts(detail), texts(detail).contains("Mortgage Calculator\n$3,836\nPurchase Price\n$400,000\nDown Payment\n$40,000\n"
                + "Loan Amount\n$360,000\nInterest Rate\n5.25%\nTerm\n15 years\nInsurance (yearly)\n$1,500\nProperty Taxes (yearly)\n$8,000\n"
                + "Principal and Interest\n$2,894\nTaxes\n$667\nPMI\n$150\nInsurance\n$125\n"));
    }

    /** Without mortgage defaults (none loaded, and no URL to load them from) the term list is empty. */
    @Test
    public void okOnAnEmptyTermListKeepsTheTerm() {
        ListingDetailActivity detail = openListing("1004");
        // Removing the defaults URL and calling init with null leaves the calculator with no
        // defaults, so the term shows 0 years and its picker has no entries.
        AppDefaults.getInstance().getAppDefaults().remove("MC_APP_URL");
        MortgageCalculatorDefaults.getInstance().init(null);
        press(detail, "Mortgage Calculator");
        press(detail, "0 years");
        // Pressing OK with nothing to pick must keep the term at 0 years.
        ok();
        layOut(detail);
        assertTrue(texts(detail), texts(detail).contains("Term\n0 years\n"));
    }

    @Test
    public void aPriceThatIsNoNumberKeepsTheLastOne() {
        ListingDetailActivity detail = openListing("1012");
        press(detail, "Mortgage Calculator");
        press(detail, "$379,000");
        // Empty input is not a number, so the price stays $379,000 and the payment stays $2,585.
        answer("");
        layOut(detail);
        assertTrue(texts(detail), texts(detail).contains("Mortgage Calculator\n$2,585\nPurchase Price\n$379,000\n"));
    }
}
