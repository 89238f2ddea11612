package org.vp.android.apps.search.common.interfaces;

import org.vp.android.apps.search.accounts.helpers.CollectionsManager;

/**
 * Implemented by activities that hold the CollectionsManager their fragments share.
 */
public interface CollectionsManagerActivity {
    CollectionsManager getCollectionsManager();
}
