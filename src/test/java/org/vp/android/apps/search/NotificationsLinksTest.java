/*
 * Exercises push notifications, deep links and the share receiver against the stub API server and
 * its Store, through AppDriver. push builds an FCM data map from key/value pairs and calls the
 * messaging service on its own thread, as FCM does; notification then finds the posted
 * notification by the id the app derives from the push's type and lookup id. link resolves a URL
 * against the manifest's intent filters and requires exactly one target, and open starts that
 * target. Most tests check both what the screen shows, through alertMessage and shown, and what
 * the Store recorded: viewed marks, agent assignments and status log entries.
 */
package org.vp.android.apps.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.vp.android.apps.search.accounts.activities.PromoAgentReceiverActivity;
import org.vp.android.apps.search.accounts.fragments.VPChangePasswordFragment;
import org.vp.android.apps.search.common.activities.DefaultActivity;
import org.vp.android.apps.search.common.activities.VPNotificationActivity;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.KeystoreUserPass;
import org.vp.android.apps.search.common.receivers.VPShareReceiver;
import org.vp.android.apps.search.common.services.VPFirebaseMessagingService;
import org.vp.android.apps.search.connect.activities.PASearchNotificationActivity;
import org.vp.android.apps.search.listingsearch.activities.ListingDetailActivity;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import apistub.ApiServer;
import apistub.Store;
import apphost.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.vp.android.apps.search.StartupNavigationTest.DEMO;
import static org.vp.android.apps.search.StartupNavigationTest.alertMessage;
import static org.vp.android.apps.search.StartupNavigationTest.field;
import static org.vp.android.apps.search.StartupNavigationTest.shown;

/** J6-J9 push notifications, J10-J12 links, J13 the share receiver. */
public class NotificationsLinksTest extends AppTest {

