package org.vp.android.apps.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;
import org.vp.android.apps.search.listingsearch.fragments.ListingDetailFragment;
import org.vp.android.apps.search.listingsearch.fragments.VPUpdatesFragment;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import apistub.ApiServer;
import apistub.Store;
import apphost.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vp.android.apps.search.AccountTest.layout;
import static org.vp.android.apps.search.AccountTest.openMyAccount;
import static org.vp.android.apps.search.AccountTest.press;
import static org.vp.android.apps.search.AccountTest.row;
import static org.vp.android.apps.search.AccountTest.shown;

/** J37 saved searches and J38 their changes. */
public class SavedSearchesTest extends AppTest {

    private static final String FAMILY = "Family homes", CONDOS = "Condos under $300,000";

    /** J37: each search shows its live counts; its menu runs, edits, shares it or runs its open houses. */
    @Test
    public void savedSearchesShowLiveCountsAndTheirMenu() {
        boot();
        signIn("demo@pinecrest.example");
        FragmentActivity account = openSavedSearches();
        assertTrue(texts(account), texts(account).contains("2 Searches"));
        assertTrue(AppDriver.texts(row(account, FAMILY)).contains("11\n2\n2\n1\n3+ Beds, Single Family"));
        assertTrue(AppDriver.texts(row(account, CONDOS)).contains("4\n0\n0\n0\nUp to $300,000, Condo"));

        for (String[] choice : new String[][]{{FAMILY, "Run Search"}, {CONDOS, "Edit"}}) {
            choose(account, choice[0], choice[1]);
            Intent run = AppDriver.nextStarted();
            assertEquals(SearchActivity.class.getName(), run.getComponent().getClassName());
            assertEquals(search(choice[0]).id, run.getIntExtra("EXTRA_CD_SEARCH_ID", 0));
            assertTrue(run.getBooleanExtra("EXTRA_ALLOW_BACK_PRESS", false));
        }

        choose(account, CONDOS, "Share Search");
        Intent share = AppDriver.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String link = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith(ApiServer.base() + "pa6/?s=") && link.contains("&sid=s" + Integer.toString(search(CONDOS).id * 7919, 36) + "&"));

        choose(account, FAMILY, "Open Houses");
        Intent openHouses = AppDriver.nextStarted();
        assertEquals(search(FAMILY).id, openHouses.getIntExtra("EXTRA_CD_SEARCH_ID", 0));
        assertEquals("yes", openHouses.getStringExtra("EXTRA_FORCE_OPEN_HOUSES_IN_SAVED_SEARCH"));
        assertTrue((openHouses.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && account.isFinishing());
    }

    /** J37/J38: a search's changes of 24 h, 7 d or 30 d, grouped by kind; titles fold; a listing opens; none gives a note. */
    @Test
    public void changesOfASearchAreGroupedByKind() {
        boot();
        Store.Contact demo = signIn("demo@pinecrest.example");
        Map<String, String> multi = new LinkedHashMap<>();
        multi.put("propType", "Multi-Family");
        ApiServer.store().saveSearch(demo, 0, "Multi-family", multi, new LinkedHashMap<>());
        FragmentActivity account = openSavedSearches();

        choose(account, FAMILY, "7 Day Changes");
        assertTrue(shown(account) instanceof VPUpdatesFragment);
        String changes = texts(account);
        assertTrue(changes, changes.contains("Family homes: changes in the last 7 days") && changes.contains("2 Open Houses")
                && changes.contains("51 Cedar Rd") && changes.contains("2 Price Changes") && changes.contains("91 Cedar Rd"));
        press(account, "2 Open Houses");
        assertFalse(texts(account).contains("51 Cedar Rd"));
        press(account, "2 Open Houses");
        assertTrue(texts(account).contains("51 Cedar Rd"));

        press(account, "91 Cedar Rd");
        ListingDetailFragment detail = (ListingDetailFragment) account.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
        assertTrue(detail != null && detail.isVisible());
        account.onBackPressed();
        account.onBackPressed();
        AppDriver.settle();
        later(account);

        choose(account, "Multi-family", "24 Hour Changes");
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No changes in the last 24 hours.", shadowOf(none).getMessage().toString());
        none.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        choose(account, "Multi-family", "30 Day Changes");
        assertTrue(texts(account), texts(account).contains("Multi-family: changes in the last 30 days") && texts(account).contains("1 New Listings"));
    }

