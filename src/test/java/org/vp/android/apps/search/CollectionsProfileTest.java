/*
 * Robolectric tests that drive the My Account screens against the in-memory API stub: collections,
 * a collection's listings, contact details, password changes and log-out. Each test opens a
 * screen, taps through it, then checks both the texts shown and the stub's store. The private
 * helpers find shown views by walking a fragment's view tree (views, then collect). They match
 * fields by hint and buttons by text. Each tap or alert press is followed by AppDriver.settle, so
 * queued replies and UI work finish before the next assertion. Some tests add data to the store
 * before a screen opens, so its first load already sees it; others change the store while a screen
 * is shown, to act as a change made elsewhere.
 */
package org.vp.android.apps.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.vp.android.apps.search.accounts.activities.AccountActivity;
import org.vp.android.apps.search.accounts.activities.PromoAgentReceiverActivity;
import org.vp.android.apps.search.accounts.fragments.PACollectionsFragment;
import org.vp.android.apps.search.accounts.fragments.PAEditCollectionFragment;
import org.vp.android.apps.search.accounts.fragments.PAListingsFragment;
import org.vp.android.apps.search.accounts.fragments.PAMyAccountFragment;
import org.vp.android.apps.search.accounts.fragments.VPCMLabelPickerFragment;
import org.vp.android.apps.search.accounts.fragments.VPChangePasswordFragment;
import org.vp.android.apps.search.common.activities.DefaultActivity;
import org.vp.android.apps.search.common.helpers.KeystoreUserPass;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import apistub.ApiServer;
import apistub.Store;
import apphost.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vp.android.apps.search.AccountNotificationsTest.DEMO;
import static org.vp.android.apps.search.AccountNotificationsTest.alert;
import static org.vp.android.apps.search.AccountNotificationsTest.fragment;
import static org.vp.android.apps.search.AccountNotificationsTest.layout;
import static org.vp.android.apps.search.AccountNotificationsTest.map;
import static org.vp.android.apps.search.AccountNotificationsTest.openMyAccount;
import static org.vp.android.apps.search.AccountNotificationsTest.row;
import static org.vp.android.apps.search.AccountNotificationsTest.tapAround;
import static org.vp.android.apps.search.AccountNotificationsTest.tapIn;
import static org.vp.android.apps.search.AccountNotificationsTest.tapText;
import static org.vp.android.apps.search.ListingActionsTest.apiRow;
import static org.vp.android.apps.search.ListingActionsTest.reused;
import static org.vp.android.apps.search.AccountTest.rebind;
import static org.vp.android.apps.search.AccountTest.values;
import static org.vp.android.apps.search.AccountNotificationsTest.tapWithoutWaiting;
import static org.vp.android.apps.search.AccountNotificationsTest.whileRepliesWait;

/** J42-J47: collections, contact details, password and log-out of My Account. */
public class CollectionsProfileTest extends AppTest {

    /**
     * Email of the second account made by addFriend; the edit screen of Weekend tour lists this
     * same address under "Shared with", which makes this account a collaborator rather than the
     * creator.
     */
    private static final String FRIEND = "friend@pinecrest.example";

    /** The seed's collaborator of "Weekend tour", as an account. */
    private static void addFriend() {
        // Must run before any screen is opened or any sign-in is made as FRIEND, since the account
        // only exists in the store from this call on.
        ApiServer.store().createContact(FRIEND, "friend123", "Fran", "Lee", 501);
    }

    /** Presses a button of the alert on screen. */
    private static void press(int button) {
        // Acts on the latest alert dialog, so it only makes sense right after a step that showed
        // one; the argument is one of AlertDialog's BUTTON_ constants.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Settling lets the work the click starts (a server call, a dismissal, a new fragment)
        // finish before the caller asserts on it.
        AppDriver.settle();
    }

    /** Lets a flashed message run its course (two seconds). */
    private static void flashEnds() {
        // Advances the main looper's clock by two seconds, so messages posted with a delay of up
        // to that long run; settle then finishes whatever they start, such as popping a fragment.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppDriver.settle();
    }

