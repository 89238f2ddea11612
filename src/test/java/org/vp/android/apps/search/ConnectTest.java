/*
 * Robolectric tests of the Connect screen's tabs against the API stub (agents, offices, company,
 * and the My Agent tab of a signed-in user), together with package-level helpers that other tests
 * can reuse. connect() boots the app, launches it and taps the toolbar's contact icon. show lays
 * out every list so that its rows exist, then returns the texts on screen. tapUp climbs from a
 * text to the row or button a person would touch. dialog, choose and ok act on the latest
 * AlertDialog, and started and assertStarted read the next started intent, unwrapping a chooser.
 * The helpers settle or idle the driver after each step, so that replies and UI updates land
 * before the assertions.
 */
package org.vp.android.apps.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vp.android.apps.search.connect.activities.ConnectActivity;

import java.time.Duration;
import java.util.Map;
import java.util.function.Predicate;

import apistub.ApiServer;
import apphost.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vp.android.apps.search.AccountTest.rebind;
import static org.vp.android.apps.search.AccountTest.values;

/** J48 Connect's tabs, J49 the Company tab, J50 the agents list and its search, J54 the offices. */
public class ConnectTest extends AppTest {

    /** Boots, launches and taps the toolbar's contact icon: the Connect screen. */
    static ConnectActivity connect() {
        boot();
        Activity search = AppDriver.launch();
        // The toolbar icon is found by its text "contact"; follow returns the Connect screen that
        // the tap starts.
        tapUp(viewWithText(search, "contact"));
        ConnectActivity connect = AppDriver.follow();
        show(connect);
        return connect;
    }

    /** Lays out every list of a screen so that its rows exist, and gives the texts it shows. */
    static String show(Activity activity) {
        layOutLists(activity.getWindow().getDecorView(), 8000);
        // Idling after the layout lets the work posted by the newly bound rows run before the
        // texts are read.
        AppDriver.idle();
        return texts(activity);
    }

