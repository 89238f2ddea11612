/*
 * Pairs a progress View with a message and a settable numeric id. getMessage passes the stored
 * message through StringHelper.strSafe before returning it.
 */
package org.vp.android.apps.search.common.model;

import android.view.View;

import org.vp.android.apps.search.common.helpers.StringHelper;

public class VPProgressBar
{

	private static final String _TAG = VPProgressBar.class.getName();

	/**
	 * Stays 0 until setId is called.
	 */
	private long id;
	private View progressBar;
	private CharSequence message;

	public static VPProgressBar newInstance(View progressBar, CharSequence title, CharSequence message)
	{
		return new VPProgressBar(progressBar, title, message);
	}

	public VPProgressBar(View progressBar, CharSequence title, CharSequence message)
	{
		this.progressBar = progressBar;
		this.message = message;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public View getCustomView()
	{
		return this.progressBar;
	}

	public CharSequence getMessage()
	{
		return StringHelper.strSafe(this.message);
	}

	public long getId()
	{
		return this.id;
	}
}
