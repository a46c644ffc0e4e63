/*
 * Handles the install-referrer broadcast and turns its referrer string into stored campaign
 * details. onReceive first hands the same intent to every receiver class named in this receiver's
 * manifest meta-data, then prepares URLs, preferences and the event manager before checking the
 * action. parseReferrer splits the referrer into key/value pairs, stores five utm values in
 * AdPreferences with "organic" for any absent key, and logs an install event. When a user id is
 * known and the update flag is false, updateServerWithUtmDetails sends device, account and utm
 * fields as a URL-encoded query in the background, with AdPreferences' flag recording whether that
 * send is done or pending.
 */
package com.draviria.ads.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.draviria.ads.AdAsyncDownload;
import com.draviria.ads.AdConfig;
import com.draviria.ads.AdPreferences;
import com.draviria.ads.DownloadHelper;
import com.draviria.ads.Utility;
import com.draviria.ads.events.EventManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InstallReferrerReceiver extends BroadcastReceiver{
	
	/**
	 * Uses the fully qualified class name as the log tag.
	 */
	final  String TAG =InstallReferrerReceiver.class.getName();
	static final String INSTALL_REFERRER_ACTION = "com.android.vending.INSTALL_REFERRER";
    static final String CLASS_PATH ="com.draviria.ads.service.InstallReferrerReceiver" ;
    
    public String utmSource = "";
    public String utmCampaign = "";
    public String utmMedium = "";
    public String utmContent = "";
    boolean googleAppStore=false;
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.d("InstallReferrerReceiver","Received Intent: "+intent.getAction()); 	
    	//Pass the intent on to the other receivers listed in this receiver's meta-data,
    	//so they don't miss the referral string
    	try{
    		
    		// GET_META_DATA is needed for metaData to be filled; with no meta-data the bundle is
    		// null, the resulting exception falls into the generic catch, and forwarding is
    		// skipped.
    		ActivityInfo ai = context.getPackageManager().getReceiverInfo(new ComponentName(context , CLASS_PATH ),PackageManager.GET_META_DATA);
    		Bundle bundle = ai.metaData;
    		Set<String> keys = bundle.keySet();
    		Iterator it = keys.iterator();
    		BroadcastReceiver obj;
    		String fullClassPath;
    		while(it.hasNext())
    		{	
    			fullClassPath= bundle.getString((String)it.next());
    		    // Each meta-data value must be a fully qualified BroadcastReceiver class with a
    		    // public no-argument constructor; one bad entry stops forwarding to the entries
    		    // after it.
    		    obj  = (BroadcastReceiver) Class.forName(fullClassPath).newInstance();
    		    obj.onReceive(context, intent);
    		    Log.i("PASS REFERRER TO...",fullClassPath);
    		}
	    }catch (PackageManager.NameNotFoundException e) { 
	    	Log.i(getClass().getSimpleName(), "Exception while getting the meta data from ReceiverInfo");
	        e.printStackTrace(); 
	    } catch(Exception e){
	    	//Dont want any exception to crash this system. No one to handle it.
	    	if (AdConfig.DEBUG )
	    	{
	    		e.printStackTrace();
	    	}
	    }
        String pkgName = Utility.getCurrentPkgName(context);
        AdConfig.updateUrls(pkgName);
    	// Creating the preferences instance with the application context comes before the static
    	// getters and setters used below.
    	AdPreferences.getInstance(context.getApplicationContext());
        // let us init the event manager if this is not done!
        if (EventManager.getAppContext() == null){
        	EventManager.init(context.getApplicationContext());
        }
        // A mismatched action is reported with its name and nothing is parsed or stored.
        if (!INSTALL_REFERRER_ACTION.equals(intent.getAction())){
        	EventManager.logExceptionWithComments("install_referrer_action_incorrect:" + intent.getAction(), 0);
        }else{
        	String referrerString = intent.getStringExtra("referrer");
            try {
            	if (referrerString != null){
            		if(AdConfig.DEBUG){
            		Log.d(TAG, "Setting update server with utm details flag to FALSE for reinstall case");
            		}
            		// Resetting the flag lets parseReferrer send utm details again even if an
            		// earlier install already sent them.
            		AdPreferences.setUpdateServerWithUtmDetails(false);
            		parseReferrer(context, intent, referrerString);
            	}else {
            		if (AdConfig.DEBUG){
            			Log.d(TAG, "referrer string from google intent is NULL");
            		}
                }
            } catch (Exception e){
            	EventManager.logExceptionEvent(e, false, 0);
            }
        }        
    }
    
    public String getSourceDetailsValue(Map<String, String> sourceDetails, String key){
		// Missing keys read as "organic": a referrer of "utm_source=ads&utm_medium=cpc" stores
		// "organic" for campaign, content and other.
		if (sourceDetails.get(key) == null)
			return "organic";
		return sourceDetails.get(key);
    }
    
    public static String getParametersForUpdateUtmDetails(Context context)
    {
		String deviceId = Utility.getDeviceId(context);
		String email = Utility.getPrimaryEmailAddress (context);
		String devId, kiwiUserId, appId, userId;
		
		// Missing preferences become empty strings, except user_id, which becomes "-1" to match
		// the unknown-user check in parseReferrer.
		if (AdPreferences.getString("dev_id_key") == null) {
			devId = "";
		}else {
			devId = AdPreferences.getString("dev_id_key");
		}
		
		if (AdPreferences.getString("kiwi_user_id") == null) {
			kiwiUserId = "";
		}else{
			kiwiUserId = AdPreferences.getString("kiwi_user_id");
		}
		if (AdPreferences.getString("game_tag") == null) {
			appId = "";
		}else{
			appId = AdPreferences.getString("game_tag");
		}
		if (AdPreferences.getString("user_id") == null) {
			userId = "-1";
		}else{
			userId = AdPreferences.getString("user_id");
		}
		String utmSource  = AdPreferences.getString("utm_source");
		String utmMedium  = AdPreferences.getString("utm_medium");
		String utmCampaign = AdPreferences.getString("utm_campaign");
		String utmContent = AdPreferences.getString("utm_content");
		String utmOther   = AdPreferences.getString("utm_other");
		// Every value goes through encodeParam, so a null utm preference is sent as the text
		// "null", and "a b&c" becomes "a+b%26c".
		String parameters = "user_id="+encodeParam(userId)+"&device_id="+encodeParam(deviceId)+"&email="+ encodeParam(email) +"&app_id="+encodeParam(appId)+"&dev_id="+encodeParam(devId)+"&kiwi_user_id="+encodeParam(kiwiUserId)+"&package_name="+encodeParam(Utility.getCurrentPkgName(context))
							+"&utm_source="+encodeParam(utmSource)+"&utm_campaign="+encodeParam(utmCampaign)+"&utm_medium="+encodeParam(utmMedium)+"&utm_content="+encodeParam(utmContent)+"&utm_other="+encodeParam(utmOther);
		
		return parameters;
    }
    
    private static String encodeParam(String value) {
    	String text = String.valueOf(value);
    	try {
    		return URLEncoder.encode(text, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		// UTF-8 is always available on the platform, so the unencoded fallback is effectively
    		// unreachable.
    		return text;
    	}
    }
    
    public void parseReferrer(Context context, Intent intent, String referrerString){
		Map<String, String> sourceDetails = new HashMap<String, String>();
		boolean unknownParameters = false;
		String others = "";
		String[] values;
		try {
			String[] referrer = referrerString.split("&");
	
			for (String ref : referrer) {
				// Only the first two parts are used, so "k=v=w" stores "v"; values are stored as
				// received without URL decoding, and a repeated key keeps its last value.
				values = ref.split("=");
				if (values != null && values.length > 1){
					sourceDetails.put(values[0], values[1]);
					
					if (AdConfig.DEBUG){
						Log.d("InstallReferrer", "key:"+values[0]+", value:"+values[1]);
					}
				} else{
					// Entries without a usable value, such as "foo" or "k=", are gathered as
					// "foo:k:" and only logged in debug builds.
					unknownParameters = true;
					others += values[0] + ":";
				}
			} 
		} catch (Exception e){
			if (AdConfig.DEBUG){
				Log.d("InstallReferrer", "Error in parsing referral string");
			}
			EventManager.logExceptionEvent(e, false, 0);
		}
			
		try {
			// These writes run even if parsing failed, in which case all five keys become
			// "organic".
			AdPreferences.setString("utm_source", getSourceDetailsValue(sourceDetails, "utm_source"));
			AdPreferences.setString("utm_medium", getSourceDetailsValue(sourceDetails, "utm_medium"));
			AdPreferences.setString("utm_campaign", getSourceDetailsValue(sourceDetails, "utm_campaign"));
			AdPreferences.setString("utm_content", getSourceDetailsValue(sourceDetails, "utm_content"));
			AdPreferences.setString("utm_other", getSourceDetailsValue(sourceDetails, "utm_other"));
		} catch (Exception e) {
				if (AdConfig.DEBUG){
					Log.d("InstallReferrer", "Error in getting source and user details"); 
				}
				EventManager.logExceptionEvent(e, false, 0);
		}

		try {
			String userId;
			if (AdPreferences.getString("user_id") == null) {
				userId = "-1";
			}else{
				userId = AdPreferences.getString("user_id");
			}
			
			// Sends details only for a known user whose details have not yet been sent; the
			// install event below is logged either way.
			if (!userId.equals("-1") && AdPreferences.getUpdateServerWithUtmDetails() == false){
				updateServerWithUtmDetails(context);
			}else{
				if(AdConfig.DEBUG){
				Log.d(TAG, "Don't update utm details if user_id is unknown or already updated");
			}
			}
			EventManager.logAppInstallEvent(userId, referrerString, sourceDetails, AdPreferences.getString("creation_time_key"));
			
			if (AdConfig.DEBUG){
				Log.d("InstallReferrer", "Completed: utm_source: " + utmSource + ", utmSource from preferences:"+AdPreferences.getString("utm_source")); 
				
				if (unknownParameters){
					Log.d(TAG, "unknown parameters found in install referrer - "+others);
				}
			}
		} catch (Exception e)  {
			if (AdConfig.DEBUG){
				Log.d("InstallReferrer", "Exception raised while contacting server to updater user details");
   			}
			EventManager.logExceptionEvent(e, false, 0);
		}
    }
    
    public static void updateServerWithUtmDetails(Context context){
    	String params = getParametersForUpdateUtmDetails(context);
    	
    	if (AdConfig.DEBUG) {
    		Log.d("IRR", "Parameters for update_utm_details url: "+params);
    	}
    	
    	AdAsyncDownload asyncDownloadTask =new AdAsyncDownload(){
			@Override
			public void request() throws Exception {
				final String url = AdConfig.UPDATE_UTM_DETAILS_URL+params;
				String response=DownloadHelper.readFromUrl(url,AdPreferences.getString("game_tag"));
				
				if (AdConfig.DEBUG) {
					Log.d("IRR", "response from updateUserDetails - "+response);
				}

			}
			@Override
			public void onFailure() {
				if(AdConfig.DEBUG){
	    			Log.d("IRR", "Error while contacting server for utm_details update");
					}
				// Clearing the flag after a failed request lets a later referrer or caller try the
				// send again.
				AdPreferences.setUpdateServerWithUtmDetails(false);
			}
		};
		Handler handler = new Handler();
        DownloadHelper downloadHelper = new DownloadHelper(handler);
        downloadHelper.asyncDownload(asyncDownloadTask);
        // The flag is set as soon as the request is scheduled, before it finishes; onFailure turns
        // it back to false.
        AdPreferences.setUpdateServerWithUtmDetails(true);
    }
}