    @Test
    public void aPushWhileTheAppIsInFrontIsPostedAndPrompts() throws Exception {
        // The demo contact is signed in before boot, so the app starts with that account.
        Store.Contact demo = signIn(DEMO);
        boot();
        // launch brings the app to the front, so the push below both posts a notification and
        // opens a prompt.
        AppDriver.launch();
        int note = ApiServer.store().addSearchNotification(search(demo, "Family homes"), 1004);
        // The push keys are t for the type, i for the lookup id, and title and message. For "ls"
        // the id is the Store's search notification id; for "ld" it is the listing id, and fid
        // carries the notification id.
        push("t", "ls", "i", "" + note, "title", "Family homes", "message", "1 new listing");
        Notification posted = notification("ls", note);
        assertEquals("Family homes", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1 new listing", posted.extras.getString(Notification.EXTRA_TEXT));
        Activity prompt = AppDriver.follow();
        assertTrue(prompt instanceof VPNotificationActivity);
        assertEquals("New Saved Search Matches", alertMessage());
        // another push while the prompt is open is posted, but does not prompt again
        int condos = ApiServer.store().addSearchNotification(search(demo, "Condos under $300,000"), 1002);
        push("t", "ls", "i", "" + condos, "title", "Condos", "message", "1 new listing");
        notification("ls", condos);
        // No activity is started by the second push while the first prompt is open.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        click("Cancel");
        assertTrue(prompt.isFinishing());

        int fav = ApiServer.store().addFavoriteNotification(demo.id, 1009, "Price changed");
        push("t", "ld", "i", "1009", "fid", "" + fav, "title", "96 Orchard Rd", "message", "Price changed",
                "mediaUrl", ApiServer.base() + "photos/PC1009a.png");
        // A favorite push with a mediaUrl gets the downloaded photo attached as the notification's
        // big picture.
        assertNotNull(notification("ld", 1009).extras.get(Notification.EXTRA_PICTURE));
        AppDriver.follow();
        assertEquals("One of your favorites has received an update notification", alertMessage());
        click("View Favorite Now");
        assertTrue(shown(AppDriver.follow()).contains("96 Orchard Rd"));
        // A viewed value above zero shows the server recorded the view of this favorite
        // notification.
        assertTrue(ApiServer.store().favNotes.get(fav).viewed > 0);
    }

    @Test
    public void markViewedMarksTheNotificationOnTheServerAndClearsIt() throws Exception {
        Store.Contact demo = signIn(DEMO);
        boot();
        int note = ApiServer.store().addSearchNotification(search(demo, "Family homes"), 1004);
        int fav = ApiServer.store().addFavoriteNotification(demo.id, 1012, "Status changed");
        push("t", "ls", "i", "" + note, "title", "Family homes", "message", "1 new listing");
        push("t", "ld", "i", "1012", "fid", "" + fav, "title", "61 Hillside Ave", "message", "Status changed");
        // Each posted notification's first action is Mark Viewed, and sending its PendingIntent
        // does what tapping the action does.
        for (Notification posted : notifications().getAllNotifications()) {
            assertEquals("Mark Viewed", posted.actions[0].title);
            posted.actions[0].actionIntent.send();
        }
        AppDriver.settle();
        assertTrue(ApiServer.store().searchNotes.get(note).viewed > 0);
        assertTrue(ApiServer.store().favNotes.get(fav).viewed > 0);
        // Once both notifications are marked viewed, none stay posted.
        assertEquals(0, notifications().size());
    }

    @Test
    public void aSavedSearchPushOpensItsMatches() throws Exception {
        Store.Contact demo = signIn(DEMO);
        boot();
        int family = ApiServer.store().addSearchNotification(search(demo, "Family homes"), 1004);
        int condos = ApiServer.store().addSearchNotification(search(demo, "Condos under $300,000"), 1002);
        push("t", "ls", "i", "" + family, "title", "Family homes", "message", "1 new listing");
        push("t", "ls", "i", "" + condos, "title", "Condos", "message", "1 new listing");

        // The content intent first opens VPNotificationActivity, which then opens the matches
        // screen, so two follows are needed to reach it.
        notification("ls", family).contentIntent.send();
        assertTrue(AppDriver.follow() instanceof VPNotificationActivity);
        Activity matches = AppDriver.follow();
        assertTrue(matches instanceof PASearchNotificationActivity);
        assertTrue(shown(matches), shown(matches).contains("93 Oak St"));

        notification("ls", condos).contentIntent.send();
        AppDriver.follow();
        assertTrue(shown(AppDriver.follow()).contains("111 Oak St"));
    }

    @Test
    public void aFavoritePushOpensTheListing() throws Exception {
        Store.Contact demo = signIn(DEMO);
        boot();
        int[] listings = {1004, 1009};
        int[] favs = new int[2];
        for (int i = 0; i < 2; i++) {
            favs[i] = ApiServer.store().addFavoriteNotification(demo.id, listings[i], "Price changed");
            // The two pushes carry different listing ids, so they get different notification ids
            // and both stay posted.
            push("t", "ld", "i", "" + listings[i], "fid", "" + favs[i], "title", "Update", "message", "Price changed");
        }
        String[] addresses = {"93 Oak St", "96 Orchard Rd"};
        for (int i = 0; i < 2; i++) {
            notification("ld", listings[i]).contentIntent.send();
            AppDriver.follow();
            Activity detail = AppDriver.follow();
            assertTrue(detail instanceof ListingDetailActivity);
            assertTrue(shown(detail).contains(addresses[i]));
            assertTrue(ApiServer.store().favNotes.get(favs[i]).viewed > 0);
        }
    }

    @Test
    public void aRepeatedPushOpensWithItsOwnMessage() throws Exception {
        Store.Contact demo = signIn(DEMO);
        boot();
        int first = ApiServer.store().addFavoriteNotification(demo.id, 1009, "Price changed");
        push("t", "ld", "i", "1009", "fid", "" + first, "title", "96 Orchard Rd", "message", "Price changed");
        int second = ApiServer.store().addFavoriteNotification(demo.id, 1009, "Status changed");
        push("t", "ld", "i", "1009", "fid", "" + second, "title", "96 Orchard Rd", "message", "Status changed");
        // the second push replaced the first, untapped notification: its tap carries the second message
        notification("ld", 1009).contentIntent.send();
        AppDriver.follow();
        assertTrue(shown(AppDriver.follow()).contains("96 Orchard Rd"));
        assertTrue(ApiServer.store().favNotes.get(second).viewed > 0);
        // The first notification's viewed value stays 0, so only the message the tap carried was
        // marked.
        assertEquals(0, ApiServer.store().favNotes.get(first).viewed);
    }

    @Test
    public void anAgentLinkMakesThePromoOrThePreferredAgent() {
        boot();
        // logged out: the agent becomes the promo agent
        open(root() + "/app/502");
        assertEquals("Ben Carter is now your preferred agent.", alertMessage());
        assertEquals("502", RuntimeEnvironment.getApplication().getSharedPreferences("PROMO_AGENT_CREDS", 0).getString("cd_Agent", ""));
        assertEquals("502", DataManager.getInstance().getClientAgent());
        click("OK");
        // Confirming the alert goes on to DefaultActivity.
        assertEquals(DefaultActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

        // logged in without an agent: the agent becomes the preferred agent
        Store.Contact cal = signIn(ApiServer.store().createContact("cal@pinecrest.example", "secret1", "Cal", "Hunt", 0).email);
        open(root() + "/app/503");
        assertEquals("Chloe Nguyen is now your preferred agent.", alertMessage());
        // The server-side contact now has agent 503 as its preferred agent.
        assertEquals(503, cal.agent);
        assertEquals("503", DataManager.getInstance().getClientAgent());
    }

    @Test
    public void anAgentLinkCannotReplaceAnAssignedAgent() {
        Store.Contact demo = signIn(DEMO);
        boot();
        open(root() + "/app/502");
        assertEquals("You cannot reassign a previously assigned preferred agent.", alertMessage());
        // The demo contact already has agent 501 assigned, and the link leaves that assignment
        // unchanged.
        assertEquals(501, demo.agent);
    }

    @Test
    public void aCollectionLinkOpensTheCollection() {
        boot();
        // The Store's first collection is used. Its share code goes in cid, the contact id in nc
        // and the contact's email in nce.
        Store.Collection tour = ApiServer.store().collections.values().iterator().next();
        Store.Contact friend = ApiServer.store().createContact("friend@pinecrest.example", "secret1", "Fran", "Fox", 0);
        // The same link flow is run for the seeded demo account and for a newly created contact.
        for (Store.Contact contact : new Store.Contact[] {ApiServer.store().byEmail(DEMO), friend}) {
            signIn(contact.email);
            open(root() + "/collection?cid=" + tour.share + "&nc=" + contact.id + "&nce=" + contact.email);
            assertTheTourOpens();
            // The newest status log entry must record this contact, "Viewed Collection" and the
            // collection id.
            Map<String, Object> status = ApiServer.store().statusLog.get(ApiServer.store().statusLog.size() - 1);
            assertEquals(Arrays.asList(contact.id, "Viewed Collection", tour.id),
                    Arrays.asList(status.get("MSCC_CD_CONTACT"), status.get("MSCC_DS_STATUS"), status.get("MSCC_CD_COLLECTION")));
        }
    }

    @Test
    public void aFirstTimeCollectionLinkAsksForANewPassword() {
        boot();
        Store.Collection tour = ApiServer.store().collections.values().iterator().next();
        // The contact is created with a null password and agent 503, which makes it a first-time
        // user.
        Store.Contact friend = ApiServer.store().createContact("friend@pinecrest.example", null, "Fran", "Fox", 503);
        FragmentActivity screen = (FragmentActivity) open(root() + "/collection?cid=" + tour.share + "&nc=" + friend.id + "&nce=" + friend.email);
        assertEquals("First time users must create a new password to view a property collection.", alertMessage());
        click("OK");
        Fragment form = screen.getSupportFragmentManager().findFragmentByTag(VPChangePasswordFragment.class.getName());
        assertTrue(form != null && form.isVisible());

        // passwords that do not match
        field(screen, "New password").setText("garden7");
        field(screen, "Repeat new password").setText("garden8");
        tap(viewWithText(screen, "Change Password"));
        assertTrue(texts(screen).contains("Passwords do not match. Please re-enter."));
        // Mismatched passwords leave the server-side contact without a password.
        assertEquals(null, friend.hashedPass());

        field(screen, "Repeat new password").setText("garden7");
        tap(viewWithText(screen, "Change Password"));
        assertNotNull(friend.hashedPass());
        // The hash kept in the device keystore must match the one the server now holds.
        assertEquals(friend.hashedPass(), KeystoreUserPass.getInstance().load(screen).get("hashedPass"));
        // CollectionsManager.changeSuccess validated the account: its agent brands the app
        assertEquals("503", DataManager.getInstance().getClientAgent());
        // and then opened the collection, as for a returning user
        assertTheTourOpens();
    }

    @Test
    public void aCollectionLinkWhileLoggedOutOpensItAfterTheLogin() {
        boot();
        Store.Collection tour = ApiServer.store().collections.values().iterator().next();
        Store.Contact demo = signIn(DEMO);
        // Logging out after signIn leaves an existing account but a logged-out app.
        AccountHelper.getInstance().logOut(RuntimeEnvironment.getApplication());
        String url = root() + "/collection?cid=" + tour.share + "&nc=" + demo.id + "&nce=" + DEMO;
        Activity screen = open(url);
        shown(screen);
        // Cancel on the login screen finishes it; the link is then opened again to log in.
        tap(viewWithText(screen, "Cancel"));
        assertTrue(screen.isFinishing());

        screen = open(url);
        shown(screen);
        tap(viewWithText(screen, "Existing Account"));
        field(screen, "Email").setText(DEMO);
        field(screen, "Password").setText("demo1234");
        shown(screen);
        tap(viewWithText(screen, "Log In"));
        // Two seconds of main-looper time are idled so the login's delayed work runs before the
        // collection is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppDriver.settle();
        assertTheTourOpens();
    }

    @Test
    public void aListingLinkOpensTheListingAlsoOverAnOpenDetail() {
        boot();
        // A controller built from the resolved link lets newIntent below reach this same detail
        // instance.
        ActivityController<ListingDetailActivity> detail =
                Robolectric.buildActivity(ListingDetailActivity.class, link("vpsearch://pa6/?lid=1004")).setup();
        assertTrue(shown(detail.get()).contains("93 Oak St"));

        detail.newIntent(link("vpsearch://pa6/?lid=1009"));
        String top = topFragmentTexts(detail.get());
        // The second listing must appear in the top fragment, and the first listing's address must
        // not.
        assertTrue(top, top.contains("96 Orchard Rd") && !top.contains("93 Oak St"));
    }

    @Test
    public void aLinkToAnUnknownListingSaysSo() {
        boot();
        open("vpsearch://pa6/?lid=9999");
        // Listing 9999 is not in the store, and the alert includes that id.
        assertEquals("Apologies, we're having some issues retrieving that listing. (ID: 9999)", alertMessage());
    }

    @Test
    public void theShareReceiverGetsTheChosenTarget() throws Exception {
        boot();
        Activity detail = open("vpsearch://pa6/?lid=1004");
        shown(detail);
        tap(detail.findViewById(R.id.shareButton));
        // the photo to share arrives from Picasso, which delivers its results after a short delay
        Intent[] started = new Intent[1];
        // Each round advances the clock by 100 ms and takes the next started activity, until one
        // appears.
        AppDriver.waitFor("the share sheet", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
        });
        Intent chooser = started[0];
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("lid=1004"));

        // the person picks an app: the system sends the chooser's callback, the app's broadcast to
        // its share receiver, with the chosen component
        assertNotNull(chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER));
        PendingIntent callback = PendingIntent.getBroadcast(detail, 0,
                new Intent(detail, VPShareReceiver.class), PendingIntent.FLAG_NO_CREATE);
        // The fill-in intent adds EXTRA_CHOSEN_COMPONENT, the extra the system adds when a person
        // picks a target.
        callback.send(detail, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("org.example.mail", "org.example.mail.Compose")));
        AppDriver.settle();
        boolean received = false;
        // The receiver counts as reached if any log line under its class name mentions onReceive.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(VPShareReceiver.class.getName())) {
            received |= item.msg.contains("onReceive");
        }
        assertTrue(received);
    }

    // ---- helpers ----

    /** A push arrives: FCM calls the service off the main thread. */
    private static void push(String... keyValues) throws Exception {
        // Arguments are read in key/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        // Each push builds and creates its own service instance.
        VPFirebaseMessagingService service = Robolectric.buildService(VPFirebaseMessagingService.class).create().get();
        Thread fcm = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        fcm.start();
        // join waits until the service has handled the message, and settle then runs the
        // main-thread work it posted.
        fcm.join();
        AppDriver.settle();
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The notification posted for a push of this type and lookup id. */
    private static Notification notification(String type, int lookup) {
        // The id is the lookup plus the sum of the type's character codes. "ls" adds 108 + 115 =
        // 223, so lookup 5 gives 228; "ld" adds 208, so listing 1009 gives 1217.
        int id = lookup;
        for (char c : type.toCharArray()) {
            id += c;
        }
        Notification posted = notifications().getNotification(id);
        assertNotNull("no notification " + type + " " + lookup, posted);
        return posted;
    }

    /** The id of the contact's saved search of this name. */
    private static int search(Store.Contact contact, String name) {
        // A linear scan over every saved search in the Store; the first match of both contact and
        // name wins.
        for (Store.Search search : ApiServer.store().searches.values()) {
            if (search.contact == contact.id && search.name.equals(name)) {
                return search.id;
            }
        }
        throw new AssertionError("no search " + name);
    }

    /** Taps the button of the latest alert that shows this text. */
    private static void click(String button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Positive, negative and neutral buttons are checked in that order, and the first whose
        // text equals the label is tapped.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            if (dialog.getButton(which) != null && button.contentEquals(dialog.getButton(which).getText())) {
                tap(dialog.getButton(which));
                return;
            }
        }
        throw new AssertionError("no button " + button);
    }

    /** The app goes on to the search, which shows the seed collection's listings. */
    private static void assertTheTourOpens() {
        Activity search = AppDriver.follow();
        assertTrue(search instanceof SearchActivity);
        String shown = shown(search);
        assertTrue(shown, shown.contains("93 Oak St") && shown.contains("61 Hillside Ave"));
    }

    /** The share root of the links the app's server hands out. */
    private static String root() {
        // Links are built on the share root from the app defaults, the host the app's manifest
        // filters accept.
        return AppDefaults.getInstance().getAppValueAsString("AD_SHARE_ROOT_DOMAIN");
    }

    /** A link as the system would deliver it: to the one screen whose manifest filter accepts it. */
    private static Intent link(String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0);
        // Exactly one activity must accept the link, and the URL is the failure message otherwise.
        assertEquals(url, 1, found.size());
        return view.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
    }

    /** Opens a link. */
    private static Activity open(String url) {
        Activity screen = AppDriver.start(link(url));
        // Agent links and collection links must land on PromoAgentReceiverActivity.
        if (url.contains("/app/") || url.contains("cid=")) {
            assertTrue(screen instanceof PromoAgentReceiverActivity);
        }
        return screen;
    }

    /** The texts of the fragment added last to a screen. */
    private static String topFragmentTexts(FragmentActivity activity) {
        shown(activity);
        // The last entry of the fragment manager's list is read as the one added last.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return AppDriver.texts(fragments.get(fragments.size() - 1).getView());
    }
}
