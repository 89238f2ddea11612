package org.vp.android.apps.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.vp.android.apps.search.accounts.activities.AccountActivity;
import org.vp.android.apps.search.accounts.fragments.PAAccountLoginFragment;
import org.vp.android.apps.search.common.helpers.AccountHelper;
import org.vp.android.apps.search.common.helpers.AgentBranding;
import org.vp.android.apps.search.common.helpers.KeystoreUserPass;
import org.vp.android.apps.search.common.helpers.StringHelper;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.VPToolbarIcon;
import org.vp.android.apps.search.common.services.FirebaseRegistrationJobIntentService;
import org.vp.android.apps.search.common.services.VPFirebaseMessagingService;
import org.vp.android.apps.search.connect.activities.ConnectActivity;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import apistub.ApiServer;
import apistub.Store;
import apphost.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J1 start-up with a stored account, J2 launch without the server, J3 toolbar, J4 branding, J5 push token. */
@Config(shadows = StartupNavigationTest.WorkScheduler.class)
public class StartupNavigationTest extends AppTest {

    static final String DEMO = "demo@pinecrest.example";

    @Test
    public void startValidatesTheStoredAccountAndBrandsTheToolbar() throws Exception {
        Store.Contact[] contact = new Store.Contact[1];
        relaunch(() -> contact[0] = signIn(DEMO));
        assertEquals(String.valueOf(contact[0].id), DataManager.getInstance().getClientId());
        String connect = shown(contactScreen());
        assertTrue(connect, connect.contains("My Agent\n") && connect.contains("Contact Alice"));

        // another account, with another agent
        relaunch(() -> contact[0] = signIn(ApiServer.store().createContact("ann@pinecrest.example", "secret1", "Ann", "Reed", 502).email));
        assertEquals(String.valueOf(contact[0].id), DataManager.getInstance().getClientId());
        assertTrue(shown(contactScreen()).contains("Contact Ben"));
    }

