/*
 * A serializable temple description, built from a server JSON object or left at defaults by the
 * no-argument constructor so it can be filled by hand.
 */
package com.quaveza.seamsi.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TempleInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public int templeId;
	public boolean offline;
	public String nameEnglish;
	public String nameThai;
	/**
	 * These hold image names as sent by the server, not loaded images.
	 */
	public String bgImageName;
	public String stageImageName;
	public String oracleImageName;
	public double latitude;
	public double longitude;
	public int stickCount;
	public boolean hasEnglish;
	public boolean hasThai;
	public boolean hasChinese;
	public int stickType;
    public int boxType;

    public TempleInfo() {
		super();
	}

	/**
	 * Any missing or mistyped key makes a getter throw JSONException, so no partly filled object
	 * is returned. offline always starts false here.
	 */
	public TempleInfo(JSONObject templeObj) throws JSONException {
		this.templeId = templeObj.getInt("temple_id");
		this.offline = false;
		this.nameEnglish = templeObj.getString("name_en");
		this.nameThai = templeObj.getString("name_th");
		this.bgImageName = templeObj.getString("bgimage");
		this.stageImageName = templeObj.getString("stageimage");
		this.oracleImageName = templeObj.getString("oracleimage");
		this.latitude = templeObj.getDouble("latitude");
		this.longitude = templeObj.getDouble("longitude");
		this.stickCount = templeObj.getInt("stickcount");
		this.stickType = templeObj.getInt("sticktype");
		this.hasThai = templeObj.getBoolean("lang_th");
		this.hasEnglish = templeObj.getBoolean("lang_en");
		this.hasChinese = templeObj.getBoolean("lang_cn");
	}

}
