/*
 * Keeps a list of URLs in the default SharedPreferences as a single comma-separated string under
 * the key all_url. addUrl appends to that string and commits at once. containsUrl and getUrlList
 * split the string back on commas, so a URL that itself contains a comma is read back as several
 * entries.
 */
package com.master.pkmaster.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

public class UrlStore {

	SharedPreferences prefs;
	String urlKey = "all_url";
	Context context;
	
	public UrlStore(Context context){
		this.context = context;
		initPrefs();
	}
	
	public void initPrefs() {
		try {
			prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Duplicates are not checked; call containsUrl first to keep entries unique.
	 */
	public void addUrl(String url){
		SharedPreferences.Editor editor = prefs.edit();
		
		String savedUrls = getSavedUrls();
		
		if (savedUrls == null || savedUrls.equals("") || savedUrls.length() <= 0){
			editor.putString(urlKey, url);			
		} else {
			savedUrls += "," + url;
			editor.putString(urlKey, savedUrls);			
		}
		
		editor.commit();
	}
	
	public void addUrls(ArrayList<String> urls){
		for (int i = 0; i < urls.size(); i++){
			addUrl(urls.get(i));
		}
	}
	
	public String getSavedUrls(){
		return prefs.getString(urlKey, "");
	}
	
	/**
	 * With an empty store the split yields one empty entry, so containsUrl("") is true.
	 */
	public boolean containsUrl(String url){
		// Matches whole entries only, so part of a saved url is not taken for it.
		if (Arrays.asList(getSavedUrls().split(",")).contains(url)){
			return true;
		} else {
			return false;
		}
	}
	
	public void clearUrls(){
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putString(urlKey, "");			
		
		editor.commit();	
	}
	
	/**
	 * Returns null, not an empty list, when nothing is saved, so callers must check for it.
	 */
	public ArrayList<String> getUrlList(){
		String savedUrls = getSavedUrls();
		
		if (savedUrls == null || savedUrls.equals("") || savedUrls.length() <= 0){		
			return null;
		} else {		
			return new ArrayList<String>(Arrays.asList(savedUrls.split(",")));
		}
		
		
	}
	
}
