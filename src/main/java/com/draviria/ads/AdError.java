/*
 * Holds the details of one failed ad request as five mutable strings: the error, its failure
 * reason, the ad unit type, the campaign type and the request id. The constructor sets all five at
 * once, and each then has a plain getter and setter with no null or value checks.
 */
package com.draviria.ads;

public class AdError {

	private String error;
	private String failureReason;
	private String adUnitType;
	private String campaignType;
	private String requestId;
	
	
	public AdError(String error, String failureReason, String adUnitType, String campaignType, String requestId) {
		super();
		this.error = error;
		this.failureReason = failureReason;
		this.adUnitType = adUnitType;
		this.campaignType = campaignType;
		this.requestId = requestId;
	}
	
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
	
	public String getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}
	
	public String getAdUnitType() {
		return adUnitType;
	}

	public void setAdUnitType(String adUnitType) {
		this.adUnitType = adUnitType;
	}
	
	public String getCampaignType() {
		return campaignType;
	}

	public void setCampaignType(String campaignType) {
		this.campaignType = campaignType;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	
}
