package com.draviria.ads;

import android.util.Log;

import com.draviria.ads.suppliers.BaseSupplierDelegate;

import java.util.LinkedList;

/**
 * FIFO of pending ad requests, with the newest at the tail.
 */
public class AdRequestQueue {
	
	private static final String TAG = AdRequestQueue.class.getName();
	private IAdSupplierListener adSupplierListener;
	private LinkedList<AdWrapper> adRequestQueue;
	
	
	public AdRequestQueue(IAdSupplierListener adSupplierListener) {
		this.adSupplierListener=adSupplierListener;
		this.adRequestQueue = new LinkedList<AdWrapper>();
	}
	
	
	public AdWrapper peekLast(){
		return this.adRequestQueue.peekLast();
	}
	
	/**
	 * Polls every request except the newest and reports each unclosed one as expired. It then
	 * removes and returns the newest, so the queue ends empty. Returns null if the queue was
	 * empty.
	 */
	public AdWrapper clearAdReqQueue(){
		AdWrapper tAdWrapper;
		while(this.adRequestQueue.size() > 1){
			tAdWrapper = this.adRequestQueue.poll();
			if(!tAdWrapper.isClosed()){
				String error = ShowAdErrorType.SUPPLIER_RESPONSE_EXPIRED.toString();
				adSupplierListener.logAdFetchFailed(error, tAdWrapper);
			}
		}
		
		//only the latest request remains and is used now.
		tAdWrapper = this.adRequestQueue.poll();
		if (AdConfig.DEBUG) {                       
			Log.d(TAG,"AdRequestQueue cleared only one adWrapper remains");
		}
		return tAdWrapper;	
	}
	
	
	/**
	 * Discard the Ad is required if
	 * 1) If AdSupplier is returning success after expiry
	 * 2) Some other previous Ads are already added to the queue.
	 * @param cachingStatus
	 * @return
	 */
	
	
	public synchronized  AdWrapper fetchSuccessfullExpiryValidation(BaseSupplierDelegate.CachingMode cachingStatus) {
		AdWrapper tAdWrapper = clearAdReqQueue();
		// Callbacks fire only for requests that can expire. onAdRequestExpired is skipped when the
		// request is already marked expired.
		if(tAdWrapper != null && tAdWrapper.canExpireRequest()){
			String error = ShowAdErrorType.SUPPLIER_RESPONSE_EXPIRED.toString();
			
			adSupplierListener.logAdFetchSuccessfull(error, tAdWrapper,cachingStatus);
				
			//Notify client that supplier response is expired for this request
			if(!tAdWrapper.isExpired()){
				adSupplierListener.onAdRequestExpired(error,tAdWrapper);
			}
				}

		return tAdWrapper;		
	}
	
public synchronized AdWrapper fetchFailedExpiryValidation() {
	// Removes only the head; later requests stay queued.
	AdWrapper tAdWrapper = adRequestQueue.poll();
	if(tAdWrapper != null && tAdWrapper.canExpireRequest()){
		String error = ShowAdErrorType.SUPPLIER_RESPONSE_EXPIRED.toString();
		//Log Ads Fetch if ad is expired
		
		adSupplierListener.logAdFetchFailed(error, tAdWrapper);
		
		//Notify client that supplier response is expired for this request
		if(!tAdWrapper.isExpired()){
			adSupplierListener.onAdRequestExpired(error,tAdWrapper);
		}
	}
	
	return tAdWrapper;
}
	
public void setClosed(boolean close) { 
	for(AdWrapper tAdWrapper : this.adRequestQueue){
		tAdWrapper.setClosed(close);
	}	
		}

public AdWrapper poll() {
	return this.adRequestQueue.poll();
  }

public void add(AdWrapper adWrapper) {
	this.adRequestQueue.add(adWrapper);
}

public boolean contains(AdWrapper adWrapper) {
	boolean contains = false;
	for( AdWrapper tAdWrapper : adRequestQueue){
		if(tAdWrapper != null){
			// Matches by request id; null entries are skipped.
			if(tAdWrapper.getAdRequestId() == adWrapper.getAdRequestId()){
				contains = true;
				break;
			}
		}
	}
	return contains;
	
}

/**
 * Marks every request with this id but keeps them queued.
 */
public void expireRequest(long requestId) {
	for( AdWrapper tAdWrapper : this.adRequestQueue){
		if( tAdWrapper.getAdRequestId() == requestId){
			tAdWrapper.setIsExpired(true);
		}
	}	
}

}
