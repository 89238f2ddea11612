package org.vp.android.apps.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vp.android.apps.search.accounts.activities.AccountActivity;
import org.vp.android.apps.search.accounts.fragments.PACollectionsFragment;
import org.vp.android.apps.search.accounts.fragments.PAFavoriteNotificationsFragment;
import org.vp.android.apps.search.accounts.fragments.PAListingsFragment;
import org.vp.android.apps.search.accounts.fragments.PAMyAccountFragment;
import org.vp.android.apps.search.accounts.fragments.PASavedSearchFragment;
import org.vp.android.apps.search.accounts.fragments.PASearchNotificationsFragment;
import org.vp.android.apps.search.common.helpers.DataManager;

import java.time.Duration;

import apistub.ApiServer;
import apphost.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J31-J36: the account home, login, the agent picker, favourites and price trackers. */
public class AccountTest extends AppTest {

    private static final String DEMO = "demo@pinecrest.example";

    /** J31: My Account shows the contact's own counts, and each row opens its area. */
    @Test
    public void myAccountShowsTheCountsAndOpensEachArea() {
        boot();
        signIn(DEMO);
        FragmentActivity account = openMyAccount();
        String home = texts(account);
        assertTrue(home, home.contains("Welcome, Demo Buyer") && home.contains("Saved Searches (2)")
                && home.contains("Favorites (3)") && home.contains("Price Trackers (1)") && home.contains("Collections (1)"));

        String[][] rows = {{"Saved Searches (2)", PASavedSearchFragment.class.getName()},
                {"Favorites (3)", PAListingsFragment.class.getName()}, {"Price Trackers (1)", PAListingsFragment.class.getName()},
                {"Search Notifications (0 new of 0)", PASearchNotificationsFragment.class.getName()},
                {"Favorite Notifications (0)", PAFavoriteNotificationsFragment.class.getName()},
                {"Collections (1)", PACollectionsFragment.class.getName()}, {"Settings", PAMyAccountFragment.class.getName()}};
        for (String[] row : rows) {
            press(account, row[0]);
            assertEquals(row[0], row[1], shown(account).getTag());
            account.onBackPressed();
            AppDriver.settle();
        }

        ApiServer.store().createContact("ann@example.com", "secret1", "Ann", "Lee", 0);
        signIn("ann@example.com");
        home = texts(openMyAccount());
        assertTrue(home, home.contains("Welcome, Ann Lee") && home.contains("Saved Searches (0)") && home.contains("Favorites (0)"));
    }

    /** J32: stored credentials that no longer match: the session alert, then a login inside My Account. */
    @Test
    public void staleCredentialsAskToLogInAgainInsideMyAccount() {
        boot();
        signIn(DEMO);
        ApiServer.reset(); // the password is stored anew: the app's copy no longer matches
        FragmentActivity account = openMyAccount();
        assertSessionExpired(account);
        assertTrue(texts(account).contains("Existing Account"));

        press(account, "Existing Account");
        type(account, "Email", DEMO);
        type(account, "Password", "wrong");
        press(account, "Log In");
        assertTrue(texts(account), texts(account).contains("The email or password is incorrect."));

        type(account, "Password", "demo1234");
        press(account, "Log In");
        assertTrue(texts(account), texts(account).contains("Demo Buyer is logged in."));
        flash();
        assertEquals(String.valueOf(ApiServer.store().byEmail(DEMO).id), DataManager.getInstance().getClientId());
        assertTrue(texts(account), texts(account).contains("Favorites (3)") && !texts(account).contains("Log In"));
    }

    /** J32: cancelling that login closes My Account. */
    @Test
    public void cancellingTheLoginInsideMyAccountClosesIt() {
        boot();
        signIn(DEMO);
        ApiServer.reset();
        FragmentActivity account = openMyAccount();
        assertSessionExpired(account);
        press(account, "Cancel");
        assertTrue(account.isFinishing());
        assertNull(DataManager.getInstance().getClientId());
    }

    // ---- helpers ----

    /** From the app's start: the search screen's account icon opens My Account. */
    static FragmentActivity openMyAccount() {
        Activity search = AppDriver.launch();
        press(search, "account");
        FragmentActivity account = AppDriver.follow();
        assertTrue(account instanceof AccountActivity);
        layout(account);
        return account;
    }

    /** Confirms the session-expired alert. */
    static void assertSessionExpired(Activity activity) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Session Expired", shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // its only button, "OK"
        AppDriver.settle();
        layout(activity);
    }

    /** The fragment shown in the activity's fragment container. */
    static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Lets a flashed message run out (2 s) and its follow-up run. */
    static void flash() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppDriver.settle();
    }

    /** Lays out the screen's lists so that their rows exist. */
    static void layout(Activity activity) {
        if (activity != null) {
            layout(activity.getWindow().getDecorView());
            AppDriver.settle();
        }
    }

    private static void layout(View view) {
        if (view instanceof RecyclerView) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, 4000);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                layout(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Taps the row or button that shows this text. */
    static void press(Activity activity, String text) {
        layout(activity);
        View view = viewWithText(activity, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        tap(view);
        layout(activity);
    }

    /** Types into the shown field whose hint is this. */
    static void type(Activity activity, String hint, String text) {
        layout(activity);
        EditText field = field(activity.getWindow().getDecorView(), hint);
        assertTrue("no field " + hint, field != null);
        field.setText(text);
    }

    private static EditText field(View view, String hint) {
        if (view instanceof EditText && view.isShown() && hint.equals(String.valueOf(((EditText) view).getHint()))) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