    /** The shown views of a fragment that are of a type. */
    private static ArrayList<View> views(Fragment fragment, Class<?> type) {
        ArrayList<View> out = new ArrayList<>();
        // Lays the screen out first, so that isShown and the view tree match what the screen shows
        // now.
        layout(fragment.getActivity());
        collect(fragment.getView(), type, out);
        return out;
    }

    /**
     * Pre-order walk: a view is added before its children, so the list follows the tree's order
     * from top to bottom. Views that are not shown are skipped, and because isShown also checks
     * the parents, their children end up skipped as well. The instanceof test in the loop's
     * condition ends the loop at once for a plain View.
     */
    private static void collect(View view, Class<?> type, ArrayList<View> out) {
        if (type.isInstance(view) && view.isShown()) {
            out.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    /** The text field of a fragment that shows this hint. */
    private static EditText field(Fragment fragment, String hint) {
        for (View view : views(fragment, EditText.class)) {
            // The first match in tree order wins, so when two fields share a hint the earlier one
            // is returned.
            if (hint.contentEquals(((EditText) view).getHint())) {
                return (EditText) view;
            }
        }
        throw new AssertionError("no field \"" + hint + "\"");
    }

    private static void type(Fragment fragment, String hint, String text) {
        // Sets the text directly, without key events; the form reads it only when it is saved or
        // sent.
        field(fragment, hint).setText(text);
    }

    /** Taps the text (a button's, say) that a fragment shows. */
    private static void tapTextIn(Fragment fragment, String text) {
        // TextView also matches buttons, since Button is a TextView; the search stays inside this
        // fragment, so the same label on another fragment of the screen is never tapped by
        // mistake.
        for (View view : views(fragment, TextView.class)) {
            if (text.contentEquals(((TextView) view).getText())) {
                tapAround(fragment.getActivity(), view);
                return;
            }
        }
        // The failure lists every text the fragment shows, so a wrong label can be spotted at
        // once.
        throw new AssertionError("no \"" + text + "\" in\n" + AppDriver.texts(fragment.getView()));
    }

    /** Picks a label in the label picker on screen. */
    private static void pick(AccountActivity account, String label) {
        // Each row of the picker's list is a HashMap, and its label sits under the key LIST_VALUE.
        ListView list = fragment(account, VPCMLabelPickerFragment.class).getView().findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(((HashMap<?, ?>) list.getItemAtPosition(i)).get("LIST_VALUE"))) {
                // Passes a null view and uses the position as the id; after settling, the layout
                // is redone so that the form shows the picked label.
                list.performItemClick(null, i, i);
                AppDriver.settle();
                layout(account);
                return;
            }
        }
        throw new AssertionError("no label " + label);
    }

