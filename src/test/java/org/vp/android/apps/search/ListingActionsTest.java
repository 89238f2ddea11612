/*
 * Drives the listing detail screen against the stub API to check its contact form, its agent call,
 * e-mail and open links, and its share action. Each test opens a listing by id through
 * openListing, which boots the app, starts the detail screen and lays it out. The tests then act
 * on the screen with helpers that find views by hint or text and tap them as a touch would. After
 * each tap, layOut lets queued work run and lays the screen's lists out again, so rows further
 * down get views and can be found. Results are read back from the stub store's leads, from the
 * screen's texts, or from the intents the screen starts.
 */
package org.vp.android.apps.search;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.common.adapters.CellAdapter;
import org.vp.android.apps.search.connect.activities.PAAgentDetailActivity;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import apistub.ApiServer;
import apphost.AppDriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23 contact the agent / request a showing, J24 call, e-mail and open the listing agent, J25 share a listing. */
public class ListingActionsTest extends AppTest {

    /** Boots the app and opens a listing's detail as its own callers do, with the listing's L_CD_MLS. */
    static ListingDetailActivity openListing(String id) {
        boot();
        // The listing id travels in the L_CD_MLS extra, the same key used when a listing is opened
        // from outside the search screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListingDetailActivity.class).putExtra("L_CD_MLS", id);
        ListingDetailActivity detail = AppDriver.start(intent);
        // Laying out at once lets a test look up fields and rows straight away, without a layout
        // step of its own.
        layOut(detail);
        return detail;
    }

    /** Lets the app run, then lays every list of the screen out tall enough to hold all its rows. */
    static void layOut(Activity screen) {
        AppDriver.settle();
        // The 30000 passed on is the height given to each list: far taller than a real screen, so
        // rows below a phone's fold also get views that find can reach.
        layOutLists(screen.getWindow().getDecorView(), 30000);
    }

