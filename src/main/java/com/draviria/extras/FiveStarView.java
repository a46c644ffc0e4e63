package com.draviria.extras;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draviria.ads.AdConfig;
import com.draviria.ads.Aggregator;
import com.draviria.ads.AssetsAsyncDownloader;
import com.draviria.ads.IAssetsView;
import com.draviria.ads.IPopup;
import com.draviria.ads.Utility;
import com.draviria.ads.events.EventManager;

@SuppressLint("SetJavaScriptEnabled") 
public class FiveStarView extends RelativeLayout implements IPopup,IAssetsView{
	
	/**
	 * Variable to check the initialization of the layout is done or not.
	 */
	private boolean initLayoutDone;
	
	/**
	 * RelativeLayout to hold the contents of the five star popup
	 */
	private RelativeLayout rl;
	
	/**
	 * TextView for the Popup Title
	 */
	private TextView titleView;
	
	/**
	 * ImageView to hold the Logo of the Application
	 */
	private ImageView logoView;
	
	/**
	 * TextView view for popup message
	 */
	private TextView messageView;
	
	/**
	 * Button for Ok message
	 */
	private Button okButton;
	
	/**
	 * Button to close the popup
	 */
	private Button closeButton;
	
	/**
	 * The Rating Bar for the Five Stars
	 */
	private RatingBar ratingBar;
	
	/**
	 * The dummy view1 placed at the top of the popup for managing space.
	 */
	private TextView dummyView1;
	
	/**
	 * Current value of the ratingbar, passed to the aggregator when OK is clicked
	 */
	private float ratingValue;
	
	/**
	 * The application context
	 */
	private Context context;
	
	/**
	 * The variable used to denote the app orientation (true for portrait)
	 */
	private static boolean appOrientation;
	
	/**
	 * Whether the rating bar value is 5 or not. Used by okButton while moving 
	 * to market.
	 */
	public static boolean ratingEnabled;
	
	/**
	 * Handler for posting view updates to the thread that created the view
	 */
	private Handler viewHandler;
	
	/**
	 * The Aggregator instance for using aggregator methods
	 */
	public Aggregator aggregator;
	
	/**
	 * Variable denoting if the popup is currently active(poppedup) or not.
	 */
	private static boolean isActive;
		
	/**
	 * The list of assets used in the popup
	 */
	private final String ASSET_LIST = "popup_background.png,"
									+ "popup_close_button.png,"
									+ "popup_ok_button.png";
	
	/**
	 * Variable denoting whether the following assets are available or not.
	 */
	private static boolean areAssetsReady;
	
	/**
	 * The main tag of the popup
	 */
	private final String TAG = FiveStarView.class.getSimpleName().toUpperCase();
	
	/**
	 * Helper class instance used for managing the downloads of the
	 * aggregator assets (different image files).
	 */
	private AssetsAsyncDownloader assetsDownloadHelper;
	
	/**
	 * Constructor for the five star popup
	 * @param context the context the view is created in
	 * @param aggregator the aggregator that is notified of popup events
	 */
	public FiveStarView(Context context,Aggregator aggregator) {
		super(context);
		this.context=context;
		this.rl=new RelativeLayout(this.context);
		this.logoView = new ImageView(context);
		this.titleView = new TextView(this.context);
		this.messageView = new TextView(this.context);
		this.okButton = new Button(context);
		this.closeButton = new Button(context);
		this.ratingBar = new RatingBar(context);
		this.dummyView1 = new TextView(context);
		
		// These flags are static, so constructing any instance resets them for every instance.
		ratingEnabled = false;
		viewHandler=new Handler();
		this.aggregator=aggregator;
		this.isActive=false;
		this.areAssetsReady=false;
		// The downloader reports back to this view through IAssetsView, using viewHandler.
		assetsDownloadHelper=new AssetsAsyncDownloader(viewHandler,ASSET_LIST,this);
		initLayoutDone=false;
	}
	
