/*
 * Mutable holder for one record made of an id, an int tpQuery, the strings nmQuery and dsQuery, an
 * int map type setting and a drawing string. It has no logic beyond getters and setters, and the
 * no-argument constructor leaves every field at its default.
 */
package org.vp.android.apps.search.common.model;

public class MyMarket
{

	private final static String _TAG = MyMarket.class.getName();

	/**
	 * Public int constants 0 and 1. Nothing in this class checks tpQuery or any other field
	 * against them.
	 */
	public final static int MY_MARKET_MAP = 0;
	public final static int MY_MARKET_CRITERIA = 1;

	private int _id;
	private int tpQuery;
	private String nmQuery;
	private String dsQuery;
	private int mapTypeSetting;
	private String drawing;

	public MyMarket()
	{
	}

	/**
	 * drawing and mapTypeSetting go through their setters and the other fields are assigned
	 * directly. The setters only assign, so the result is the same.
	 */
	public MyMarket(int id, int tpQuery, String nmQuery, String dsQuery, int mapTypeSetting, String drawing)
	{
		this._id = id;
		this.tpQuery = tpQuery;
		this.nmQuery = nmQuery;
		this.dsQuery = dsQuery;
		this.setDrawing(drawing);
		this.setMapTypeSetting(mapTypeSetting);
	}

	public void setId(int id)
	{
		this._id = id;
	}

	public int getId()
	{
		return this._id;
	}

	public void setTpQuery(int tpQuery)
	{
		this.tpQuery = tpQuery;
	}

	public int getTpQuery()
	{
		return tpQuery;
	}

	public void setDsQuery(String dsQuery)
	{
		this.dsQuery = dsQuery;
	}

	public String getDsQuery()
	{
		return this.dsQuery;
	}

	public void setNmQuery(String nmQuery)
	{
		this.nmQuery = nmQuery;
	}

	public String getNmQuery()
	{
		return this.nmQuery;
	}

	public void setMapTypeSetting(int mapTypeSetting)
	{
		this.mapTypeSetting = mapTypeSetting;
	}

	public int getMapTypeSetting()
	{
		return this.mapTypeSetting;
	}

	public void setDrawing(String drawing)
	{
		this.drawing = drawing;
	}

	public String getDrawing()
	{
		return this.drawing;
	}
}
