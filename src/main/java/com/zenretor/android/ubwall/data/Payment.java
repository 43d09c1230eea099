/*
 * Holds one payment transaction (smt_ keys) together with the subscription offer it belongs to
 * (smo_ keys), read from a single flat JSON object. The constructor is the only writer and every
 * field is then read through getters, so a Payment does not change after construction.
 */
package com.zenretor.android.ubwall.data;

import org.json.JSONObject;

public class Payment {
	
	//payment
    private long id = -1;
    private long gatewayID = -1;
    private String txnid = null;
    private String txnType = null;
    private String paymentType = null;
    private String payerID = null;
    private String payerFirstname = null;
    private String payerLastname = null;
    private long timestamp = -1;
    /**
     * The -1 start value never survives a successful construction, since smt_amount is required.
     */
    private float amount = -1;
    private String currency = null;
    private String status = null;
    private String pendingReason = null;
    private String merchantID = null;
    private long subscriptionID = -1;
    
    //subscription meta object and subscription meta object price point 
    private long smoID = -1;
    private long smosmpID = -1;
    private String smoName = null;
    private String smoDescription = null;
    private int smoValidity = -1;
    private int smoPrice = -1;
    private long smoStartDate = -1;
    private long smoExpiryDate = -1;
    private int promptOnActivation = -1;
    private String promoCodeClassID = null;
    private boolean smoEnabled = false;
    private int smoVisibility = -1;
    private boolean smoDefault = false;
    private String smoThumb = null;
    private String smoSmallImage = null;
    private String smoLargeImage = null;         
	
	/**
	 * All smt_ keys, plus smo_name and smo_price, are read unconditionally. A missing one makes
	 * its getter throw JSONException and no Payment is built; the remaining smo_ keys are
	 * optional.
	 */
	public Payment(JSONObject json) throws Exception {
	     
		// Each read is independent of the others, but the first missing required key stops
		// construction at that point.
		id = json.getLong("smt_id");
		gatewayID = json.getLong("smt_gatewayid");
		txnid = json.getString("smt_txnid");
		txnType = json.getString("smt_txntype");
		paymentType = json.getString("smt_paymenttype");
		payerID = json.getString("smt_payerid");
		payerFirstname = json.getString("smt_firstname");
		payerLastname = json.getString("smt_lastname");
		timestamp = json.getLong("smt_timestamp");
		// Read as double and narrowed to float, so an amount such as 19.99 is kept only to float
		// precision.
		amount = (float)json.getDouble("smt_amount");
		currency = json.getString("smt_currency");
		status = json.getString("smt_status");
		pendingReason = json.getString("smt_pendingreason");
		merchantID = json.getString("smt_merchantid");
		subscriptionID = json.getLong("smt_subscriptionid");
		
        //smo object
		if(json.has("smo_id") && !json.isNull("smo_id"))
			smoID = json.getLong("smo_id");
		
		// Optional smo_ keys use the has and isNull guard, so their absence leaves the default
		// instead of throwing.
		if(json.has("smo_smpid") && !json.isNull("smo_smpid"))
			smosmpID = json.getLong("smo_smpid");
		
		// smo_name is required even though the smo_ fields around it are optional.
		smoName = json.getString("smo_name");
		
		if(json.has("smo_description") && !json.isNull("smo_description"))
			smoDescription = json.getString("smo_description");
		
		if(json.has("smo_subscriptionvalidity") && !json.isNull("smo_subscriptionvalidity"))
			smoValidity = json.getInt("smo_subscriptionvalidity");
		
		// smo_price is read as an int, unlike smt_amount, so getInt truncates a fractional price:
		// 4.5 gives 4.
		smoPrice = json.getInt("smo_price");
		
		if(json.has("smo_startdate") && !json.isNull("smo_startdate"))
			smoStartDate = json.getLong("smo_startdate");
		
		if(json.has("smo_expirydate") && !json.isNull("smo_expirydate"))
			smoExpiryDate = json.getLong("smo_expirydate");
		
		if(json.has("smo_promptonactivation") && !json.isNull("smo_promptonactivation"))
			promptOnActivation = json.getInt("smo_promptonactivation");
		
		if(json.has("smo_promocodeclassid") && !json.isNull("smo_promocodeclassid"))
			promoCodeClassID = json.getString("smo_promocodeclassid");
		
		if(json.has("smo_enabled") && !json.isNull("smo_enabled"))
			smoEnabled = json.getInt("smo_enabled") == 0 ? false : true;
		
		if(json.has("smo_visibility") && !json.isNull("smo_visibility"))
			smoVisibility = json.getInt("smo_visibility");
		
		if(json.has("smo_isdefault") && !json.isNull("smo_isdefault"))
			smoDefault = json.getInt("smo_isdefault") == 0 ? false : true;
		
		if(json.has("smo_thumb") && !json.isNull("smo_thumb"))
			smoThumb = json.getString("smo_thumb");
		
		if(json.has("smo_smallimage") && !json.isNull("smo_smallimage"))
			smoSmallImage = json.getString("smo_smallimage");
		
		if(json.has("smo_largeimage") && !json.isNull("smo_largeimage"))
			smoLargeImage = json.getString("smo_largeimage");		     
	}	
	
    public long getId() {
    	return id;
    }
    
    public long getGatewayID() {
    	return gatewayID;
    }  
    
    public String getTxnid() {
    	return txnid;
    }     
    
    public String getTxnType() {
    	return txnType;
    }
    
    public String getPaymentType() {
    	return paymentType;
    }
    
    public String getPayerID() {
    	return payerID;
    }
    
    public String getPayerFirstname() {
    	return payerFirstname;
    }
    
    public String getPayerLastname() {
    	return payerLastname;
    }    
    
    public long getTimestamp() {
    	return timestamp;
    }
    
    public float getAmount() {
    	return amount;
    }
    
    public String getCurrency() {
    	return currency;
    }
    
    public String getStatus() {
    	return status;
    }
    
    public String getPendingReason() {
    	return pendingReason;
    } 
    
    public String getMerchantID() {
    	return merchantID;
    }  
    
    public long getSubscriptionID() {
    	return subscriptionID;
    }
    
    // --------------------------------------------------------------------------
    // Properties - SMO Object
    // --------------------------------------------------------------------------    
    public long getSmoID() {
    	// Returns -1 when smo_id was absent or null.
    	return smoID;
    }
    
    public long getSmosmpID() {
    	return smosmpID;
    } 
    
    public String getSmoName() {
    	return smoName;
    } 
    
    public String getSmoDescription() {
    	return smoDescription;
    }  
    
    public int getSmoValidity() {
    	return smoValidity;
    } 
    
    public int getSmoPrice() {
    	return smoPrice;
    }   
    
    public long getSmoStartDate() {
    	return smoStartDate;
    } 
    
    public long getSmoExpiryDate() {
    	// Both dates stay -1 when their keys are absent, so check for -1 before treating them as
    	// times.
    	return smoExpiryDate;
    }    
    
    public int getPromptOnActivation() {
    	return promptOnActivation;
    }   
    
    public String getPromoCodeClassID() {
    	return promoCodeClassID;
    } 
    
    public boolean isSmoEnabled() {
    	return smoEnabled;
    } 
    
    public int getSmoVisibility() {
    	return smoVisibility;
    }   
    
    public boolean isSmoDefault() {
    	return smoDefault;
    }  
    
    public String getSmoThumb() {
    	return smoThumb;
    }       
    
    public String getSmoSmallImage() {
    	return smoSmallImage;
    }   
    
    public String getSmoLargeImage() {
    	return smoLargeImage;
    }	      
}
