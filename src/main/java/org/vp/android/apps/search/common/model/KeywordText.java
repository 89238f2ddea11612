/*
 * Holds one keyword entry: its text, the field it belongs to, when it was last updated and how
 * often it was used. serialize and deserialize convert it to and from a JSONObject using the same
 * five keys. Each key is written and read in its own try block, so a failure on one key is logged
 * and the rest still go through.
 */
package org.vp.android.apps.search.common.model;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.vp.android.apps.search.common.interfaces.SerializableInstanceStateItem;

public class KeywordText implements Serializable, SerializableInstanceStateItem
{

	private static final String _TAG = KeywordText.class.getName();

	/**
	 * Set to -1 by the four-argument constructor, which takes no id.
	 */
	private long _id;
	private String text;
	private String field;
	private Date lastUpdated;
	private int frequency;

	public KeywordText(long id, String text, String field, long timestamp, int frequency)
	{
		this._id = id;
		this.text = text;
		this.field = field;
		this.lastUpdated = new Date(timestamp);
		this.frequency = frequency;
	}

	public KeywordText(String newText, String field, long timestamp, int frequency)
	{
		this._id = -1;
		this.text = newText;
		this.field = field;
		this.lastUpdated = new Date(timestamp);
		this.frequency = frequency;
	}

	/**
	 * Leaves every field at its default, including a null lastUpdated, which serialize
	 * dereferences. Call deserialize or setLastUpdated before serialize.
	 */
	public KeywordText()
	{

	}

	public String getText()
	{
		return text;
	}

	public String getField()
	{
		return field;
	}

	public Date getLastUpdated()
	{
		return lastUpdated;
	}

	public int getFrequency()
	{
		return frequency;
	}

	public long getId()
	{
		return _id;
	}

	public void setFrequency(int frequency)
	{
		this.frequency = frequency;
	}

	public void setLastUpdated(Date lastUpdated)
	{
		this.lastUpdated = lastUpdated;
	}

	@Override
	public JSONObject serialize()
	{
		JSONObject jo = new JSONObject();

		try
		{
			jo.put("_id", _id);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			jo.put("text", text);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			jo.put("field", field);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			// Stored as epoch milliseconds; deserialize rebuilds the Date from this number with
			// getLong.
			jo.put("lastUpdated", lastUpdated.getTime());
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			jo.put("frequency", frequency);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		return jo;
	}

	/**
	 * Overwrites fields in place. A missing or mistyped key leaves that field at its earlier
	 * value.
	 */
	@Override
	public void deserialize(JSONObject jo)
	{
		try
		{
			// Read back with getInt and widened to the long field.
			_id = jo.getInt("_id");
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			text = jo.getString("text");
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			field = jo.getString("field");
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			lastUpdated = new Date(jo.getLong("lastUpdated"));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			frequency = jo.getInt("frequency");
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
}
