/*
 * Shows a cross-promotion image with a thin countdown bar across its top and, once the countdown
 * ends, swaps the bar for a close button. Callers run initContentView to reset children and layout
 * rules, then populateContentView to attach the image and bar, then startProgressLoader to begin
 * counting. A background thread raises the shared volatile progress every 50 ms unless isPaused is
 * set, and posts each value to viewHandler. When the count fills while isAlive is still true,
 * switchViews installs the close button and the listener stored through
 * setupCloseButtonTouchListener.
 */
package com.draviria.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.Locale;

public class XpromoContentView extends LinearLayout{
	/**
	 * Log tag is the upper-cased simple name of BannerView; Locale.US keeps the case mapping the
	 * same on every device language.
	 */
	private static final String TAG = BannerView.class.getSimpleName().toUpperCase(Locale.US);
	
	protected ImageView imgView;
	protected RelativeLayout closeButtonLayout;
	protected RelativeLayout mainContainer;
	protected ImageButton closeButton;
	protected Context context;
	protected View.OnTouchListener closeBtnTouchListener;
	protected AdWrapper adWrapper;
	protected ProgressBar progressBar;
	/**
	 * Starts as milliseconds, but startProgressLoader overwrites it with a tick count (loadingTime
	 * / 50), which is what the worker loop compares against.
	 */
	protected int xpromoAdUnitDisplayInterval = 10*1000; //10 seconds
	/**
	 * Volatile because the worker thread reads it while UI code sets it; false ends the loop
	 * within one 50 ms tick and skips switchViews.
	 */
	private volatile boolean isAlive = false;
    protected LayoutParams layoutParams;
    /**
     * While true the worker still sleeps each tick but does not count, so a pause lengthens the
     * display time by the paused span.
     */
    private volatile boolean isPaused = false;
	protected Handler viewHandler;
    private Thread progressbarThread = null;
    protected volatile int progress = 0;
	
	
	public XpromoContentView (Context context, Aggregator aggregator){
		super (context);
		this.context = context;
		viewHandler = new Handler();
		imgView = new ImageView (context);
		closeButton = new ImageButton(context);
		closeButtonLayout = new RelativeLayout(context);
		mainContainer = new RelativeLayout(context);
		progressBar = new ProgressBar (context, null, android.R.attr.progressBarStyleHorizontal);
		
		// Eight radii of 5 give each of the four corners the same x and y rounding for the red
		// fill.
		ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(new float[] {5,5,5,5,5,5,5,5}, null, null));
		String pbFGColor = "#E00F0F";
		pgDrawable.getPaint().setColor(Color.parseColor(pbFGColor));
		// Clipping horizontally from the left reveals the fill in proportion to the bar's level,
		// so the red grows left to right as progress rises.
		ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		progressBar.setProgressDrawable(progress);
		progressBar.setBackgroundColor(Color.argb(255, 192, 192, 192));
	}
	
	public void initContentView(LayoutParams layoutParams){
		// Set before any countdown so a loader started afterwards passes the loop's isAlive check.
		isAlive = true;
        if (progressbarThread != null && progressbarThread.isAlive())
        {
        	Log.d(TAG, "trying to kill thread");
        	try
        	{
        		// An earlier countdown may still be running; interrupting it makes its sleep
        		// throw, and the thread returns without calling switchViews.
        		progressbarThread.interrupt();
        		Log.d(TAG,"killed thread");
        	}
        	catch (Exception e)
        	{
        		progressbarThread = null;
        		Log.d(TAG,"interrupt exception: " + e.getMessage());
        	}
        }
		// Clears listeners and children so populateContentView can add the same reused views
		// again, since adding a view that already has a parent throws.
		emptyContentView();
        
    	int width  = layoutParams.width;
		RelativeLayout.LayoutParams mainContianerlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mainContianerlp.setMargins(0, 0, 0, 0);
		mainContainer.setPadding(0, 0, 0, 0);
		mainContainer.setLayoutParams(mainContianerlp);
		
		RelativeLayout.LayoutParams cblvlp = new RelativeLayout.LayoutParams(
				dpToPxNew(50),
				dpToPxNew(50));
		cblvlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cblvlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The 50 dp close area sits in the top-right corner, inset 10 dp from the right edge.
		cblvlp.setMargins(0, dpToPxNew(0), dpToPxNew(10), 0);
		closeButtonLayout.setLayoutParams(cblvlp);
		
		RelativeLayout.LayoutParams imgViewlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		imgView.setPadding(0, 0, 0, 0);//no padding
		imgViewlp.setMargins(0, 0, 0, 0);
		imgView.setLayoutParams(imgViewlp);
	
		closeButton.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
		RelativeLayout.LayoutParams closeButtonlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeButtonlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		closeButtonlp.addRule(RelativeLayout.CENTER_VERTICAL);
		closeButton.setLayoutParams(closeButtonlp);
		
		// Resets the shared counter so the new countdown starts empty rather than resuming the old
		// one.
		this.progress = 0;
        progressBar.setProgress(progress);
        progressBar.setVisibility(View.VISIBLE);
        // With the initial 10000 this gives a max of 200; startProgressLoader replaces the max
        // anyway.
        progressBar.setMax(xpromoAdUnitDisplayInterval/50);
		RelativeLayout.LayoutParams lpProgressBar = new RelativeLayout.LayoutParams(
				(width * 52)/60,
				dpToPxNew(3)); 
		lpProgressBar.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpProgressBar.addRule(RelativeLayout.CENTER_VERTICAL);
		lpProgressBar.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lpProgressBar.setMargins(0,dpToPxNew(4),0,0);
		progressBar.setPadding(0, 0, 0, 0);
		progressBar.setLayoutParams(lpProgressBar);
		Log.d(TAG,"exit initContentview in xpromocontentview");
	}
	
	/**
	 * Sets the image shown in the content view
	 * @param originalBitmap
	 */
	public void setimageBitmap(Bitmap originalBitmap){
			imgView.setImageBitmap(originalBitmap);
			imgView.setAdjustViewBounds(true);
			// FIT_START scales the image to fit while keeping its aspect ratio and aligns it to
			// the top-left; adjustViewBounds lets the view shrink to that ratio.
			imgView.setScaleType(ImageView.ScaleType.FIT_START);
	}
	
	/**
	 * Runs inside initContentView before layouts are rebuilt; it detaches the close listeners so a
	 * stale button does nothing between cycles.
	 */
	protected void emptyContentView(){

		Log.d(TAG,"emptying content view");
		closeButtonLayout.setOnTouchListener(null);
		closeButton.setOnTouchListener(null);
		closeButtonLayout.removeAllViews();
		mainContainer.removeAllViews();
		this.removeAllViews();	
		Log.d(TAG,"done emptying content view");

	}
	public void startProgressLoader(long loadingTime) {
		progressBar.invalidate();
		// Converts milliseconds into 50 ms ticks: loadingTime 10000 gives 200 ticks and a max of
		// 200, so the bar fills in about ten seconds when never paused.
		xpromoAdUnitDisplayInterval = (int) (loadingTime / 50);
		progressBar.setMax(xpromoAdUnitDisplayInterval);
		Log.d(TAG, "loading interval: " + xpromoAdUnitDisplayInterval);
		Log.d(TAG, "startProgressloader, " + progressBar.toString());
		try {
			progressbarThread = new Thread(new Runnable() {
			    public void run() {
			    	Log.d(TAG,"alive:- " + isAlive);
			    	// Stops when the counter reaches the tick total or isAlive turns false; the 50
			    	// ms sleep also runs while paused, so the loop keeps polling.
			    	while (progress < xpromoAdUnitDisplayInterval && isAlive) {
				        if(!isPaused){
				        	progress+=1;
				            Log.d("karthik4: ", ": " + progressBar.getProgress());
				            // The widget is updated through viewHandler, bound to the thread that
				            // built the view, instead of from this worker thread.
				            viewHandler.post(new Runnable() {
				                public void run() {
				                	Log.d(TAG,"progress status runnable: " + progress + ": " + progressBar);
				                    progressBar.setProgress(progress);  
				                }
				            });
				        }
			            try {
							Thread.sleep(50);
						} catch (InterruptedException e)  {
							e.printStackTrace();
							// Returning here means an interrupted countdown never shows the close
							// button.
							return;}
			      }
			    	// Checked again after the loop so a view marked not alive mid-countdown keeps
			    	// its progress bar and gets no close button.
			    	if (isAlive){
			    		try {
				    		Log.d(TAG,"trying to remove the progress bar now");
				    		// switchViews casts context to Activity; any other context throws here
				    		// and the exception is only logged.
				    		switchViews();
			    		}catch (Exception e){
			    			Log.d(TAG,"exception while removing view from square content view: " + e.getMessage());
			    		}
			    		}
			    }
			});
			Log.d(TAG,"progress bar THREAD ID: " + progressbarThread);
			progressbarThread.start();
		} catch (Exception e) {
			Log.d(TAG,"progress loader interrupted: " + e.getMessage());
		}
	}

	public boolean isAlive() {
		return isAlive;
	}

	/**
	 * Passing false halts a running countdown at its next tick without interrupting the thread.
	 */
	public void setAlive(boolean isAlive) {
		this.isAlive = isAlive;
	}
	
	public void killProgressThread()
	{
		Log.d(TAG,"in kill progress bar method");
		// Interrupting breaks the worker out of its sleep before it can switch views; the isAlive
		// flag is left unchanged.
		if (progressbarThread.isAlive())
		{
			Log.d(TAG,"is alive so trying to kill");
			progressbarThread.interrupt();
			progressbarThread=null;
		}
		Log.d(TAG,"in kill progress bar method");
	}
	
	/**
	 * Runs on the UI thread of the owning Activity because it changes the view tree: the bar
	 * leaves, the close button goes into its corner layout, and both layout and button get the
	 * stored listener.
	 */
	private void switchViews(){
		((Activity) context).runOnUiThread(new Runnable() {
		     public void run() {
				try{
					Log.d(TAG,"switching views");
				   	mainContainer.removeView(progressBar);
		    		closeButtonLayout.addView(closeButton);
		    		closeButtonLayout.setOnTouchListener(closeBtnTouchListener);
					closeButton.setOnTouchListener(closeBtnTouchListener);
				    mainContainer.addView(closeButtonLayout);
					Log.d(TAG,"done switching views");
				}catch (Exception e){
					Log.d(TAG,"karthik: exception while trying to switch views: " + e.getMessage());
				}
		     }
		});
	}
	
	/**
	 * Only stored here; it takes effect when switchViews runs, so it must be set before the
	 * countdown ends to apply in this cycle.
	 */
	public void setupCloseButtonTouchListener(View.OnTouchListener closeBtnTouchListener){
		this.closeBtnTouchListener = closeBtnTouchListener;
	}
	
	public void setupImgTouchListener(View.OnTouchListener imgTouchListener){
		imgView.setOnTouchListener(imgTouchListener);
	}
	
    public void onPause() {
    	isPaused=true;
    }
    public void onResume(){
    	isPaused = false;
    }
	
    public int dpToPx(float dp) {  
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();  
        // DENSITY_DEFAULT is 160, so on a screen with xdpi 320 a value of 10 dp becomes 20 px.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));  
        return px;  
    }  
    
    public int dpToPxNew(float dp)
    {
    	// The dp value is rounded to a whole number before conversion, so 2.6 dp is treated as 3
    	// dp.
    	int px = Math.round(Utility.dpToPxNew(context, Math.round(dp)));
    	return px;
    }
    
    public int dpToPy(float dp) {  
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();  
        // Same as dpToPx but scaled by vertical dpi, so it can differ on screens whose x and y
        // densities differ.
        int py = Math.round(dp * (displayMetrics.ydpi / DisplayMetrics.DENSITY_DEFAULT));  
        return py;  
    }
	/**
	 * Must follow initContentView, which emptied the containers; the bar is added after the image
	 * so it draws on top of it.
	 */
	public void populateContentView(AdWrapper adWrapper){
		Log.d(TAG,"enter populatecontentview in xpromocontentview");
		this.adWrapper = adWrapper;
		setimageBitmap(this.adWrapper.getBitmap());	
		mainContainer.addView(imgView);
		mainContainer.addView(progressBar);
		this.addView(mainContainer);
		Log.d(TAG,"exit populate content view in xpromocontentview");
	}
}
