package org.vp.android.apps.search;

import org.junit.After;
import org.junit.runner.RunWith;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import apistub.ApiServer;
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
        ApiServer.reset();
    }
}