	/**
	 * Initialize the layout of the five star popup
	 */
	@Override
	public void initLayout(){
		// Rebuilding starts by emptying rl, detaching it from this view and taking this view out
		// of the window manager. Without this, a second call would add the children twice, and
		// adding an already-attached view to the WindowManager throws.
		try {
			if(rl!=null){
				rl.removeAllViews();
			}
			if(rl.getParent()!=null){
				this.removeAllViews();
			}
			if(this.getParent()!=null){
				this.removeFromWindowManager();
			}
			//Getting app orientation at runtime
			String orientation = aggregator.getAppOrientationAtRuntime();
			if(AdConfig.DEBUG)
				Log.d(TAG, "FiveStarView:: Orientation obtained at runtime for five star popup is: " + orientation);
			// Any value other than "landscape" is treated as portrait. A null orientation throws
			// here, and the catch below leaves initLayoutDone false.
			if(orientation.equals("landscape")){
				appOrientation = false;
			}
			else{
				appOrientation = true;
			}
			
			//Set layout parameters for the main layout
			LayoutParams rlp = new LayoutParams( LayoutParams.MATCH_PARENT, 
					LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			rl.setLayoutParams(rlp);
			
			//Initialize the child views
			initDummyView();
			initTitle();
			initCloseButton();			
			initLogoView();
			initMessage();
			initFiveStars();
			initOkButton();
			
			//Adding components to the layout
			rl.addView(dummyView1);
			rl.addView(titleView);
			rl.addView(closeButton);
			rl.addView(logoView);
			rl.addView(messageView);
			rl.addView(ratingBar);
			rl.addView(okButton);
			
			//Adding dummy view at the bottom for better appearance
			LayoutParams dummylp = new LayoutParams( LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);
			// Bottom spacer below the OK button, taller in portrait.
			dummylp.addRule(RelativeLayout.BELOW, okButton.getId());
			if(appOrientation){
				dummylp.topMargin = (int) Utility.dpToPxNew(context, 64);
			}
			else{
				dummylp.topMargin = (int) Utility.dpToPxNew(context, 10);
			}
			
			TextView dummyView = new TextView(context);
			dummyView.setText(" ");
			dummyView.setBackgroundColor(Color.TRANSPARENT);
			dummyView.setLayoutParams(dummylp);
			rl.addView(dummyView);
			
			this.addView(rl);
			this.setBackgroundColor(Color.TRANSPARENT);
			// getBackground is non-null here because the previous line just set a color
			// background.
			this.getBackground().setAlpha(220);
			// The view is added to the window hidden; addContentToLayout makes it visible on
			// display.
			this.setVisibility(View.GONE);
			
			//Adding the view to the window
			addToWindow();
			
			// Set only after addToWindow returns, so any failure leaves it false and the next
			// displayPopup tries the whole build again.
			initLayoutDone=true;
		}
		catch(Exception e){
			initLayoutDone=false;
			if(AdConfig.DEBUG){
				Log.d( TAG, "Exception occurred while creating layout for five star popup");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Private function for adding the view to the window manager
	 */
	private void addToWindow(){
		WindowManager wm = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE);
		// FLAG_NOT_FOCUSABLE keeps key events, including back, with the activity, which is why
		// onBackPressed is called from outside. FLAG_NOT_TOUCH_MODAL lets touches outside the
		// popup reach the windows behind it.
		WindowManager.LayoutParams params =
			new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT, 
					WindowManager.LayoutParams.TYPE_APPLICATION,
        			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
        			WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
        			WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
        			PixelFormat.TRANSLUCENT);
        params.gravity=Gravity.CENTER;
        wm.addView(this, params);
	}
	
	/**
	 * Private function for handling the initialization of the title view for the popup
	 */
	private void initTitle(){
		titleView.setTextColor(Color.BLACK);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		if(appOrientation){
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		}
		else{		
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27);
		}
		
		LayoutParams lpTitle = new LayoutParams( LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		if(appOrientation){	
			lpTitle.setMargins(0,(int) Utility.dpToPxNew(context, 30),0,(int) Utility.dpToPxNew(context, 40)); 
		}
		else{
			lpTitle.setMargins(0,(int) Utility.dpToPxNew(context, 5),0,(int) Utility.dpToPxNew(context, 5));
		}
		lpTitle.addRule(CENTER_HORIZONTAL);
		lpTitle.addRule(BELOW,dummyView1.getId());
		titleView.setLayoutParams(lpTitle);		
		// Ids 1, 2, 4, 10 and 11 tie the relative rules together; changing one means changing
		// every rule that anchors to it.
		titleView.setId(1);
	}
	
	/**
	 * Private function for handling initialization of the dummy view
	 */
	private void initDummyView(){
		LayoutParams dummylp1 = new LayoutParams( LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		// Replaces the instance made in the constructor, so every layout build uses a fresh top
		// spacer.
		dummyView1 = new TextView(context);
		dummyView1.setText(" ");
		dummyView1.setBackgroundColor(Color.TRANSPARENT);
		dummyView1.setLayoutParams(dummylp1);
		dummyView1.setId(11);
	}
	
	/**
	 * Handle the initialization of the close button of the popup
	 */
	private void initCloseButton(){
		LayoutParams lpCloseBtn = new LayoutParams( (int)Utility.dpToPxNew(context, 42),
				(int)Utility.dpToPxNew(context, 42)); 
		// Aligned to the right on the same row as the title, below the top spacer.
		lpCloseBtn.addRule(ALIGN_PARENT_RIGHT);
		lpCloseBtn.addRule(BELOW,dummyView1.getId());
		if(appOrientation){
			lpCloseBtn.rightMargin = (int) Utility.dpToPxNew(context, 20);
			lpCloseBtn.topMargin = (int) Utility.dpToPxNew(context, 22);
		} else{
			lpCloseBtn.rightMargin = (int) Utility.dpToPxNew(context, 28);
			lpCloseBtn.topMargin = (int) Utility.dpToPxNew(context, 3);
		}
		closeButton.setLayoutParams(lpCloseBtn);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					if (AdConfig.DEBUG) {
						Log.d(TAG,"Close Button Clicked, rate App popup");
					}
					aggregator.onRateAppClosed("user_closed");
				} catch(Exception e){
					if (AdConfig.DEBUG) {
						e.printStackTrace();
					}
					EventManager.logExceptionEvent(e,false,0);
				}
			}
		});		
	}
	
	/**
	 * Handles the initialization of the logo view for the App
	 */
	private void initLogoView(){
		//Getting the logo from the Manifest
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
			// If the package is not found, the logo stays empty and the layout is still built.
			ai = pm.getApplicationInfo(aggregator.PACKAGE_NAME, 0);
			int iconId = ai.icon;
			logoView.setImageResource(iconId);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		LayoutParams lpLogo = new LayoutParams( LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		lpLogo.addRule(BELOW,titleView.getId());
		if(appOrientation){
			lpLogo.setMargins( (int)Utility.dpToPxNew(context,48),
					(int)Utility.dpToPxNew(context, 10), (int) Utility.dpToPxNew(context,24),
					(int) Utility.dpToPxNew(context, 10));
		}
		else{
			lpLogo.setMargins( (int)Utility.dpToPxNew(context,48),
					(int) Utility.dpToPxNew(context, 5), (int)Utility.dpToPxNew(context, 24), 
					(int) Utility.dpToPxNew(context, 5));
		}
		this.logoView.setLayoutParams(lpLogo);
		logoView.setId(2);
		//Scaling the logo image relative to the device size.
		RelativeLayout.LayoutParams lpLogoView = (RelativeLayout.LayoutParams) logoView.getLayoutParams();
		// Measuring unconstrained gives the icon's natural size. The scale fits it into a sixth of
		// the screen. For a 1080x1920 px screen and a 192x192 icon: min(1080/1152, 1920/1152) =
		// 0.9375, giving 180x180 px. An icon measuring 0 gives 0 × Infinity = NaN, which casts to
		// 0 px.
		logoView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED); // the logo image's own size
		float width = logoView.getMeasuredWidth();
		float height = logoView.getMeasuredHeight();
		float scale = Math.min (Utility.deviceWidth(context)/(width * 6),
				Utility.deviceHeight(context)/(height * 6));
		lpLogoView.width = (int) (width * scale);
		lpLogoView.height = (int) (height * scale); 
		
		logoView.setLayoutParams (lpLogoView);
		logoView.setScaleType(ScaleType.FIT_CENTER);
	}
	
	/**
	 * Private function for handling the initialization of the popup message 
	 */
	private void initMessage(){
		if(appOrientation){
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		else{		
			messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
		}
		messageView.setTextColor(Color.BLACK);
		
		LayoutParams lpMessage = new LayoutParams( LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT); 
		lpMessage.addRule(BELOW,titleView.getId());
		// Placed to the right of the logo (id 2), level with it under the title.
		lpMessage.addRule(RelativeLayout.RIGHT_OF,logoView.getId());
		lpMessage.rightMargin = (int) Utility.dpToPxNew(context, 30);
		if(appOrientation){
			lpMessage.topMargin = (int) Utility.dpToPxNew(context, 10);
		}
		else{
			lpMessage.topMargin = (int) Utility.dpToPxNew(context, 5);
		}
		messageView.setLayoutParams(lpMessage);
	}
	
	private void initFiveStars() {
		LayoutParams lpratingBar = new LayoutParams( LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT); 
		lpratingBar.addRule(BELOW,logoView.getId());
		lpratingBar.addRule(CENTER_HORIZONTAL);
		if(appOrientation){
			lpratingBar.bottomMargin = (int) Utility.dpToPxNew(context, 20);
		}
		else{
			lpratingBar.bottomMargin = (int) Utility.dpToPxNew(context, 3);
		}
		ratingBar.setId( 10);
		ratingBar.setRating(0);
		ratingBar.setStepSize(1);
		ratingValue=0;
		ratingEnabled = false;
		ratingBar.setLayoutParams(lpratingBar);
		ratingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// The listener ignores fromUser, so programmatic setRating calls that change the
				// value also land here.
				ratingValue = rating;
				okButton.setVisibility(View.VISIBLE);
				// With step size 1 the rating is a whole number from 0 to 5, so only five stars
				// enables the store link.
				if(rating>4.5f){
					ratingEnabled = true;
				} else{
					ratingEnabled = false;
				}
			}
		});
	}
	
	public static void setRatingEnabled(boolean value) {
		ratingEnabled = value;
	}
	
	public static boolean isRatingEnabled() {
		return ratingEnabled;
	}
	
	/**
	 * Private function for handling the OK button of the popup
	 */       
	private void initOkButton(){
		if(appOrientation){
			okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		}
		else{
			okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		}
		okButton.setTypeface(Typeface.DEFAULT_BOLD);
		okButton.setTextColor(Color.WHITE);
		
		LayoutParams lpOkBtn = new LayoutParams( LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT); 
		lpOkBtn.addRule(BELOW,ratingBar.getId());
		lpOkBtn.addRule(CENTER_HORIZONTAL);
		if(appOrientation){
			lpOkBtn.setMargins( (int)Utility.dpToPxNew(context, 35),
					0, (int) Utility.dpToPxNew(context, 25),
					(int) Utility.dpToPxNew(context, 35));
		} else{
			lpOkBtn.setMargins ((int) Utility.dpToPxNew(context, 45),
									0,(int) Utility.dpToPxNew(context, 45),
									(int) Utility.dpToPxNew(context, 18));
		}
		okButton.setLayoutParams(lpOkBtn);
		okButton.setId( 4);
		okButton.setVisibility(View.INVISIBLE);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Posted so the rating, navigation and close callbacks run after the click has
				// been dispatched.
				viewHandler.post(new Runnable() {
					@Override
					public void run() {
						aggregator.onRateAppClicked(ratingValue);
						final String MARKET_COMPLETE_URL = "market://details?id="+ aggregator.PACKAGE_NAME;
						Uri marketUri = Uri.parse( MARKET_COMPLETE_URL);
						Intent marketIntent = new Intent( Intent.ACTION_VIEW, marketUri);
						// The store screen is not kept in the back stack.
						marketIntent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY);
						try{
							if(isRatingEnabled())
							{ 
								if (marketIntent.resolveActivity( context.getPackageManager()) != null) {
									context.startActivity(marketIntent);
								}
								else {
									// Thrown on purpose so a missing store app takes the same
									// web-store path as a failed launch.
									throw new ActivityNotFoundException(); // no store app: the web store below
								}
							}
							else{
								// The context must be an Activity for this cast.
								Utility.toastMsg((Activity) context, "Thank You!!");
							}						
						}
						catch(ActivityNotFoundException e){
							try{
								final String PLAYSTORE_COMPLETE_URL = "http://play.google.com/store/apps/details?id="+ 
										aggregator.PACKAGE_NAME;
								Uri url = Uri.parse(PLAYSTORE_COMPLETE_URL);
								Intent playstoreIntent = new Intent( Intent.ACTION_VIEW, url);
								playstoreIntent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY);
								// If nothing can open the web URL either, no screen opens, but
								// onRateAppClosed below still runs.
								if (playstoreIntent.resolveActivity( context.getPackageManager()) != null) {
									context.startActivity(playstoreIntent);
								}
							}
							catch(Exception ex){
								if(AdConfig.DEBUG)
									ex.printStackTrace();
								EventManager.logExceptionEvent(ex,false,0);
							}
						}
						// Reached after the store, web or toast branch, as long as no exception
						// other than ActivityNotFoundException escapes.
						aggregator.onRateAppClosed("user_clicked");
					}
				});
			}
		});
	}
	
	/**
	 * Getter function for app context
	 * @return the context the view was created with
	 */
	public Context getAppContext(){
		return context;
	}
	
	/**
	 * Getter function for view handler.
	 * @return the handler used for view updates
	 */
	public Handler getViewHandler(){
		return viewHandler;
	}
	
	/**
	 * Displays the five star popup on the screen
	 */
	@Override
	public void displayPopup() {
		// Only assignBitmapsAfterDownload sets this flag, so nothing shows until the three assets
		// have been decoded.
		if(areAssetsReady){
			if(!hasCustomView()){
			viewHandler.post(new Runnable() {
				@Override
				public void run() {
					try{
						// The layout is built lazily on the handler's thread the first time the
						// popup is shown.
						if(!initLayoutDone){
							initLayout();
						}
						// Rechecked because initLayout swallows its own exceptions.
						if(!initLayoutDone){
							return; // the layout could not be built: nothing shows
						}
						addContentToLayout();
						aggregator.onRateAppDisplayed();
						isActive=true;
					} catch(Exception e){
						if(AdConfig.DEBUG)
							e.printStackTrace();
						EventManager.logExceptionEvent(e,false,0);
					}
				}
			});
		}
		}else{
			if(AdConfig.DEBUG)
				Log.d(TAG, "Assets are not downloaded, hence not displaying the popup");
		}
	}

	/**
	 * Checks whether the popup assets are available, assigning them if present
	 * or triggering a download update otherwise.
	 */
	@Override
	public boolean arePopupAssetsReady(){
		// Once the assets are ready the files are not checked again.
		if(!areAssetsReady){
			if(assetsDownloadHelper.areAllAssetsPresent()){
				assignBitmapsAfterDownload();
			}else{
				assetsDownloadHelper.update();
			}
		}
		return areAssetsReady;
	}

	/**
	 * This popup never uses a custom view.
	 * @return always false
	 */
	private boolean hasCustomView(){
		return false;
	}
	
	/**
	 * Texts are fetched from the aggregator on every display, and the rating state starts again
	 * from zero.
	 */
	private void addContentToLayout() {
		messageView.setText(aggregator.getFiveStarMessage());
		titleView.setText(aggregator.getFiveStarTitle());
		okButton.setText(aggregator.getFiveStarButtonText());
		ratingBar.setRating(0);
		ratingValue=0;
		ratingEnabled = false;
		// Must come after setRating(0): resetting a nonzero rating fires the listener, which makes
		// the OK button visible again.
		okButton.setVisibility(View.INVISIBLE);
		this.setVisibility(View.VISIBLE);
		this.invalidate();
	}
	
	@Override
	public void exit(String reason){
		viewHandler.post(new Runnable() {	
			@Override
			public void run() {
				try{
					// Only hides the view. It stays in the window manager and initLayoutDone stays
					// true, so the next display reuses the layout.
					hideView();
					isActive=false;
				} catch(Exception e){
					if(AdConfig.DEBUG)
						e.printStackTrace();
					EventManager.logExceptionEvent(e,false,0);
				}
			}
		});
		// Logged before the posted hide has run.
		if(AdConfig.DEBUG)
			Log.d(TAG, "Rate App exited");
	}
	
	/**
	 * Hides the layout of the five star popup
	 */
	private void hideView(){
		this.setVisibility(View.GONE);
	}
	
	@Override
	public void onBackPressed() {
		aggregator.onRateAppClosed("user_closed");
	}
	
	/**
	 * Passes the caller's reason to the aggregator instead of "user_closed".
	 */
	public void onBackPressed(String exitType) {
		aggregator.onRateAppClosed(exitType);
	}

	/**
	 * Unlike removeFromWindowManager, this does not check getParent() first.
	 */
	public void removeFrom(WindowManager wm){
		wm.removeView(this);
		isActive=false;
	}
	
	/**
	 * Removes the View from Window manager
	 */
	@Override
	public void removeFromWindowManager() {
		if ( context != null) {
			WindowManager wm = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE);
			if (getParent() != null) {
				wm.removeView( this);
				isActive = false;
			}
		}
	}
	
	/**
	 * Returns whether the popup is currently active(poppedup) or not.
	 * @return true if the popup is active
	 */
	@Override
	public boolean isPopupActive(){
		return isActive;
	}
	
	@Override
	public void assignBitmapsAfterDownload() {
		// The indexes follow the order of ASSET_LIST: background, close button, OK button.
		// Reordering the list swaps the images.
		String[] assets = ASSET_LIST.split(",");
		Bitmap backgroudBitmap = Utility.getBitMapFromFile(AssetsAsyncDownloader.
						getLocalFileName(assets[0]));
		Bitmap closeButtonBitmap = Utility.getBitMapFromFile(AssetsAsyncDownloader.
						getLocalFileName(assets[1]));
		Bitmap okButtonBitmap = Utility.getBitMapFromFile(AssetsAsyncDownloader.
						getLocalFileName(assets[2]));
		
		// All three bitmaps must decode, otherwise the popup stays unavailable.
		if(backgroudBitmap!=null && 
			closeButtonBitmap!=null && 
			okButtonBitmap!=null
			){
			okButton.setBackgroundDrawable(new BitmapDrawable(okButtonBitmap));
			closeButton.setBackgroundDrawable(new BitmapDrawable(closeButtonBitmap));
			rl.setBackgroundDrawable(new BitmapDrawable(backgroudBitmap));
			areAssetsReady=true;
		}else{
			areAssetsReady=false;
		}
	}
}