    @Test
    public void aStaleStoredAccountIsLoggedOutAndAnInactivePromoAgentDropped() throws Exception {
        // a password changed elsewhere, and the link agent who has left since
        relaunch(() -> {
            signIn(DEMO);
            HashMap<String, Object> stored = KeystoreUserPass.getInstance().load(RuntimeEnvironment.getApplication());
            stored.put("hashedPass", "stale");
            KeystoreUserPass.getInstance().save(RuntimeEnvironment.getApplication(), stored);
            RuntimeEnvironment.getApplication().getSharedPreferences("PROMO_AGENT_CREDS", 0).edit()
                    .putString("cd_Agent", "508").putString("photo", "").commit();
            AgentBranding.getInstance().applyBranding("508", "");
        });
        assertFalse(StringHelper.isStringValid(DataManager.getInstance().getClientId()));
        assertTrue(KeystoreUserPass.getInstance().load(RuntimeEnvironment.getApplication()).isEmpty());
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("PROMO_AGENT_CREDS", 0).getString("cd_Agent", ""));
        String connect = shown(contactScreen());
        assertFalse(connect, connect.contains("My Agent"));
    }

    @Test
    public void anExpiredSessionDropsTheAgentsBranding() throws Exception {
        relaunch(() -> signIn(DEMO));
        assertTrue(StringHelper.isStringValid(DataManager.getInstance().getClientAgentImage()));
        ApiServer.reset(); // the password is stored anew: the app's copy no longer matches
        Activity search = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        tap(toolbarIcon(search, "account"));
        AppDriver.follow();
        assertEquals("Session Expired", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(DataManager.getInstance().getClientAgent());
        assertNull(DataManager.getInstance().getClientAgentImage());
        String connect = shown(contactScreen());
        assertFalse(connect, connect.contains("My Agent"));
    }

    @Test
    public void launchWithoutTheServerSaysItCouldNotConnect() throws Exception {
        boot();
        ApiServer.stop();
        try {
            newProcess();
            RuntimeEnvironment.getApplication().onCreate();
            Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            AppDriver.start(main);
            AppDriver.waitFor("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertTrue(alertMessage().startsWith("Could not connect to the internet."));
        } finally {
            ApiServer.start();
        }
    }

    @Test
    public void toolbarOpensContactSearchAndAccount() {
        boot();
        Activity search = AppDriver.launch();
        tap(toolbarIcon(search, "contact"));
        Activity connect = AppDriver.follow();
        assertTrue(connect instanceof ConnectActivity);

        tap(toolbarIcon(connect, "search"));
        AppDriver.follow();
        search = AppDriver.follow();
        assertTrue(search instanceof SearchActivity);

        // logged out: the login sheet over the search
        tap(toolbarIcon(search, "account"));
        Fragment login = ((FragmentActivity) search).getSupportFragmentManager()
                .findFragmentByTag(PAAccountLoginFragment.class.getName());
        assertTrue(login != null && login.isVisible());
        assertTrue(shown(search), shown(search).contains("Create Account"));

        signIn(DEMO);
        tap(toolbarIcon(search, "account"));
        assertTrue(AppDriver.follow() instanceof AccountActivity);
    }

    @Test
    public void aNewPushTokenIsStoredAndSentToTheServer() throws Exception {
        Store.Contact demo = signIn(DEMO);
        boot();
        for (String token : new String[] {"token-one", "token-two"}) {
            newToken(token);
            assertEquals(token, AccountHelper.getInstance().fetchNotificationToken(RuntimeEnvironment.getApplication()));
            assertTrue(demo.tokens.contains(token));
        }
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("global"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(RuntimeEnvironment.getApplication().getString(R.string.gcm_sent_token_to_server), false));
    }

    @Test
    public void aPushTokenWithoutAnAccountIsDropped() throws Exception {
        boot();
        newToken("token-one");
        assertEquals("", AccountHelper.getInstance().fetchNotificationToken(RuntimeEnvironment.getApplication()));
        for (Store.Contact contact : ApiServer.store().contacts.values()) {
            assertTrue(contact.tokens.isEmpty());
        }
    }

    // ---- helpers ----

    /** Boots, then starts the app's process again after the preparation, as a relaunch does. */
    void relaunch(Runnable prepare) throws Exception {
        boot();
        newProcess();
        prepare.run();
        RuntimeEnvironment.getApplication().onCreate();
        boot();
        AppDriver.settle();
    }

    /** Taps the toolbar's contact icon on the search and opens the contact screen. */
    static Activity contactScreen() {
        Activity search = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        tap(toolbarIcon(search, "contact"));
        return AppDriver.follow();
    }

    /** The toolbar icon showing this label. */
    static View toolbarIcon(Activity activity, String label) {
        View view = viewWithText(activity, label);
        while (!(view instanceof VPToolbarIcon)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The texts of a screen once its lists have laid out their rows. */
    static String shown(Activity activity) {
        AppDriver.settle();
        layOutLists(activity.getWindow().getDecorView(), 4000);
        return texts(activity);
    }

    /** The field of a screen whose hint is this text. */
    static EditText field(Activity activity, String hint) {
        shown(activity);
        List<View> edits = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), edits);
        for (View edit : edits) {
            if (hint.contentEquals(((EditText) edit).getHint())) {
                return (EditText) edit;
            }
        }
        throw new AssertionError("no field \"" + hint + "\" on " + activity);
    }

    private static void collect(View view, List<View> edits) {
        if (view instanceof EditText) {
            edits.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), edits);
            }
        }
    }

    /** The message of the latest alert. */
    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    /** FCM hands the app a new token; the system's job scheduler runs the registration job. */
    private static void newToken(String token) throws Exception {
        Robolectric.buildService(VPFirebaseMessagingService.class).create().get().onNewToken(token);
        List<Intent> jobs = WorkScheduler.take();
        assertEquals(1, jobs.size());
        for (Intent work : jobs) {
            FirebaseRegistrationJobIntentService service =
                    Robolectric.buildService(FirebaseRegistrationJobIntentService.class).create().get();
            Method handle = FirebaseRegistrationJobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            Thread worker = new Thread(() -> {
                try {
                    handle.invoke(service, work);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            worker.start();
            worker.join();
        }
        AppDriver.settle();
    }

    /** The device's job scheduler, keeping the work a JobIntentService enqueues. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        private static final List<Intent> WORK = new ArrayList<>();

        @Implementation
        public int enqueue(JobInfo job, JobWorkItem work) {
            synchronized (WORK) {
                WORK.add(work.getIntent());
            }
            return super.enqueue(job, work);
        }

        static List<Intent> take() {
            synchronized (WORK) {
                List<Intent> out = new ArrayList<>(WORK);
                WORK.clear();
                return out;
            }
        }
    }
}
