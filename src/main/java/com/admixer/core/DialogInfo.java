/*
 * Holds one dialog definition that init fills from a JSON object, returning false if a required
 * key is missing or any value fails to parse.
 */
package com.admixer.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import org.json.JSONObject;

public class DialogInfo {
	public String dialogId;
	
	public Activity parentActivity;
	
	public String issuePoint;
	public String issuePage;
	
	public int count;
	public int priority;
	
	public int startAppVersion;
	public int endAppVersion;
	
	public int color;
	
	public String marketType;
	
	public String title;
	public String content;
	
	public String dialogLanding;
	
	public ContentFormat contentFormat;
	
	public DialogType dialogType;
	
	/**
	 * Every key but dialog_landing is required; numbers arrive as strings, major_color is RRGGBB
	 * hex, and fields set before a failure keep their values.
	 */
	public boolean init(Context context, JSONObject object) {
		try {
			dialogId = object.getString("dialog_id");
			issuePoint = object.getString("issue_point");
			issuePage = object.getString("issue_page");
			
			startAppVersion = parseIntValue(object.getString("start_app_version"));
			endAppVersion = parseIntValue(object.getString("end_app_version"));
			count = parseIntValue(object.getString("count"));
			priority = parseIntValue(object.getString("priority"));
			
			title = object.getString("title");
			content = object.getString("content");
			contentFormat = parseContentFormat(object.getString("content_format"));
			dialogType = parseDialogType(object.getString("dialog_type"));
			
			String strColor = object.getString("major_color");
			color = Color.rgb(
					Integer.parseInt(strColor.substring(0, 2), 16), 
					Integer.parseInt(strColor.substring(2, 4), 16),
					Integer.parseInt(strColor.substring(4, 6), 16));
			
			if(object.has("dialog_landing"))
				dialogLanding = object.getString("dialog_landing");
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * The dialog id serves as the base key.
	 */
	public String getBaseKey() {
		return dialogId;
	}
	
	/**
	 * Null or empty gives 0; a non-numeric string throws, which init turns into false.
	 */
	public int parseIntValue(String value) {
		if(value == null || value.length() == 0) return 0;
		
		return Integer.parseInt(value);
	}
	
	public ContentFormat parseContentFormat(String value) {
		// Any value other than "html" is treated as plain text.
		if(value.equals("html")) return ContentFormat.Html;
		
		return ContentFormat.Text;
	}
	
	/**
	 * Unknown types fall back to Notice.
	 */
	public DialogType parseDialogType(String value) {
		if(value.equals("update")) return DialogType.Update;
		if(value.equals("review")) return DialogType.Review;
		if(value.equals("web_landing")) return DialogType.WebLanding;
		if(value.equals("download")) return DialogType.Download;
		
		return DialogType.Notice;
	}
}