    /** Opens a collection's share link as a tap on it would, and follows it to the screen it opens. */
    private static Activity openLink(String share) {
        String link = RuntimeEnvironment.getApplication().getString(R.string.share_link_scheme) + "://"
                + RuntimeEnvironment.getApplication().getString(R.string.share_link_host) + "/collection?cid=" + share;
        AppDriver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClass(RuntimeEnvironment.getApplication(), PromoAgentReceiverActivity.class));
        // The receiver starts another screen, and follow returns that one; the caller checks that
        // it is a SearchActivity.
        Activity search = AppDriver.follow();
        layout(search);
        return search;
    }

    private static Store.Collection weekendTour() {
        // Takes the first collection in the store; its callers run it while the seed's Weekend
        // tour is the only collection there.
        return ApiServer.store().collections.values().iterator().next();
    }

    /** J42: the collections list; delete asks first, and Cancel keeps the collection. */
    @Test
    public void collectionsListAndDelete() {
        AccountActivity account = openMyAccount(DEMO);
        tapText(account, "Collections (1)");
        // "+" creates a second collection on the server; going back twice then returns to My
        // Account, whose entry now reads "Collections (2)".
        tapIn(fragment(account, PACollectionsFragment.class), R.id.addButton);
        account.onBackPressed();
        AppDriver.settle();
        tapIn(fragment(account, PACollectionsFragment.class), R.id.backButton);

        tapText(account, "Collections (2)");
        PACollectionsFragment list = fragment(account, PACollectionsFragment.class);
        String shown = texts(account);
        // Rows come in the store's order: the seed's tour with its three properties and price
        // range first, then the empty new one.
        assertTrue(shown, shown.startsWith("Collections (2)\nWeekend tour\n3 properties\n"));
        assertTrue(shown, shown.contains("$379K - $398K\nNew Collection\n0 properties\n"));

        tapAround(account, row(list, "New Collection").findViewById(R.id.deleteIcon));
        assertEquals("Delete Collection?", alert());
        // Cancel must leave both collections in the store; the same icon is then tapped again and
        // confirmed.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, ApiServer.store().collections.size());
        tapAround(account, row(list, "New Collection").findViewById(R.id.deleteIcon));
        press(AlertDialog.BUTTON_POSITIVE);
        layout(account);
        assertFalse(texts(account), texts(account).contains("New Collection"));
        assertTrue(texts(account), texts(account).startsWith("Collections (1)\n"));
        assertEquals(1, ApiServer.store().collections.size());

        // Deleting the last collection must also work, leaving the store empty.
        tapAround(account, row(list, "Weekend tour").findViewById(R.id.deleteIcon));
        press(AlertDialog.BUTTON_POSITIVE);
        layout(account);
        assertFalse(texts(account), texts(account).contains("Weekend tour"));
        assertTrue(ApiServer.store().collections.isEmpty());
    }

    /** J42: a row reused for a collection without photo keeps the placeholder when the earlier photo arrives. */
    @Test
    public void aReusedRowOfACollectionWithoutPhotoKeepsThePlaceholder() {
        // Added before My Account opens, so the list holds a collection with no listings and so no
        // photo.
        ApiServer.store().newCollection(ApiServer.store().byEmail(DEMO), "Open houses");
        AccountActivity account = openMyAccount(DEMO);
        tapText(account, "Collections (2)");
        PACollectionsFragment list = fragment(account, PACollectionsFragment.class);
        View tour = row(list, "Weekend tour"), empty = row(list, "Open houses");
        ImageView tourPhoto = tour.findViewById(R.id.mainImage), photo = empty.findViewById(R.id.mainImage);
        // the tour's photo is no longer in memory, so it has to be fetched again
        Picasso.with(account).invalidate((String) values(tour).get("PHOTO"));
        // The Open houses row view is bound to the tour and back again, which starts a fetch of
        // the tour's photo on a view that now shows a collection without photo; the tour's own row
        // is rebound so that the photo is fetched for it as well.
        rebind(empty, tour, empty);
        rebind(tour, tour);
        AppDriver.waitFor("the tour's photo", () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // In Robolectric, getCreatedFromResId returns -1 for a drawable that was not made from
            // a resource, so the loop ends once the fetched bitmap is on the tour's row; by then
            // any late answer for the reused row has had its chance too.
            return shadowOf(tourPhoto.getDrawable()).getCreatedFromResId() == -1;
        });
        // The reused row must still show the nophotoapp placeholder, not the tour's photo.
        assertEquals(R.drawable.nophotoapp, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    /** J42: a collaborator may not delete a collection that someone else made. */
    @Test
    public void collaboratorCannotDeleteASharedCollection() {
        addFriend();
        AccountActivity account = openMyAccount(FRIEND);
        tapText(account, "Collections (1)");
        tapAround(account, row(fragment(account, PACollectionsFragment.class), "Weekend tour").findViewById(R.id.deleteIcon));
        // The app asks first and lets the server decide; the server's refusal comes back as an
        // alert, and the collection stays.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Only the creator can delete this collection.", alert());
        assertEquals(1, ApiServer.store().collections.size());
    }

    /** J43: "+" makes a new collection; a row opens an existing one; Add Properties goes to the search. */
    @Test
    public void newAndExistingCollection() {
        AccountActivity account = openMyAccount(DEMO);
        tapText(account, "Collections (1)");
        // The new collection exists on the server as soon as "+" is tapped (two in the store),
        // before anything is typed into it.
        tapIn(fragment(account, PACollectionsFragment.class), R.id.addButton);
        PAEditCollectionFragment edit = fragment(account, PAEditCollectionFragment.class);
        assertEquals("New Collection\nNew Collection\nAdd Properties\nShared with\nAdd Collaborators\n",
                AppDriver.texts(edit.getView()));
        assertEquals(2, ApiServer.store().collections.size());
        tapIn(edit, R.id.backButton);

        tapText(account, "Weekend tour");
        edit = fragment(account, PAEditCollectionFragment.class);
        String shown = AppDriver.texts(edit.getView());
        assertTrue(shown, shown.startsWith("Weekend tour\nHomes to see on Saturday\n93 Oak St\n"));
        assertTrue(shown, shown.contains("\n61 Hillside Ave\n") && shown.contains("\n126 Main St\n"));
        assertTrue(shown, shown.endsWith("Add Properties\nShared with\nfriend@pinecrest.example\nAdd Collaborators\n"));

        tapTextIn(edit, "Add Properties");
        // Add Properties starts DefaultActivity and finishes My Account.
        assertEquals(DefaultActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        assertTrue(account.isFinishing());
    }

    /** J43: a collection deleted meanwhile cannot be opened, and says so. */
    @Test
    public void collectionDeletedMeanwhileSaysSo() {
        AccountActivity account = openMyAccount(DEMO);
        tapText(account, "Collections (1)");
        // Emptying the store after the list is shown acts as a deletion made elsewhere: the tap
        // then gets a refusal, and the edit fragment shows no text.
        ApiServer.store().collections.clear();
        tapText(account, "Weekend tour");
        assertEquals("You do not have access to this collection.", alert());
        assertEquals("", AppDriver.texts(fragment(account, PAEditCollectionFragment.class).getView()));
    }

    /** J42, J43: leaving the collections, or a new collection, before the server answers drops the answer. */
    @Test
    public void leavingCollectionsBeforeTheAnswer() {
        AccountActivity account = openMyAccount(DEMO);
        View collections = viewWithText(account, "Collections (1)");
        // Both the tap and Back happen before the stub answers; once the answer arrives on settle,
        // it must not open the collections over My Account, which is why the same entry can be
        // tapped again.
        whileRepliesWait(() -> {
            tapWithoutWaiting(collections);
            account.onBackPressed();
            AppDriver.idle();
        });
        AppDriver.settle();
        layout(account);

        tapText(account, "Collections (1)");
        View add = fragment(account, PACollectionsFragment.class).getView().findViewById(R.id.addButton);
        // Here too Back comes before the answer; the collection is still made on the server (two
        // in the store), but the late answer must not open its editor.
        whileRepliesWait(() -> {
            tapWithoutWaiting(add);
            account.onBackPressed();
            AppDriver.idle();
        });
        AppDriver.settle();
        assertEquals(2, ApiServer.store().collections.size());
    }

    /** J44: a collection's listings (its share link opens them), for its maker and for a collaborator; another one's own. */
    @Test
    public void collectionListingsFromItsLink() {
        addFriend();
        boot();
        // The same share link must show the tour's three listings, with three map markers, both to
        // its creator and to a collaborator.
        for (String who : new String[] {DEMO, FRIEND}) {
            signIn(who);
            Activity search = openLink(weekendTour().share);
            assertTrue(search instanceof SearchActivity);
            PAListingsFragment listings = fragment((SearchActivity) search, PAListingsFragment.class);
            String shown = AppDriver.texts(listings.getView());
            assertTrue(shown, shown.startsWith("Weekend tour\nMap\nList\nGallery\n93 Oak St\n"));
            assertTrue(shown, shown.contains("\n61 Hillside Ave\n") && shown.contains("\n126 Main St\n"));
            assertEquals(3, map(listings).getMarkers().size());
        }
        // Made after the loop, while FRIEND is signed in, so it opens as that account's own
        // collection; having no listings, it shows the empty message and no markers.
        Store.Collection other = ApiServer.store().newCollection(ApiServer.store().byEmail(FRIEND), "Open houses");
        PAListingsFragment listings = fragment((SearchActivity) openLink(other.share), PAListingsFragment.class);
        assertEquals("Open houses\nMap\nList\nGallery\nThis collection has no listings yet.\n", AppDriver.texts(listings.getView()));
        assertEquals(0, map(listings).getMarkers().size());
    }

    /** J45: name, a new phone and address, label pickers, a phone deleted, saved; an address deleted. */
    @Test
    public void contactDetailsAndAddressBook() {
        AccountActivity account = openMyAccount(DEMO);
        tapText(account, "Settings");
        PAMyAccountFragment form = fragment(account, PAMyAccountFragment.class);
        type(form, "First name", "Dana");
        tapTextIn(form, "Add Phone");
        type(form, "Phone number", "(802) 555-0142");
        // Tapping the new phone field opens the label picker; Work then replaces the label it was
        // given.
        tapAround(account, field(form, "Phone number"));
        assertTrue(texts(account), texts(account).contains("Pick a Phone Label\nCancel\nMobile\nHome\nWork\n"));
        pick(account, "Work");
        // button1 of the existing Mobile row is its delete button, which asks first.
        tapAround(account, row(form, "Mobile: (802) 555-0199").findViewById(R.id.button1));
        assertEquals("Are you sure you want to delete this phone?", alert());
        press(AlertDialog.BUTTON_POSITIVE);
        tapTextIn(form, "Add Address");
        type(form, "Street", "5 Lake Rd");
        type(form, "City, State ZIP", "Pinecrest, VT 05401");
        // Tapping the existing Home address opens the picker as well, and it is relabelled Other.
        tapTextIn(form, "Home: 22 Elm St, Pinecrest, VT 05401");
        pick(account, "Other");
        // Save sends every change at once; the welcome line shows the new first name.
        tapIn(form, R.id.save_button);
        assertTrue(texts(account), texts(account).contains("Welcome, Dana Buyer\n"));

        tapText(account, "Settings");
        form = fragment(account, PAMyAccountFragment.class);
        String shown = AppDriver.texts(form.getView());
        // After the screen is opened again: the new phone as Work, the deleted Mobile gone, the
        // old address as Other and the new one as Home.
        assertTrue(shown, shown.contains("Dana\nBuyer\nEmail\ndemo@pinecrest.example\nPhones\nWork: (802) 555-0142\nAdd Phone\n"
                + "Addresses\nOther: 22 Elm St, Pinecrest, VT 05401\nHome: 5 Lake Rd, Pinecrest, VT 05401\nAdd Address\n"));
        tapAround(account, row(form, "Home: 5 Lake Rd").findViewById(R.id.button1));
        assertEquals("Are you sure you want to delete this address?", alert());
        press(AlertDialog.BUTTON_POSITIVE);
        layout(account);
        assertFalse(texts(account), texts(account).contains("5 Lake Rd"));
        // Closing without Save and opening again must still leave out the address, so its deletion
        // is stored on its own.
        tapIn(form, R.id.close_button);
        tapText(account, "Settings");
        assertFalse(texts(account), texts(account).contains("5 Lake Rd"));
    }

    /** J45: a phone row's reused view shows the Delete button of its own row, and only its own action. */
    @Test
    public void aReusedPhoneRowShowsItsOwnButton() {
        AccountActivity account = openMyAccount(DEMO);
        // A view first bound to an Office row with no button, then reused for a Work row whose B1T
        // is Delete and whose B1A is deletePhone, must show that button.
        View delete = reused(account, apiRow("N", "VPSimpleSwipeItemTableViewCell", "V", "Office: (802) 555-0100"),
                apiRow("N", "VPSimpleSwipeItemTableViewCell", "V", "Work: (802) 555-0142", "B1T", "Delete", "B1A", "deletePhone"))
                .findViewById(R.id.button1);
        assertEquals(View.VISIBLE, delete.getVisibility());
        View call = reused(account, apiRow("N", "VPSimpleSwipeItemTableViewCell", "V", "Work: (802) 555-0142", "B1T", "Delete", "B1A", "deletePhone"),
                apiRow("N", "VPSimpleSwipeItemTableViewCell", "V", "Office: (802) 555-0100", "B1T", "Call"))
                .findViewById(R.id.button1);
        // The reverse case: a view that held the deletePhone action, reused for a Call button with
        // no action, must keep no click listener.
        assertFalse(call.hasOnClickListeners());
    }

    /** J45: an email that is not one is refused, and the form stays open. */
    @Test
    public void invalidEmailIsRefused() {
        AccountActivity account = openMyAccount(DEMO);
        tapText(account, "Settings");
        PAMyAccountFragment form = fragment(account, PAMyAccountFragment.class);
        // An address without "@"; the refusal comes as an alert, and the store keeps the old
        // email.
        type(form, "Email", "dana.pinecrest.example");
        tapIn(form, R.id.save_button);
        assertEquals("The email dana.pinecrest.example is not valid or is used by another account.", alert());
        assertTrue(form.isVisible());
        assertEquals(DEMO, ApiServer.store().byEmail(DEMO).email);
    }

    /** Opens the password form from My Account. */
    private static VPChangePasswordFragment openPasswordForm(AccountActivity account) {
        // My Account and the form both show "Change Password"; tapTextIn looks only in the
        // fragment it is given, so this taps the My Account link, and changePassword taps the
        // form's own button.
        tapTextIn(fragment(account, PAMyAccountFragment.class), "Change Password");
        return fragment(account, VPChangePasswordFragment.class);
    }

    /** Fills in the password form and sends it. */
    private static void changePassword(VPChangePasswordFragment form, String password, String again) {
        type(form, "New password", password);
        type(form, "Repeat new password", again);
        tapTextIn(form, "Change Password");
    }

    /** J46: the password changes twice; each time the app keeps the new credential, so the second works too. */
    @Test
    public void changePasswordTwice() {
        Store.Contact demo = ApiServer.store().byEmail(DEMO);
        AccountActivity account = openMyAccount(DEMO);
        tapText(account, "Settings");
        // Two changes in a row: the second is only accepted if the first left the app holding the
        // new credential.
        for (String password : new String[] {"pine5678", "lake9012"}) {
            String before = demo.hashedPass();
            changePassword(openPasswordForm(account), password, password);
            assertTrue(texts(account), texts(account).contains("Your password has been changed."));
            assertNotEquals(before, demo.hashedPass());
            // The hash the app keeps in its keystore must equal the store's new hash.
            assertEquals(demo.hashedPass(), KeystoreUserPass.getInstance().load(account).get("hashedPass"));
            // The form stays until its flashed message has run, then it is gone.
            flashEnds();
            assertNull(fragment(account, VPChangePasswordFragment.class));
        }
    }

    /** J46: the password form, made anew (the screen turned, say) while its fields are on their way, loads them again. */
    @Test
    public void passwordFormMadeAnewWhileLoading() {
        boot();
        signIn(DEMO);
        tapText(AppDriver.launch(), "account");
        // Built with a controller, instead of being followed, so that the activity can be
        // recreated in the middle of the load.
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class, AppDriver.nextStarted()).setup();
        AppDriver.settle();
        layout(controller.get());
        tapText(controller.get(), "Settings");
        View change = null;
        // Keeps the last matching view in tree order; the loop only assigns, it never stops early.
        for (View view : views(fragment(controller.get(), PAMyAccountFragment.class), TextView.class)) {
            change = "Change Password".contentEquals(((TextView) view).getText()) ? view : change;
        }
        // The lambda needs an effectively final variable, so the result of the loop is copied.
        View button = change;
        whileRepliesWait(() -> {
            tapWithoutWaiting(button);
            // Recreated while the form's fields are still on their way; after settle, the new
            // activity from the controller must hold a form that works.
            controller.recreate();
            AppDriver.idle();
        });
        AppDriver.settle();
        AccountActivity account = controller.get();
        layout(account);
        changePassword(fragment(account, VPChangePasswordFragment.class), "pine5678", "pine5678");
        assertTrue(texts(account), texts(account).contains("Your password has been changed."));
    }

    /** J46: passwords that do not match, or one too short, are refused and the form stays. */
    @Test
    public void changePasswordMistakesKeepTheForm() {
        String before = ApiServer.store().byEmail(DEMO).hashedPass();
        AccountActivity account = openMyAccount(DEMO);
        tapText(account, "Settings");
        VPChangePasswordFragment form = openPasswordForm(account);
        changePassword(form, "pine5678", "pine5679");
        assertTrue(texts(account), texts(account).contains("Passwords do not match. Please re-enter."));
        // Lets the first message run out before the second try, so the next check sees only what
        // that try showed.
        flashEnds();
        // Three characters is one fewer than the four the message asks for.
        changePassword(form, "abc", "abc");
        assertTrue(texts(account), texts(account).contains("The password must have at least 4 characters."));
        flashEnds();
        assertTrue(form.isVisible());
        assertEquals(before, ApiServer.store().byEmail(DEMO).hashedPass());
    }

    /**
     * J46: the password form with a reset token. Nothing in the app opens it, so it is shown the way
     * My Account shows the plain form; an expired token is refused, a valid one sets the password.
     */
    @Test
    public void changePasswordWithResetToken() {
        Store.Contact demo = ApiServer.store().byEmail(DEMO);
        // The store accepts only this token; the first try below uses another one and must be
        // refused.
        demo.resetToken = "r3set70ken";
        String before = demo.hashedPass();
        boot();
        SearchActivity search = (SearchActivity) AppDriver.launch();
        String[][] tries = {{"0ldt0ken", "This password reset link has expired."}, {"r3set70ken", "Your password has been changed."}};
        for (String[] token : tries) {
            // No screen of the app opens this form, so it is put into the search screen's
            // container the way My Account would show it, with a back-stack entry, once for each
            // token.
            search.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_main_container, VPChangePasswordFragment.newInstance(token[0], null), VPChangePasswordFragment.class.getName())
                    .addToBackStack(null).commit();
            AppDriver.settle();
            changePassword(fragment(search, VPChangePasswordFragment.class), "pine5678", "pine5678");
            assertTrue(texts(search), texts(search).contains(token[1]));
        }
        assertNotEquals(before, demo.hashedPass());
        assertEquals("", demo.resetToken);
        flashEnds();
        // After the password is set, the search screen finishes once the flashed message ends.
        assertTrue(search.isFinishing());
    }

    /** J47: Log Out asks first (Cancel keeps the user in); OK signs out and goes to the search. */
    @Test
    public void logOut() {
        AccountActivity account = openMyAccount(DEMO);
        tapText(account, "Settings");
        PAMyAccountFragment form = fragment(account, PAMyAccountFragment.class);
        tapTextIn(form, "Log Out");
        assertEquals("You will now be logged out.", alert());
        // Cancel must keep the keystore's credential.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(KeystoreUserPass.getInstance().load(account).isEmpty());

        tapTextIn(form, "Log Out");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(texts(account), texts(account).contains("You have been logged out."));
        flashEnds();
        // OK signs out, starts DefaultActivity and finishes My Account; a fresh launch then offers
        // only New Account and Existing Account.
        assertEquals(DefaultActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        assertTrue(account.isFinishing());
        Activity search = AppDriver.launch();
        tapText(search, "account");
        assertTrue(texts(search), texts(search).contains("New Account\nExisting Account\n"));
    }
}
