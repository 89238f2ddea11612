package org.vp.android.apps.search.common.helpers;

import org.vp.android.apps.search.R;

/**
 * Placeholder and error images shared by the photo cells.
 */
public class Globals {
    public static final int _LOADING_IMAGE = R.drawable.loading;
    public static final int _NO_PHOTO_IMAGE = R.drawable.nophoto;
    public static final int _NO_PHOTO_IMAGE_PORTRAIT = R.drawable.nophotoapp;
}
