/*
 * Abstract base for an ad's on-screen view, a LinearLayout that keeps the activity and application
 * contexts, the aggregator and the ad wrapper being shown. It creates an ImageView and a WebView
 * up front, plus a Handler bound to the constructing thread's Looper. Subclasses supply the steps
 * that prepare, size and fill the content, display a wrapper, show the view and exit with a
 * reason.
 */
package com.draviria.ads;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class AdlooperView extends LinearLayout{

	protected Context context, applicationContext; 
	protected AdWrapper activeAdWrapper;

    public Aggregator aggregator;
	protected ImageView imgView;
	protected WebView webView;
	protected ContentView contentView;
	protected Handler viewHandler;

	public AdlooperView(final Context context, final Aggregator aggregator){
		super(context); 
		this.context = context;
		this.applicationContext = context.getApplicationContext();
		// The no-argument Handler binds to the current thread's Looper, so construction needs a
		// thread that has one, such as the main thread.
		viewHandler = new Handler();

		this.aggregator = aggregator;
		this.imgView = new ImageView(context);
		this.webView = new WebView(context);
	}

	protected abstract void setContentView();
	protected abstract boolean prepareContentView();
	protected abstract void setContentViewDimensions(AdWrapper adWrapper);
	protected abstract void setImgViewDimensions(AdWrapper adWrapper);
	protected abstract void setWebViewParameters(AdWrapper adWrapper);
	protected abstract void addContentToLayout();
	public abstract void displayAd(AdWrapper adWrapper);
	public abstract void showAdView();
	public abstract void exit(final String failureReason);

	
	public Handler getViewHandler(){
		return viewHandler;
	}
	
	public AdWrapper getActiveAdWrapper(){
		return activeAdWrapper;
	}
	
	public Context getActivityContext() {
		return context;
	}
	
	public Context getApplicationContext() {
		return applicationContext;
	}
	
	/**
	 * True only for null or exactly ""; a string of spaces such as " " counts as not empty.
	 */
	protected static boolean isNullOrEmpty(String s) {
		return s==null||"".equals(s);
	}
	
}