    /** J37: deleting a search asks first; "No" keeps it, "Yes" deletes it. */
    @Test
    public void deletingASearchIsConfirmedFirst() {
        boot();
        signIn("demo@pinecrest.example");
        FragmentActivity account = openSavedSearches();
        int condos = search(CONDOS).id;
        for (int answer : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            row(account, CONDOS).findViewById(R.id.delete_button).performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Are you sure you want to delete this search?", shadowOf(confirm).getMessage().toString());
            confirm.getButton(answer).performClick();
            later(account);
            assertEquals(answer == DialogInterface.BUTTON_NEGATIVE, ApiServer.store().searches.containsKey(condos));
        }
        assertTrue(texts(account), texts(account).contains("1 Search") && !texts(account).contains(CONDOS));
        account.onBackPressed();
        AppDriver.settle();
        layout(account);
        assertTrue(texts(account), texts(account).contains("Saved Searches (1)"));
    }

    /** J37: a row reused for another search while that one's counts are on their way keeps the counts of its own. */
    @Test
    public void aReusedRowKeepsTheCountsOfItsSearch() {
        boot();
        Store.Contact demo = signIn("demo@pinecrest.example");
        Map<String, String> multi = new LinkedHashMap<>();
        multi.put("propType", "Multi-Family");
        for (int i = 1; i <= 12; i++) {
            ApiServer.store().saveSearch(demo, 0, "Multi-family " + i, multi, new LinkedHashMap<>());
        }
        FragmentActivity account = openMyAccount();
        press(account, "Saved Searches (14)");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RecyclerView list = shown(account).getView().findViewById(R.id.cell_list);
        layOutLists(list, 600); // a screen's height: the last rows are not made, nor their counts asked for
        countsCome();
        CellAdapter rows = (CellAdapter) list.getAdapter();
        CellAdapter.ViewHolder row = (CellAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        String shown = AppDriver.texts(row.itemView);
        assertNull(list.findViewHolderForAdapterPosition(13));

        // Scrolled, the row shows the last search, whose counts are asked for, then the first again.
        rows.onBindViewHolder(row, 13);
        rows.onBindViewHolder(row, 0);
        countsCome();
        assertEquals(shown, AppDriver.texts(row.itemView));
    }

    /** J37: leaving the saved searches while they load (the list, then its rows' counts) just leaves. */
    @Test
    public void leavingTheSavedSearchesWhileTheyLoad() {
        boot();
        signIn("demo@pinecrest.example");
        FragmentActivity account = openMyAccount();
        press(account, "Saved Searches (2)"); // the list has come, and is shown 0.4 s later
        account.onBackPressed();
        later(account);
        assertTrue(texts(account), texts(account).contains("Saved Searches (2)"));

        press(account, "Saved Searches (2)");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        layOutLists(account.getWindow().getDecorView(), 4000); // the rows ask for their counts 0.1 s later
        account.onBackPressed();
        later(account);
        assertTrue(texts(account), texts(account).contains("Saved Searches (2)"));
    }

    /** Lets the count requests and their animations run, without laying the list out anew. */
    private static void countsCome() {
        AppDriver.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppDriver.settle();
    }

    // ---- helpers ----

    /** From the app's start, My Account's saved searches, with their counts loaded. */
    static FragmentActivity openSavedSearches() {
        FragmentActivity account = openMyAccount();
        press(account, "Saved Searches (" + ApiServer.store().searches.size() + ")");
        later(account);
        // Each row's stats table, with its "Active" label, shows once the row's counts are in.
        AppDriver.waitFor("the counts", () -> {
            later(account);
            return !texts(account).contains("Saved ") || texts(account).split("Active\n").length > ApiServer.store().searches.size();
        });
        return account;
    }

    /** Lets the delayed work of a screen run (list reloads, count animations). */
    static void later(FragmentActivity activity) {
        AppDriver.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppDriver.settle();
        layout(activity);
    }

    /** Taps a search's row and picks an item of its menu. */
    static void choose(FragmentActivity activity, String search, String item) {
        press(activity, search);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        int index = 0;
        while (!shadowOf(menu).getItems()[index].toString().equals(item)) {
            index++;
        }
        shadowOf(menu).clickOnItem(index);
        AppDriver.settle();
        layout(activity);
    }

    /** The saved search of this name. */
    static Store.Search search(String name) {
        for (Store.Search saved : ApiServer.store().searches.values()) {
            if (saved.name.equals(name)) {
                return saved;
            }
        }
        throw new AssertionError("no search " + name);
    }
}
