/*
 * Builds the full-screen content of an interstitial ad as a vertical stack of title, image,
 * message and install-button row, with text sizes scaled from the device size against reference
 * dimensions in AdConfig. initContentLayout lays out the views inherited from ContentView. The
 * install button's click is handed to the parent view's handler, which finds the active ad wrapper
 * and either saves the click on the server or runs the parent's after-click handling. Any
 * exception in that work is logged through EventManager.
 */
package com.draviria.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.draviria.ads.events.EventManager;

public class InterstitialContentView extends ContentView
{	
	private final String TAG = InterstitialContentView.class.getSimpleName().toUpperCase();
	
	private LinearLayout blankLayout,installButtonContainer;
	
	InterstitialView parentView;
	/**
	 * Two image asset names joined by a comma in one string, handed back to the superclass through
	 * getAssetsList.
	 */
	private final String ASSET_LIST = "background_interstitial.png,green_button_interstitial.png";
	
	public InterstitialContentView(Context context,InterstitialView parent,Handler viewHandler)
	{
		super(context,viewHandler);
		parentView=parent;
	}

	@Override
	protected void initContentLayout() 
	{		
		super.initContentLayout();
		
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
		
		float standardWidth = AdConfig.NATIVEX_INTERSTITIAL_WIDTH_FOR_SCALING;
		float standardHeight = AdConfig.NATIVEX_INTERSTITIAL_HEIGHT_FOR_SCALING;
		// Taking the smaller ratio keeps scaled text within both dimensions. For example, with a
		// width ratio of 1.5 and a height ratio of 1.2, scale is 1.2, so the title becomes 38 *
		// 1.2 = 45.6 px.
		float scale = Math.min(Utility.deviceWidth(context) / standardWidth, Utility.deviceHeight(context) / standardHeight);
	
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 38 * scale);
		titleView.setTextColor(Color.WHITE);
		titleView.setGravity(Gravity.CENTER);

		// Each row gets zero height and a weight. With no weight sum set, the weights 3, 6, 3.2
		// and 1.8 total 14, so the image gets 6/14 of the free height.
		LinearLayout.LayoutParams lpTitle = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0, 3.0f);
		lpTitle.gravity = Gravity.CENTER_HORIZONTAL;
		titleView.setLayoutParams(lpTitle);

		LinearLayout.LayoutParams lpImage = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 6);
		lpImage.gravity = Gravity.CENTER;
		imageView.setLayoutParams(lpImage);
		
		LinearLayout.LayoutParams lpMessage = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0, 3.2f);
		lpMessage.gravity = Gravity.CENTER;
		messageView.setLayoutParams(lpMessage);
		messageView.setGravity(Gravity.CENTER);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 21 * scale);
		messageView.setTextColor(Color.WHITE);
		
		
		
		installButtonContainer = new LinearLayout(context);
		LinearLayout.LayoutParams lpInstallContainer = new LinearLayout.LayoutParams
				(LayoutParams.FILL_PARENT, 0, 1.8f);
		lpInstallContainer.gravity = Gravity.CENTER;
		
		installButtonContainer.setLayoutParams(lpInstallContainer);
		installButtonContainer.setOrientation(LinearLayout.HORIZONTAL);
		// Out of a weight sum of 5, the blank spacer takes 1 and the button takes 3. The button
		// therefore starts one fifth in from the left, and the last fifth stays empty.
		installButtonContainer.setWeightSum(5);
		
		blankLayout=new LinearLayout(context);
		LinearLayout.LayoutParams lpBlankLayout = new LinearLayout.LayoutParams
				(0, LayoutParams.FILL_PARENT, 1);
		 blankLayout.setLayoutParams(lpBlankLayout);
		
		LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(0, 
						LayoutParams.FILL_PARENT, 3.0f);
		lpButton.gravity = Gravity.CENTER;
		installButton.setGravity(Gravity.CENTER);
		installButton.setLayoutParams(lpButton);
		installButton.setText("INSTALL");
		installButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * scale);
		installButton.setTextColor(Color.WHITE);
		
		installButtonContainer.addView(blankLayout);
		installButtonContainer.addView(installButton);
		
		// The order of these calls sets the top-to-bottom order of the rows.
		addView(titleView);
		addView(imageView);
		addView(messageView);		
		addView(installButtonContainer);
		
	}
	
	@Override
	public void setInstallButtonClickListener() {
		installButton.setOnClickListener(new android.view.View.OnClickListener()
		{	
			// Kept on the listener and reassigned on every click from the parent's active wrapper.
			AdWrapper adWrap;
			
			@Override
			public void onClick(View v) 
			{	
				// With no parent view the click is ignored. Otherwise the work runs later on the
				// parent handler's thread, not inside onClick.
				if(parentView!=null)
					parentView.getViewHandler().post(new Runnable(){
						
						public void run()
						{
							try {
								adWrap=parentView.getActiveAdWrapper();
								
								if(adWrap!=null)
								{
									// When saving clicks is enabled, the parent plays its
									// animation until the server responds. Otherwise the
									// after-click handling runs at once.
									if(adWrap.getAdSupplier().isSaveClickEnabled())
									{
										adWrap.getAdSupplier().saveClickOnServer(adWrap);
										
										parentView.playAnimationTillResponse();
										
									}
									else
									{
										parentView.afterClickHandling();
									}
								}
								else
								{
									if(AdConfig.DEBUG)
										Log.d(TAG,"Active Ad Wrapper is null therefore doing nothing on Onclick of ContentView");

								}
							} catch (Exception e) {
								if(AdConfig.DEBUG)
									e.printStackTrace();
								EventManager.logExceptionEvent(e,false, 0);
							}
						}
					});
			}
		});
	}
	
	@Override
	protected String getAssetsList() {
		// Returns the two comma-separated asset names for this layout.
		return ASSET_LIST;
	}
}
