/*
 * Subclass of the support library's FileProvider that adds no behaviour of its own. All
 * file-serving logic comes from FileProvider.
 */
package org.vp.android.apps.search.common.providers;

import android.support.v4.content.FileProvider;

public class VpFileProvider extends FileProvider
{
}
