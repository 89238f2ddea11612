package org.vp.android.apps.search;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vp.android.apps.search.accounts.activities.AccountActivity;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;
import org.vp.android.apps.search.listingsearch.fragments.LocateMeOptionsFragment;
import org.vp.android.apps.search.listingsearch.fragments.MapConfigFragment;
import org.vp.android.apps.search.listingsearch.fragments.VPSavedSearchFragment;

import java.util.ArrayList;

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
        for (Store.Search search : ApiServer.store().searches.values()) {
            if (search.name.equals(name)) {
                return search.id;
            }
        }
        throw new AssertionError("no saved search " + name);
    }

    /** The visible pins of a search screen's map. */
    private static int pins(SearchActivity screen) {
        int visible = 0;
        for (Marker marker : AppDriver.map(screen).getMarkers()) {
            visible += marker.isVisible() ? 1 : 0;
        }
        return visible;
    }

    /** Opens a saved search as PASavedSearchFragment.runSearch / runOpenHouseSearch do. */
    private static SearchActivity runSaved(int id, boolean openHouses) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        intent.putExtra("EXTRA_CD_SEARCH_ID", id);
        if (openHouses) {
            intent.putExtra("EXTRA_FORCE_OPEN_HOUSES_IN_SAVED_SEARCH", "yes");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.putExtra("EXTRA_ALLOW_BACK_PRESS", true);
        }
        return AppDriver.start(intent);
    }

    /** Lays out the rows of a screen's lists, as drawing would. */
    private static void layOut(View view) {
        if (view instanceof RecyclerView) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 4000);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                layOut(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static String fragmentTexts(Activity screen, Class<? extends Fragment> type) {
        Fragment fragment = ((SearchActivity) screen).getSupportFragmentManager().findFragmentByTag(type.getName());
        assertNotNull(type.getSimpleName() + " is not shown", fragment);
        layOut(fragment.getView());
        return AppDriver.texts(fragment.getView());
    }

    /** Taps the criteria row titled title and picks the option named option in its list. */
    private static void pick(SearchActivity screen, String title, String option) {
        fragmentTexts(screen, MapConfigFragment.class);
        tap((View) viewWithText(screen, title).getParent());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = dialog.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(option)) {
                dialog.clickOnItem(i);
                AppDriver.settle();
                return;
            }
        }
        throw new AssertionError(option + " is not offered for " + title);
    }

    private static String count(SearchActivity screen) {
        return ((TextView) screen.findViewById(R.id.search_count)).getText().toString();
    }

    private static String flashed(SearchActivity screen) {
        return ((TextView) screen.findViewById(R.id.propCount)).getText().toString();
    }

    @Test
    public void searchShowsPinsAndCountForTheCriteriaAndSavedSearches() {
        boot();
        SearchActivity all = (SearchActivity) AppDriver.launch();
        assertEquals("29 Properties", count(all));
        assertEquals(29, pins(all));

        SearchActivity family = runSaved(savedSearch("Family homes"), false);
        assertEquals("13 Properties", count(family));
        assertEquals(13, pins(family));
        SearchActivity condos = runSaved(savedSearch("Condos under $300,000"), false);
        assertEquals("4 Properties", count(condos));
        SearchActivity openCondos = runSaved(savedSearch("Condos under $300,000"), true);
        assertEquals("2 Properties", count(openCondos));
        assertEquals(2, pins(openCondos));

        // Back leaves a saved search for the list it came from, but not the root search screen.
        condos.onBackPressed();
        assertTrue(condos.isFinishing());
        all.onBackPressed();
        assertFalse(all.isFinishing());
    }

    @Test
    public void criteriaPanelSearchesAgainOnEachPickAndClearRestoresTheDefaults() {
        boot();
        SearchActivity screen = (SearchActivity) AppDriver.launch();
        tap(viewWithText(screen, "Criteria"));
        assertTrue(fragmentTexts(screen, MapConfigFragment.class).contains("Beds\nAny\n"));
        assertEquals("29 Properties", flashed(screen));

        pick(screen, "Beds", "3+");
        assertEquals("19 Properties", flashed(screen));
        assertEquals("19 Properties", count(screen));
        pick(screen, "Property Type", "Condo");
        assertEquals("3 Properties", flashed(screen));
        assertEquals(3, pins(screen));
        assertTrue(fragmentTexts(screen, MapConfigFragment.class).contains("Beds\n3+\n"));

        // Criteria that nothing meets: no pins, and a zero count.
        pick(screen, "Min Price", "$1,000,000");
        assertEquals("0 Properties", flashed(screen));
        assertEquals(0, pins(screen));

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
        GoogleMap map = AppDriver.map(screen);
        tap(viewWithText(screen, "Locate / Map"));
        tap(viewWithText(screen, "Satellite"));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(LocateMeOptionsFragment.class.getName()));
        tap(viewWithText(screen, "Locate / Map"));
        tap(viewWithText(screen, "Hybrid"));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());

        // No location known yet: the map stays where it is.
        Object camera = map.getCamera();
        tap(viewWithText(screen, "Locate / Map"));
        tap(viewWithText(screen, "Current Location"));
        assertEquals(camera, map.getCamera());

        Location here = new Location("gps");
        here.setLatitude(44.48);
        here.setLongitude(-73.21);
        DataManager.getInstance().setLastKnownLocation(here);
        tap(viewWithText(screen, "Locate / Map"));
        tap(viewWithText(screen, "Touring"));
        assertEquals(44.48, map.getCamera().target.latitude, 1e-9);
        assertTrue(screen.getMapOptions().isContinuousLocating());
    }

    /** Taps the nearest view that reacts to taps, from the one showing text up. */
    private static void tapText(Activity screen, String text) {
        View view = viewWithText(screen, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        tap(view);
    }

    /** Opens the save form over a search screen, and saves it. */
    private static String save(SearchActivity screen) {
        tap(viewWithText(screen, "Save Search"));
        String form = fragmentTexts(screen, VPSavedSearchFragment.class);
        tap(viewWithText(screen, "Save"));
        return form;
    }

    @Test
    public void savingASearchStoresItOrItsEditAndListsItInTheAccount() {
        boot();
        Store.Contact demo = signIn("demo@pinecrest.example");
        SearchActivity screen = (SearchActivity) AppDriver.launch();
        tap(viewWithText(screen, "Criteria"));
        pick(screen, "Beds", "3+");
        tap(viewWithText(screen, "Done"));
        String form = save(screen);
        assertTrue(form, form.contains("Save Search\n3+ Beds\nThis search finds 19 listings."));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(VPSavedSearchFragment.class.getName()));
        Store.Search added = ApiServer.store().searches.get(savedSearch("3+ Beds"));
        assertEquals("{minBeds=3}", added.criteria.toString());
        assertEquals(demo.id, added.contact);

        // A saved search opened by id is saved over, with the new criterion added to its own.
        int family = savedSearch("Family homes");
        SearchActivity edit = runSaved(family, false);
        tap(viewWithText(edit, "Criteria"));
        pick(edit, "Baths", "2+");
        assertEquals("8 Properties", count(edit));
        tap(viewWithText(edit, "Done"));
        form = save(edit);
        assertTrue(form, form.contains("Edit Saved Search\nFamily homes\nThis search finds 8 listings."));
        assertEquals("{minBeds=3, minBaths=2, propType=Single Family}", ApiServer.store().searches.get(family).criteria.toString());
        assertEquals(3, ApiServer.store().searches.size());

        tapText(edit, "account");
        AccountActivity account = AppDriver.follow();
        tapText(account, "Saved Searches (3)");
        layOut(account.getWindow().getDecorView());
        String list = texts(account);
        assertTrue(list, list.contains("3+ Beds") && list.contains("Family homes"));
    }

    @Test
    public void savingWhileLoggedOutAsksForTheLoginFirst() {
        boot();
        SearchActivity screen = (SearchActivity) AppDriver.launch();
        save(screen);
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName()));
        assertEquals(2, ApiServer.store().searches.size());
    }
}
