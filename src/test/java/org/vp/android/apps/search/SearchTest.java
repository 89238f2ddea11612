/*
 * Robolectric tests that drive the search screen end to end against the stub API server. They
 * launch it, read its count label and visible map pins, and open saved searches through the
 * account screen. They also pick criteria in the criteria panel, change map options, and save
 * searches both signed in and signed out. Helpers find views by their text, climb to the nearest
 * clickable ancestor, and pick list-dialog items by label. List layout runs twice around an idle
 * of the main looper. Each test starts with boot(), and the counts assume the store's starting
 * data: 29 listings and 2 saved searches for the demo account.
 */
package org.vp.android.apps.search;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vp.android.apps.search.accounts.activities.AccountActivity;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;
import org.vp.android.apps.search.listingsearch.fragments.LocateMeOptionsFragment;
import org.vp.android.apps.search.listingsearch.fragments.MapConfigFragment;
import org.vp.android.apps.search.listingsearch.fragments.VPSavedSearchFragment;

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

/** J14-J17: the search screen, its criteria panel, its map options and saving a search. */
public class SearchTest extends AppTest {

    /** The id of a saved search of the demo account. */
    private static int savedSearch(String name) {
        // Scans the store's searches by name and returns the first match. A missing name fails
        // here with an AssertionError, so the test stops at the lookup and not later on a bad id.
        for (Store.Search search : ApiServer.store().searches.values()) {
            if (search.name.equals(name)) {
                return search.id;
            }
        }
        throw new AssertionError("no saved search " + name);
    }

    /** The visible pins of a search screen's map. */
    private static int pins(SearchActivity screen) {
        // Markers that exist but are not visible are skipped, so the result follows what the map
        // shows, not how many markers it holds.
        int visible = 0;
        for (Marker marker : AppDriver.map(screen).getMarkers()) {
            visible += marker.isVisible() ? 1 : 0;
        }
        return visible;
    }

    /** Taps the nearest view that reacts to taps, from the one showing text up. */
    private static void tapText(Activity screen, String text) {
        // Lays out first so that list rows exist before their text is searched for.
        layOut(screen.getWindow().getDecorView());
        View view = viewWithText(screen, text);
        // Climbs the parents until one has a click listener. If no ancestor has one, the climb
        // ends in an exception and nothing is tapped.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        tap(view);
    }