    /** The first shown view that matches, topmost (last drawn) first, or null. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Predicate<View> test) {
        // A hidden view hides its whole subtree, so neither it nor any child is searched; both
        // INVISIBLE and GONE count as hidden.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A matching group is returned before its children are tried, so when a parent and its
        // child both match, the parent wins.
        if (test.test(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            // Children are tried from last to first because later children are drawn over earlier
            // ones; of two overlapping matches, the one on top is found, as a finger would reach
            // it.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return (T) found;
                }
            }
        }
        return null;
    }

    /** The field that shows this hint. */
    static EditText field(Activity screen, String hint) {
        // String.valueOf turns a missing hint into the text "null" rather than throwing. The
        // result is null when no shown field carries this hint.
        return find(screen.getWindow().getDecorView(), v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
    }

    /** Taps the view that shows this text, or the row holding it, as a person would. */
    static void press(Activity screen, String text) {
        View view = viewWithText(screen, text);
        // Labels often sit inside a row that does the listening, so the walk climbs to the nearest
        // ancestor with a click listener; it relies on some ancestor having one.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        tap(view);
        // The screen is laid out again after the tap, so rows that appear or change because of it
        // can be found by the next step.
        layOut(screen);
    }

    /** Taps the row of the picker list that shows this text. */
    static void pick(Activity screen, String text) {
        // find goes topmost first, so with the picker open its list is found ahead of lists
        // underneath; each row of it is read as a TextView.
        ListView list = find(screen.getWindow().getDecorView(), v -> v instanceof ListView);
        // Only rows the list has built as children are searched, so a row outside the list's
        // laid-out height is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(((TextView) list.getChildAt(i)).getText().toString())) {
                // Position and id are both passed as i, so the list's item click listener sees the
                // same call a tap on row i would make.
                list.performItemClick(list.getChildAt(i), i, i);
                layOut(screen);
                return;
            }
        }
        throw new AssertionError("no row \"" + text + "\" in the picker");
    }

    /** The next screen the app starts, letting time pass for photos (Picasso hands them over in timed batches). */
    static Intent startedAfterPhotos() {
        // The main looper is idled 250 ms at a time until some activity start is pending, letting
        // delayed photo work through in steps; waitFor decides how long to keep trying.
        AppDriver.waitFor("the photos", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        // peekNextStartedActivity only looks, so the pending start is still there for nextStarted
        // to take.
        return AppDriver.nextStarted();
    }

    /**
     * The lead stored last by the stub API, so a test reads the request its own Send produced.
     */
    private static Map<String, Object> lastLead() {
        return ApiServer.store().leads.get(ApiServer.store().leads.size() - 1);
    }

    /** A row as the API sends it: keys and values in turn. */
    static HashMap<String, Object> apiRow(Object... keysAndValues) {
        HashMap<String, Object> row = new HashMap<>();
        // Arguments are read two at a time: apiRow("N", "X", "V", "NO") gives N=X and V=NO. An odd
        // count leaves the last key with no value and runs past the array's end; a key that isn't
        // a String fails the cast.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    /** The view of the screen's list for the first of these rows, then shown for each next one, as a scrolled list reuses it. */
    @SafeVarargs
    static View reused(Activity screen, HashMap<String, Object>... rows) {
        // The screen's list only serves as the parent handed to createViewHolder; the adapter is a
        // new one over the given rows.
        RecyclerView list = screen.findViewById(R.id.cell_list);
        CellAdapter adapter = new CellAdapter(screen, screen, Arrays.asList(rows));
        // One holder is made with the first row's view type and then bound to every row in turn,
        // like a recycled view, so each row given should share that type.
        CellAdapter.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(0));
        for (int i = 0; i < rows.length; i++) {
            adapter.bindViewHolder(holder, i);
        }
        // The view returned carries whatever the last bind left, so a test can look for state that
        // leaked from an earlier row.
        return holder.itemView;
    }

    @Test
    public void contactTheAgentAndRequestAShowing() {
        ListingDetailActivity detail = openListing("1004");
        field(detail, "First name").setText("Sam");
        field(detail, "Last name").setText("Reed");
        field(detail, "Email").setText("sam.reed@example.com");
        field(detail, "Phone").setText("(802) 555-0177");
        // Tapping the agent field opens the picker; layOut lets it show before pick looks for its
        // list.
        tap(field(detail, "Choose an agent (optional)"));
        layOut(detail);
        pick(detail, "Ben Carter");
        assertEquals("Ben Carter", field(detail, "Choose an agent (optional)").getText().toString());
        ((Switch) find(detail.getWindow().getDecorView(), v -> v instanceof Switch)).performClick();
        press(detail, "Send");

        // The lead is read from the stub store, so these checks see what the form sent, not what
        // it shows.
        Map<String, Object> lead = lastLead();
        assertEquals("3", lead.get("WL_ACTION"));
        assertEquals("YES", lead.get("IS_SHOWING"));
        assertEquals("502", lead.get("cd_Agent"));
        assertEquals("1004", lead.get("cd_MLS"));
        assertEquals("sam.reed@example.com", lead.get("CE_EMAIL"));
        assertEquals("(802) 555-0177", lead.get("CPHONE_PHONENUM"));
        assertTrue(texts(detail).contains("Thank you, we will be in contact soon."));
        assertFalse(texts(detail).contains("Send"));
    }

    @Test
    public void loggingInFromAListingReloadsItForARequest() {
        ListingDetailActivity detail = openListing("1012");
        assertTrue(texts(detail).contains("Contact Emma"));

        // Cancelling the login that the price tracker asks for must remove the login fragment and
        // leave the request form on the screen.
        press(detail, "Set a Price Tracker");
        press(detail, "Cancel");
        assertNull(detail.getSupportFragmentManager().findFragmentByTag(PAAccountLoginFragment.class.getName()));
        assertTrue(texts(detail).contains("Request Information"));

        press(detail, "Set a Price Tracker");
        press(detail, "Existing Account");
        field(detail, "Email").setText("demo@pinecrest.example");
        field(detail, "Password").setText("demo1234");
        press(detail, "Log In");
        assertTrue(texts(detail).contains("Demo Buyer is logged in."));
        // Lets 2100 ms of queued main-looper work run so the reload after the login shows, with
        // the contact line naming another agent and the e-mail field filled from the account.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        layOut(detail);
        assertTrue(texts(detail).contains("Contact Alice"));
        assertEquals("demo@pinecrest.example", field(detail, "Email").getText().toString());

        press(detail, "Send");
        Map<String, Object> lead = lastLead();
        assertEquals("2", lead.get("WL_ACTION"));
        // The lead carries, as a string, the id the stub store holds for the signed-in e-mail.
        assertEquals(String.valueOf(ApiServer.store().byEmail("demo@pinecrest.example").id), lead.get("cd_Contact"));
        assertEquals("1012", lead.get("cd_MLS"));
        assertTrue(texts(detail).contains("Thank you, we will be in contact soon."));
    }

    @Test
    public void aReusedFormRowShowsItsOwnRowOnly() {
        ListingDetailActivity detail = openListing("1004");
        HashMap<String, Object> tour = apiRow("N", "VPToggleCell", "L", "I would like a tour", "V", "NO");
        reused(detail, tour, apiRow("N", "VPToggleCell", "L", "I would like to see this home", "V", "YES"));
        // The first row's map must still hold V=NO after the holder is bound to the second row:
        // binding one row never writes into a row bound earlier.
        assertEquals("NO", tour.get("V"));

        View message = reused(detail, apiRow("N", "VPSingeValueTextViewEditTableViewCell", "V1", ""),
                apiRow("N", "VPSingeValueTextViewEditTableViewCell", "L1", "Message", "V1", ""));
        // The first row has no L1 and the second does, so the label must show again for the second
        // row.
        assertEquals(View.VISIBLE, message.findViewById(R.id.label).getVisibility());

        EditText email = reused(detail, apiRow("N", "VPSingleValueEditTableViewCell", "PH1", "Password", "V1", "", "STE", "YES"),
                apiRow("N", "VPSingleValueEditTableViewCell", "PH1", "Email", "V1", "sam.reed@example.com")).findViewById(R.id.value);
        // A password row (STE YES) bound first must not leave its input type or password mask on
        // the e-mail row bound after it.
        assertEquals(InputType.TYPE_CLASS_TEXT, email.getInputType());
        assertFalse(email.getTransformationMethod() instanceof PasswordTransformationMethod);

        View header = reused(detail, apiRow("N", "VPOneColumnTableViewCell", "V1", "Set a Price Tracker", "A", "setPriceTracker"),
                apiRow("N", "VPOneColumnTableViewCell", "V1", "Request Information", "BB", "YES"));
        // The first row has an action A and the second has none, so the click listener must not
        // carry over.
        assertFalse(header.hasOnClickListeners());
    }

    /** The colour a field's border is drawn in. */
    private static int border(View field) {
        // The fields read belong to GradientDrawable's internal state, so this works only when the
        // field's background is a GradientDrawable.
        Object state = ReflectionHelpers.getField(field.getBackground(), "mGradientState");
        // getDefaultColor gives the colour for the default state, the one a field draws when not
        // focused or pressed.
        return ReflectionHelpers.<ColorStateList>getField(state, "mStrokeColors").getDefaultColor();
    }

    @Test
    public void formFieldsKeepTheirOwnBorderAndFont() {
        ListingDetailActivity detail = openListing("1004");
        // Each field gets its own adapter and holder, so colours cannot leak between them. BC is
        // sent as #RRGGBB and read back with full alpha: #D32F2F becomes 0xFFD32F2F.
        View email = reused(detail, apiRow("N", "VPSingleValueEditTableViewCell", "PH1", "Email", "BC", "#D32F2F")).findViewById(R.id.value);
        View phone = reused(detail, apiRow("N", "VPSingleValueEditTableViewCell", "PH1", "Phone", "BC", "#1976D2")).findViewById(R.id.value);
        View agent = reused(detail, apiRow("N", "VPReadOnlyTextPickerCell", "PH1", "Choose an agent", "BC", "#388E3C",
                "FN", "serif", "FS", 14)).findViewById(R.id.txt);
        assertEquals(0xFFD32F2F, border(email));
        assertEquals(0xFF1976D2, border(phone));
        assertEquals(0xFF388E3C, border(agent));
        // FS 14 is taken as dp: applyDimension turns it into pixels for this display, and the text
        // size must match within 0.01 px.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, detail.getResources().getDisplayMetrics()),
                ((TextView) agent).getTextSize(), 0.01);
    }

    @Test
    public void aMistypedEmailIsRefused() {
        ListingDetailActivity detail = openListing("1009");
        field(detail, "Email").setText("sam.reed@example");
        press(detail, "Send");
        assertEquals("You must provide a valid email.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The alert stops the send, so no lead reaches the store.
        assertTrue(ApiServer.store().leads.isEmpty());
    }

    @Test
    public void callEmailAndOpenTheListingAgent() {
        // Each row holds the listing id, the agent's name, the phone as shown, the phone as
        // dialled, and the agent id.
        String[][] listings = {{"1004", "David Okafor", "(802) 555-0122", "(802)555-0122", "504"},
                {"1012", "Emma Schultz", "(802) 555-0141", "(802)555-0141", "505"}};
        for (String[] l : listings) {
            ListingDetailActivity detail = openListing(l[0]);
            press(detail, l[2]);
            Intent dial = AppDriver.nextStarted();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals(Uri.parse("tel:" + l[3]), dial.getData());

            // The address is built from the agent's name, lower-cased with the space turned into a
            // dot, so a two-word name gives first.last at the agents' domain.
            String email = l[1].toLowerCase().replace(' ', '.') + "@pinecrest-realty.example";
            press(detail, email);
            // The e-mail action comes wrapped in a chooser, so the SENDTO intent is taken from its
            // EXTRA_INTENT.
            Intent mail = AppDriver.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertArrayEquals(new String[] {email}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

            press(detail, l[1]);
            Intent open = AppDriver.nextStarted();
            assertEquals(l[4], open.getStringExtra(PAAgentDetailActivity.ARG_CD_AGENT));
            // Starting the agent screen from the captured intent checks that it loads the same
            // agent's name.
            Activity agent = AppDriver.start(open);
            assertTrue(texts(agent), texts(agent).contains(l[1]));
        }
    }

    @Test
    public void aDeviceThatCannotCallSaysSo() {
        ListingDetailActivity detail = openListing("1004");
        // checkActivities(true) makes Robolectric refuse any start that no installed activity
        // handles, so the dial fails and the screen has to report it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        press(detail, "(802) 555-0122");
        assertTrue(texts(detail).contains("Device cannot make calls."));
    }

    @Test
    public void shareAListingWithItsPhotoAndLink() {
        // With a contact signed in, the link's pa parameter carries a number; in the photo-less
        // test below nobody signs in and it reads null.
        signIn("demo@pinecrest.example");
        String[][] listings = {{"1004", "93 Oak St, Pinecrest, VT 05401 - $389,000 "}, {"1009", "96 Orchard Rd, Pinecrest, VT 05401 - $728,000 "}};
        for (String[] l : listings) {
            ListingDetailActivity detail = openListing(l[0]);
            tap(detail.findViewById(R.id.shareButton));
            // Sharing waits for the photo to be fetched and saved before the chooser starts, hence
            // startedAfterPhotos; the SEND intent sits inside the chooser.
            Intent send = startedAfterPhotos().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // The text is the listing's address and price, a trailing space, then the stub
            // server's link with the listing id as lid.
            assertEquals(l[1] + ApiServer.base() + "pa6/?s=pinecrest&lid=" + l[0] + "&t=&u=vpsearch&pa=501", send.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals(Uri.parse("content://org.vp.android.apps.search.org.vp.android.apps.search.common.providers.vpfileprovider/share/share-"
                    + l[0] + ".jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
            // The photo must exist, with content, in the external cache under share-<id>.jpg, the
            // file the content URI above names.
            assertTrue(new File(detail.getExternalCacheDir(), "share-" + l[0] + ".jpg").length() > 0);
        }
    }

    @Test
    public void aListingWithoutPhotosSharesTextAndLinkOnly() {
        // Setting the stub listing's photo count to zero before opening it leaves no photo to
        // share, so the intent is plain text with no stream.
        ApiServer.store().listings.get(1017).photos = 0;
        ListingDetailActivity detail = openListing("1017");
        tap(detail.findViewById(R.id.shareButton));
        // With no photo to wait for, the chooser starts at once.
        Intent send = AppDriver.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("156 Lakeview Dr, Pinecrest, VT 05401 - $159,000 " + ApiServer.base() + "pa6/?s=pinecrest&lid=1017&t=&u=vpsearch&pa=null",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
