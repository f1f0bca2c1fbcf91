/*
 * A serializable pair of thumbnail and full-size image URLs, filled either by hand or from the
 * "thumb" and "image" keys of a JSON object.
 */
package com.quaveza.seamsi.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String thumbUrl;
	public String imageUrl;
	
	public ImageInfo() {
		super();
	}

	public ImageInfo(JSONObject imageObj) throws JSONException {
		this.thumbUrl = imageObj.getString("thumb");
		this.imageUrl = imageObj.getString("image");
	}
	
	
}