    /** Picks an option of the list dialog on top. */
    private static void choose(String option) {
        // Reads the latest alert dialog, so this must run right after the tap that opened the
        // list. Labels must match exactly.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = dialog.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(option)) {
                dialog.clickOnItem(i);
                // Lets the work started by the click finish before the caller checks its result.
                AppDriver.settle();
                return;
            }
        }
        throw new AssertionError(option + " is not offered");
    }

    /** Opens the account's saved searches through a screen's toolbar. */
    private static AccountActivity savedSearches(Activity screen, int count) {
        // Taps the toolbar's account item and follows the activity it starts. The count must match
        // the label exactly: 2 at the start, 3 once a search is saved.
        tapText(screen, "account");
        AccountActivity account = AppDriver.follow();
        tapText(account, "Saved Searches (" + count + ")");
        return account;
    }

    /** Picks an item of a saved search's menu and follows to the search screen it opens. */
    private static SearchActivity run(AccountActivity account, String name, String item) {
        tapText(account, name);
        choose(item);
        // Returns the search activity started by the chosen menu item.
        return AppDriver.follow();
    }

    /** Lays out the rows of a screen's lists, as drawing would, once their row animations have run. */
    private static void layOut(View view) {
        // A 4000-pixel height lays out every row of these short lists. The second pass, after a
        // one-second idle, lays the rows out again once their animations have run.
        layOutLists(view, 4000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layOutLists(view, 4000);
    }

    private static String fragmentTexts(Activity screen, Class<? extends Fragment> type) {
        // The fragment is found by a tag equal to its class name. The cast limits this helper to
        // search screens.
        Fragment fragment = ((SearchActivity) screen).getSupportFragmentManager().findFragmentByTag(type.getName());
        assertNotNull(type.getSimpleName() + " is not shown", fragment);
        layOut(fragment.getView());
        return AppDriver.texts(fragment.getView());
    }

    /** Taps the criteria row titled title and picks the option named option in its list. */
    private static void pick(SearchActivity screen, String title, String option) {
        // Called for its side effects: it asserts the criteria panel is shown and lays it out so
        // the titled row exists. The tap goes to the title's parent, the clickable row.
        fragmentTexts(screen, MapConfigFragment.class);
        tap((View) viewWithText(screen, title).getParent());
        choose(option);
    }

    private static String count(SearchActivity screen) {
        // search_count holds the screen's lasting result count, while propCount holds the count
        // flashed after each criteria change.
        return ((TextView) screen.findViewById(R.id.search_count)).getText().toString();
    }

    private static String flashed(SearchActivity screen) {
        return ((TextView) screen.findViewById(R.id.propCount)).getText().toString();
    }

    @Test
    public void searchShowsPinsAndCountForTheCriteriaAndSavedSearches() {
        boot();
        signIn("demo@pinecrest.example");
        SearchActivity all = (SearchActivity) AppDriver.launch();
        // With no criteria, all 29 listings are counted and pinned.
        assertEquals("29 Properties", count(all));
        assertEquals(29, pins(all));

        AccountActivity account = savedSearches(all, 2);
        SearchActivity family = run(account, "Family homes", "Run Search");
        // Running "Family homes" narrows the result to 13 listings.
        assertEquals("13 Properties", count(family));
        assertEquals(13, pins(family));
        // Back from a saved search returns to the list.
        family.onBackPressed();
        // A search screen opened from the saved searches finishes on Back.
        assertTrue(family.isFinishing());

        SearchActivity openCondos = run(account, "Condos under $300,000", "Open Houses");
        // Open Houses replaces the stack, so the account screen finishes and the new search screen
        // becomes the root.
        assertTrue(account.isFinishing());
        assertEquals("2 Properties", count(openCondos));
        assertEquals(2, pins(openCondos));
        // This one is the root: Back leaves it in place.
        openCondos.onBackPressed();
        assertFalse(openCondos.isFinishing());
    }

    @Test
    public void criteriaPanelSearchesAgainOnEachPickAndClearRestoresTheDefaults() {
        boot();
        SearchActivity screen = (SearchActivity) AppDriver.launch();
        tap(viewWithText(screen, "Criteria"));
        assertTrue(fragmentTexts(screen, MapConfigFragment.class).contains("Beds\nAny\n"));
        // Opening the panel flashes the current count before any pick.
        assertEquals("29 Properties", flashed(screen));

        // Each pick runs the search again. 29 listings become 19 with 3+ beds, then 3 once Condo
        // is added.
        pick(screen, "Beds", "3+");
        assertEquals("19 Properties", flashed(screen));
        assertEquals("19 Properties", count(screen));
        pick(screen, "Property Type", "Condo");
        assertEquals("3 Properties", flashed(screen));
        assertEquals(3, pins(screen));
        assertTrue(fragmentTexts(screen, MapConfigFragment.class).contains("Beds\n3+\n"));

        // Criteria that nothing meets: no pins, and a zero count.
        pick(screen, "Min Price", "$1,000,000");
        // A minimum price of $1,000,000 leaves 0 listings and no visible pins.
        assertEquals("0 Properties", flashed(screen));
        assertEquals(0, pins(screen));

        // Clear restores Beds to Any and the count to 29, and Done removes the panel.
        tap(viewWithText(screen, "Clear"));
        assertEquals("29 Properties", flashed(screen));
        assertTrue(fragmentTexts(screen, MapConfigFragment.class).contains("Beds\nAny\n"));
        tap(viewWithText(screen, "Done"));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(MapConfigFragment.class.getName()));
    }

    @Test
    public void mapOptionsSetTheMapTypeTouringAndLocateMe() {
        boot();
        SearchActivity screen = (SearchActivity) AppDriver.launch();
        // The map instance is fetched once and read again after each change.
        GoogleMap map = AppDriver.map(screen);
        tap(viewWithText(screen, "Locate / Map"));
        tap(viewWithText(screen, "Satellite"));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        // Choosing a map type closes the options panel, so each later option needs "Locate / Map"
        // tapped again.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(LocateMeOptionsFragment.class.getName()));
        tap(viewWithText(screen, "Locate / Map"));
        tap(viewWithText(screen, "Hybrid"));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());

        // Without the person's leave the app asks for it, and the map stays where it is.
        Object camera = map.getCamera();
        tap(viewWithText(screen, "Locate / Map"));
        tap(viewWithText(screen, "Current Location"));
        // Without the fine-location permission the app requests it, and the camera stays where it
        // was.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(camera, map.getCamera());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.48);
        here.setLongitude(-73.21);
        // A GPS fix is set in the shadow location manager and the permission is then granted.
        // Touring centres the camera on latitude 44.48 and turns continuous locating on.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(viewWithText(screen, "Locate / Map"));
        tap(viewWithText(screen, "Touring"));
        assertEquals(44.48, map.getCamera().target.latitude, 1e-9);
        assertTrue(screen.getMapOptions().isContinuousLocating());
    }

    /** Opens the save form over a search screen, types a name unless it is null, and saves it. */
    private static String save(SearchActivity screen, String name) {
        // Returns the form's text as read before saving, so tests can check its title, criteria
        // summary and count.
        tap(viewWithText(screen, "Save Search"));
        String form = fragmentTexts(screen, VPSavedSearchFragment.class);
        // A null name leaves the field as the form filled it.
        if (name != null) {
            field(screen.getWindow().getDecorView(), "Search name").setText(name);
        }
        tap(viewWithText(screen, "Save"));
        return form;
    }

    @Test
    public void savingASearchListsItInTheAccountAndEditingSavesOverIt() {
        boot();
        Store.Contact demo = signIn("demo@pinecrest.example");
        SearchActivity screen = (SearchActivity) AppDriver.launch();
        tap(viewWithText(screen, "Criteria"));
        pick(screen, "Beds", "3+");
        tap(viewWithText(screen, "Done"));
        String form = save(screen, "Big homes for Sam");
        // The form sums up the criteria as "3+ Beds" and counts the 19 matches.
        assertTrue(form, form.contains("Save Search\n3+ Beds\nThis search finds 19 listings."));
        // Saving closes the form.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(VPSavedSearchFragment.class.getName()));
        Store.Search added = ApiServer.store().searches.get(savedSearch("Big homes for Sam"));
        // The stored criteria hold only the picked bed minimum, and the owner is the signed-in
        // contact.
        assertEquals("{minBeds=3}", added.criteria.toString());
        assertEquals(demo.id, added.contact);

        AccountActivity account = savedSearches(screen, 3);
        layOut(account.getWindow().getDecorView());
        assertTrue(texts(account), texts(account).contains("Big homes for Sam\n"));

        // Edit runs a saved search by id; saving it again adds the new criterion to its own.
        SearchActivity edit = run(account, "Family homes", "Edit");
        tap(viewWithText(edit, "Criteria"));
        pick(edit, "Baths", "2+");
        // The 13 family homes drop to 8 once 2+ baths is added.
        assertEquals("8 Properties", count(edit));
        tap(viewWithText(edit, "Done"));
        form = save(edit, "Family homes, 2 baths");
        // Opened through Edit, the form shows "Edit Saved Search" and the search's old name, even
        // though a new name is typed.
        assertTrue(form, form.contains("Edit Saved Search\nFamily homes\nThis search finds 8 listings."));
        // The new baths criterion joins the search's existing beds and property type.
        assertEquals("{minBeds=3, minBaths=2, propType=Single Family}",
                ApiServer.store().searches.get(savedSearch("Family homes, 2 baths")).criteria.toString());
        // The total stays at 3, so the edit saved over "Family homes" under its new name and did
        // not add a fourth search.
        assertEquals(3, ApiServer.store().searches.size());
    }

    /** The text field of a view tree that shows this hint. */
    private static EditText field(View view, String hint) {
        // String.valueOf turns a null hint into text, so views without a hint compare without
        // error.
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
            return (EditText) view;
        }
        // Depth-first search of the children in order; the first match wins, and null is returned
        // when none matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void savingWhileLoggedOutAsksForTheLoginFirstThenSaves() {
        boot();
        SearchActivity screen = (SearchActivity) AppDriver.launch();
        // Signed out, Save opens the login sheet instead of saving, and the store still holds 2
        // searches.
        save(screen, null);
        assertEquals(2, ApiServer.store().searches.size());
        fragmentTexts(screen, PAAccountLoginFragment.class);
        // "Existing Account" switches the sheet to its login form. Reading the fragment again lays
        // out the new fields.
        tap(viewWithText(screen, "Existing Account"));
        fragmentTexts(screen, PAAccountLoginFragment.class);
        View sheet = screen.getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName()).getView();
        field(sheet, "Email").setText("demo@pinecrest.example");
        field(sheet, "Password").setText("demo1234");
        tap(viewWithText(screen, "Log In"));
        // Ten seconds of idle let the login and the save it resumes run to completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppDriver.settle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName()));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(VPSavedSearchFragment.class.getName()));
        // After login the pending save runs. With no name typed, the search is stored as "All
        // listings" and owned by the demo contact.
        assertEquals(3, ApiServer.store().searches.size());
        assertEquals(ApiServer.store().byEmail("demo@pinecrest.example").id, ApiServer.store().searches.get(savedSearch("All listings")).contact);
    }
}
