package org.vp.android.apps.search;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.vp.android.apps.search.common.activities.DefaultActivity;
import org.vp.android.apps.search.common.helpers.AppDefaults;
import org.vp.android.apps.search.listingsearch.activities.SearchActivity;
import org.vp.android.apps.search.listingsearch.helpers.MortgageCalculatorDefaults;

import apphost.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J1 start-up and J2 launch. */
public class StartupTest extends AppTest {

    @Test
    public void bootLoadsDefaultsAndLaunchOpensTheSearch() {
        boot();
        assertEquals("search/listings", AppDefaults.getInstance().getAppValueAsString("SEARCH_URL"));
        assertFalse(MortgageCalculatorDefaults.getInstance().getDefaults().isEmpty());

        Activity screen = AppDriver.launch();
        assertTrue(screen instanceof SearchActivity);
        assertTrue(texts(screen), texts(screen).contains("29 Properties"));
    }

    @Test
    public void theStartScreenClosesOnceItOpensTheSearch() {
        boot();
        DefaultActivity start = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), DefaultActivity.class));
        assertEquals(SearchActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        // Back from the search must not land on it: it would open the search again.
        assertTrue(start.isFinishing());
    }
}