    /** Taps what a person touches to reach this view: it, or the row or button holding it. */
    static void tapUp(View view) {
        // Climbs from the view to its first ancestor with a click listener. If a row of an
        // AdapterView comes first, it clicks that row instead: text in a ListView row gets
        // performItemClick at the row's position and id. A RecyclerView is not an AdapterView, so
        // its rows must have listeners of their own.
        while (!view.hasOnClickListeners()) {
            View parent = (View) view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int at = list.getPositionForView(view);
                list.performItemClick(view, at, list.getItemIdAtPosition(at));
                AppDriver.settle();
                return;
            }
            view = parent;
        }
        tap(view);
    }

    /** Taps the text on a screen, and lays out what follows. */
    static String tapText(Activity activity, String text) {
        show(activity);
        tapUp(viewWithText(activity, text));
        return show(activity);
    }

    /** Types into the shown field with this hint, or into the field of the row with this label. */
    static void type(Activity activity, String hint, String text) {
        show(activity);
        // First any shown text view whose hint matches (String.valueOf turns a missing hint into
        // "null"); failing that, the EditText in the list row that shows this label.
        View field = find(activity.getWindow().getDecorView(), v -> hint.equals(String.valueOf(((TextView) v).getHint())));
        if (field == null) {
            field = find(row(activity, hint), v -> v instanceof EditText);
        }
        ((TextView) field).setText(text);
    }

    /** The shown field (or picker) with this hint. */
    static TextView hinted(Activity activity, String hint) {
        show(activity);
        return (TextView) find(activity.getWindow().getDecorView(), v -> hint.equals(String.valueOf(((TextView) v).getHint())));
    }

    /** The top-most shown text view under this view that passes the test. */
    static View find(View view, Predicate<View> test) {
        // Only shown TextViews are tested, so a predicate may cast to TextView safely.
        if (view instanceof TextView && view.isShown() && test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Children are visited from last to first: the child drawn last, on top of overlapping
            // siblings, is the one returned.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row that shows this text. */
    static View row(Activity activity, String text) {
        show(activity);
        View view = viewWithText(activity, text);
        // The row is the ancestor whose parent is the RecyclerView itself.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Presses Back. */
    static void back(Activity activity) {
        activity.onBackPressed();
        AppDriver.settle();
    }

    /** Lets time pass on the main looper (animations, messages that go away). */
    static void later(long ms) {
        // Advances the main looper's clock, so that delayed messages (a flashed error, an
        // animation) run; settle then finishes what they start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        AppDriver.settle();
    }

    /** The dialog on top, after checking its title or message. */
    static AlertDialog dialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        ShadowAlertDialog shown = shadowOf(dialog);
        // Compares the message when there is one, else the title, so a list dialog is checked by
        // its title.
        assertEquals(text, String.valueOf(shown.getMessage() != null && shown.getMessage().length() > 0
                ? shown.getMessage() : shown.getTitle()));
        return dialog;
    }

    /** Picks an item of the list dialog on top. */
    static void choose(String title, String item) {
        ShadowAlertDialog shown = shadowOf(dialog(title));
        for (int i = 0; i < shown.getItems().length; i++) {
            // Items are matched by their text, then clicked by index.
            if (shown.getItems()[i].toString().equals(item)) {
                shown.clickOnItem(i);
                AppDriver.settle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** Taps OK on the alert on top. */
    static void ok(String message) {
        dialog(message).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
    }

    /** The intent the app starts next, unwrapped from a chooser. */
    static Intent started() {
        Intent intent = AppDriver.nextStarted();
        // Share actions come wrapped in a chooser; the intent inside it is under EXTRA_INTENT.
        return Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    static void assertStarted(String action, String uri) {
        Intent intent = started();
        assertEquals(action, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    /** Whether the tab with this label is drawn as the selected one (tinted text on white). */
    static boolean selected(Activity activity, String tab) {
        // Tabs that are not selected draw white text, so any other colour marks the selected one.
        return ((TextView) viewWithText(activity, tab)).getCurrentTextColor() != Color.WHITE;
    }

    @Test
    public void loggedOutConnectOpensOnAgentsAndSwitchesTabs() {
        ConnectActivity connect = connect();
        String agents = texts(connect);
        // Signed out, there is no preferred agent, so Connect opens on Agents with no My Agent
        // tab.
        assertFalse(agents, agents.contains("My Agent"));
        assertTrue(selected(connect, "Agents"));
        assertTrue(agents, agents.contains("Alice Morgan\nPinecrest Downtown\n(802) 555-0101\nView Profile"));
        assertTrue(agents, agents.contains("Grace Lee"));

        String offices = tapText(connect, "Offices");
        assertTrue(selected(connect, "Offices") && !selected(connect, "Agents"));
        assertTrue(offices, offices.contains("Pinecrest Lakeside\n8 Lakeview Dr\nPinecrest VT 05401\n(802) 555-0120"));

        String company = tapText(connect, "Company");
        assertTrue(selected(connect, "Company") && !selected(connect, "Offices"));
        assertTrue(company, company.contains("Pinecrest Realty Group has helped families"));

        assertTrue(tapText(connect, "Agents").contains("Ben Carter"));
    }

    @Test
    public void preferredAgentGetsItsOwnTab() {
        // This account has a preferred agent, so Connect opens on its My Agent tab.
        signIn("demo@pinecrest.example");
        ConnectActivity connect = connect();
        String agent = texts(connect);
        assertTrue(selected(connect, "My Agent"));
        assertTrue(agent, agent.contains("alice.morgan@pinecrest-realty.example\nhttps://pinecrest-realty.example/alice"));
        assertTrue(agent, agent.contains("Contact Alice\nMessage"));

        assertTrue(tapText(connect, "Offices").contains("Pinecrest Hills"));
        assertTrue(selected(connect, "Offices") && !selected(connect, "My Agent"));
        assertTrue(tapText(connect, "My Agent").contains("Share Alice's Link"));
    }

    @Test
    public void agentsSearchAsYouTypeCallAndOpenAnAgent() {
        ConnectActivity connect = connect();
        SearchView search = connect.findViewById(R.id.searchBar);
        // setQuery without submit checks search as you type: "ch" matches Chloe Nguyen and Emma
        // Schultz but not Alice Morgan, "zz" leaves no row, and "lee" leaves only Grace Lee.
        search.setQuery("ch", false);
        AppDriver.settle();
        String found = show(connect);
        assertTrue(found, found.contains("Chloe Nguyen") && found.contains("Emma Schultz") && !found.contains("Alice Morgan"));
        search.setQuery("zz", false);
        AppDriver.settle();
        assertFalse(show(connect).contains("View Profile"));
        search.setQuery("lee", false);
        AppDriver.settle();
        found = show(connect);
        assertTrue(found, found.contains("Grace Lee\nPinecrest Downtown") && !found.contains("Chloe Nguyen"));

        // Tapping a number asks how to reach the agent; the dial and SMS URIs drop the number's
        // space.
        tapText(connect, "(802) 555-0103");
        choose("Contact Grace Lee", "Call");
        assertStarted(Intent.ACTION_DIAL, "tel:(802)555-0103");
        tapText(connect, "(802) 555-0103");
        choose("Contact Grace Lee", "Text Message");
        assertStarted(Intent.ACTION_VIEW, "sms:(802)555-0103");

        String agent = tapText(connect, "Grace Lee");
        assertTrue(agent, agent.contains("Grace Lee\nAdd to Contacts\n(802) 555-0103\ngrace.lee@pinecrest-realty.example"));
    }

    @Test
    public void officesCallGiveDirectionsAndShowTheirAgents() {
        ConnectActivity connect = connect();
        tapText(connect, "Offices");
        tapUp(row(connect, "Pinecrest Lakeside"));
        choose("Contact Pinecrest Lakeside", "Call");
        assertStarted(Intent.ACTION_DIAL, "tel:(802)555-0120");
        tapUp(row(connect, "Pinecrest Lakeside"));
        choose("Contact Pinecrest Lakeside", "Get Directions");
        Intent directions = started();
        // The office's latitude and longitude are sent with the comma encoded as %2C, and the
        // intent is aimed at the Google Maps package.
        assertEquals("google.navigation:mode=d&q=44.4702%2C-73.2301", directions.getDataString());
        assertEquals("com.google.android.apps.maps", directions.getPackage());
        // The phone icon dials at once, with no dialog in between.
        tap(row(connect, "Pinecrest Hills").findViewById(R.id.phoneIcon));
        assertStarted(Intent.ACTION_DIAL, "tel:(802)555-0140");

        tapUp(row(connect, "Pinecrest Lakeside"));
        // Both paths to an office's agents switch to the Agents tab, filtered to that office.
        choose("Contact Pinecrest Lakeside", "View Our Agents");
        String agents = show(connect);
        assertTrue(selected(connect, "Agents"));
        assertTrue(agents, agents.contains("Chloe Nguyen") && agents.contains("David Okafor") && !agents.contains("Alice Morgan"));

        tapText(connect, "Offices");
        tap(row(connect, "Pinecrest Hills").findViewById(R.id.viewAgents));
        agents = show(connect);
        assertTrue(agents, agents.contains("Emma Schultz") && agents.contains("Frank Diaz") && !agents.contains("Chloe Nguyen"));
    }

    /** J54: a row reused for an office without phone and position calls and maps nothing. */
    @Test
    public void aReusedOfficeRowWithoutPhoneOrPositionStartsNothing() {
        ConnectActivity connect = connect();
        tapText(connect, "Offices");
        View hills = row(connect, "Pinecrest Hills"), lakeside = row(connect, "Pinecrest Lakeside");
        // Lakeside as the API sends an office without phone and position
        values(lakeside).remove("O_TELEPHONE1");
        values(lakeside).remove("O_RES_LAT");
        rebind(hills, lakeside);
        tap(hills.findViewById(R.id.phoneIcon));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        tap(hills.findViewById(R.id.mapIcon));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void directionsWithoutGoogleMapsSaySo() {
        ConnectActivity connect = connect();
        tapText(connect, "Offices");
        // With activity checks on, a start that no installed activity can take fails, so the app
        // finds no Google Maps and tells the user.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(row(connect, "Pinecrest Downtown").findViewById(R.id.mapIcon));
        assertTrue(show(connect).contains("Google Maps not found on device."));
    }

    @Test
    public void companyCallsAndSendsAMessageWithAPickedAgent() {
        ConnectActivity connect = connect();
        tapText(connect, "Company");
        tapText(connect, "(802) 555-0100");
        assertStarted(Intent.ACTION_DIAL, "tel:(802)555-0100");
        tapText(connect, "https://pinecrest-realty.example");
        assertStarted(Intent.ACTION_VIEW, "https://pinecrest-realty.example");

        type(connect, "Email", "ann@example.com");
        // Sending with no message is refused with a flashed error; later(2000) lets it go before
        // the next step.
        assertTrue(tapText(connect, "Send").contains("Message is required"));
        later(2000);
        type(connect, "Message", "Looking for a lake house.");
        tapUp(hinted(connect, "Choose an agent (optional)"));
        tapText(connect, "Ben Carter");
        assertEquals("Ben Carter", hinted(connect, "Choose an agent (optional)").getText().toString());
        String sent = tapText(connect, "Send");
        assertTrue(sent, sent.contains("Thank you, we will be in contact soon."));
        Map<String, Object> lead = lastLead();
        assertEquals("ann@example.com", lead.get("CE_EMAIL"));
        // The picked agent goes into the lead as cd_Agent; the message goes as CI_DS_NOTES.
        assertEquals("502", lead.get("cd_Agent"));
        assertEquals("Looking for a lake house.", lead.get("CI_DS_NOTES"));

        tapText(connect, "Offices");
        // After leaving the tab and coming back, a new send carries no agent: the earlier pick is
        // not kept.
        tapText(connect, "Company");
        type(connect, "Email", "bo@example.com");
        type(connect, "Message", "Please call me.");
        assertTrue(tapText(connect, "Send").contains("Thank you, we will be in contact soon."));
        lead = lastLead();
        assertEquals("bo@example.com", lead.get("CE_EMAIL"));
        assertEquals(null, lead.get("cd_Agent"));
    }

    static Map<String, Object> lastLead() {
        // Leads are appended as they are sent, so the last one belongs to the latest send.
        java.util.List<Map<String, Object>> leads = ApiServer.store().leads;
        return leads.get(leads.size() - 1);
    }
}
