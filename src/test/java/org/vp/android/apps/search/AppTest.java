package org.vp.android.apps.search;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.vp.android.apps.search.common.application.VPPublicApplication;
import org.vp.android.apps.search.common.helpers.DataManager;
import org.vp.android.apps.search.common.helpers.KeystoreUserPass;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import apistub.ApiServer;
import apistub.Store;
import apphost.AppDriver;
import apphost.AppRunner;

/**
 * Base of the job tests: each test runs the app as a fresh process against a fresh API replacement.
 * Robolectric keeps a sandbox's classes between tests, so the app's singletons are renewed after
 * each test, as a new process would have them.
 */
@RunWith(AppRunner.class)
public abstract class AppTest {

    private static final String[] SINGLETONS = {
            "common.helpers.AgentBranding", "common.helpers.AccountHelper", "common.helpers.VPPublicApiClient",
            "common.helpers.DataManager", "common.helpers.AppDefaults", "common.helpers.KeystoreUserPass",
            "common.datamanagers.VPGenericTableViewFragmentDataManager",
            "common.datamanagers.VPTablePickerFragmentDataManager",
            "listingsearch.helpers.MortgageCalculatorDefaults",
            "listingsearch.datamanagers.VPPresentedMapActivityDataManager",
            "listingsearch.datamanagers.VPUpdatesFragmentDataManager",
            "listingsearch.datamanagers.VPGalleryActivityDataManager",
            "listingsearch.datamanagers.ListingDetailActivityDataManager",
            "listingsearch.datamanagers.VPSavedSearchFragmentDataManager",
            "listingsearch.datamanagers.ListingDetailFragmentDataManager",
            "listingsearch.datamanagers.VPListingInformationPopupActivityDataManager",
            "accounts.datamanagers.VPCMLabelPickerFragmentDataManager"};

    /** Waits until the app has booted from the API replacement. */
    protected static VPPublicApplication boot() {
        VPPublicApplication app = (VPPublicApplication) RuntimeEnvironment.getApplication();
        AppDriver.waitFor("the app to boot", app::isInitialized);
        return app;
    }

    /** Stores a returning user's credentials as the app's login does. */
    protected static Store.Contact signIn(String email) {
        Store.Contact contact = ApiServer.store().byEmail(email);
        HashMap<String, Object> userpass = new HashMap<>();
        userpass.put("email", contact.email);
        userpass.put("hashedPass", contact.hashedPass());
        userpass.put("cd_Contact", String.valueOf(contact.id));
        userpass.put("cd_Agent", String.valueOf(contact.agent));
        userpass.put("agentPhoto", "");
        KeystoreUserPass.getInstance().save(RuntimeEnvironment.getApplication(), userpass);
        DataManager.getInstance().setClientId(String.valueOf(contact.id));
        return contact;
    }

    /** The visible texts of a screen. */
    protected static String texts(Activity activity) {
        return AppDriver.texts(activity.getWindow().getDecorView());
    }

    /** The visible view of a screen that shows this text. */
    protected static View viewWithText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && ((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no view shows \"" + text + "\" on " + activity);
    }

    /** Lays out every list under a view at full width and the given height, so that it makes its rows. */
    protected static void layOutLists(View view, int height) {
        if (view instanceof RecyclerView || view instanceof AbsListView) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 1080, height);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                layOutLists(((ViewGroup) view).getChildAt(i), height);
            }
        }
    }

    /** Starts the activity an intent names, then turns the device that many times (each turn recreates it). */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startAndTurn(Intent intent, int turns) {
        Class<T> type;
        try {
            type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        AppDriver.settle();
        for (int i = 0; i < turns; i++) {
            controller.recreate();
            AppDriver.settle();
        }
        return controller.get();
    }

    /** Taps a view as a person would, and lets the app answer. */
    protected static void tap(View view) {
        view.performClick();
        AppDriver.settle();
    }

    @After
    public void newProcess() throws Exception {
        AppDriver.settle();
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName("org.vp.android.apps.search." + name);
            Field field = type.getDeclaredField("ourInstance");
            field.setAccessible(true);
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            field.set(null, constructor.newInstance());
        }
        // The file provider keeps the paths of the process it started in.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        ApiServer.reset();
    }
}
