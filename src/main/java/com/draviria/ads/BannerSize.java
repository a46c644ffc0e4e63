/*
 * Holds a banner's width and height, with fixed presets, a size read from configuration, in-place
 * density scaling and a fit check.
 */
package com.draviria.ads;

public class BannerSize {

	private int width;
	private int height;
	
	public BannerSize(int width, int height){
		this.width = width;
		this.height = height;
	}
	public int getHeight() { return height; }
	private void setHeight(int height) { this.height = height; }
	
	private void setWidth(int width) { this.width = width; }
	public int getWidth() { return width; }
	
	/**
	 * Changes this object and returns it, cutting fractions: 320x50 at density 1.5 becomes 480x75,
	 * and 50 at 2.625 gives 131.
	 */
	public BannerSize scaleUpByDensity(float density){
		int w = (int) (getWidth() * density);
		int h = (int) (getHeight() * density);
		setWidth(w);
		setHeight(h);		
		return this;
	}
	
	public static BannerSize getSmallBannerSize(){ return new BannerSize(320, 50); }
	public static BannerSize getMediumBannerSize(){ return new BannerSize(468, 60); }
	public static BannerSize getLargeBannerSize(){ return new BannerSize(728, 90); }
	
	public static BannerSize getBannerSizeByDevice(){ return new BannerSize(AdConfig.BANNER_WIDTH, AdConfig.BANNER_HEIGHT); }
	
	/**
	 * Both dimensions must be no larger than the available ones, and equal sizes count as fitting.
	 */
	public static boolean doesFit(BannerSize availableSize, BannerSize imageSize){
		return (availableSize.getWidth() >= imageSize.getWidth()) && (availableSize.getHeight() >= imageSize.getHeight());
	}
}
