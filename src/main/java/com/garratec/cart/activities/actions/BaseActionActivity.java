/*
 * Prepares the deal and action an action screen works on, then keeps them in step with the shared
 * deal lists held by AppUtils. onCreate reads the selection from the launching Intent, finds the
 * deal's index in arrMyDeals or arrDeals by ad id, and picks the chosen action. getDealInfo asks
 * AdsManager for full ad details with this activity as the DataNotifier. The "AD_INFO" reply in
 * notify replaces dealDetail, writes it back into its list, and picks the action again. Subclasses
 * must call super.onCreate before using these fields.
 */
package com.garratec.cart.activities.actions;

import android.os.Bundle;

import com.garratec.cart.activities.deals.NearbyPushAdActivity;
import com.garratec.cart.managers.AdsManager;
import com.garratec.cart.models.AdAction;
import com.garratec.cart.models.DealDetail;
import com.garratec.cart.utils.AppUtils;
import com.garratec.cart.utils.DataNotifier;
import com.berrycart.BaseActivity;

/**
 * Base Action class for all actions. All action activities should extend this 
 * in order to get the info of Deal.
 *
 */

public class BaseActionActivity extends BaseActivity implements DataNotifier{
	
	public int mSelectedDealPosition;
	public int mSelectedActionPosition;
	public DealDetail dealDetail;
	public AdAction action;
	public boolean isFromMyDeals;
	public boolean isFromNearbyPushAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppUtils.getInstance(getApplicationContext()).getCurrentUser();
		
		// Positions default to -1, which every later check reads as "no selection"; the two flags
		// default to false, meaning the deal came from arrDeals.
		mSelectedDealPosition = getIntent().getIntExtra("deal_item_position", -1);
		dealDetail = (DealDetail) getIntent().getSerializableExtra("deal_item_extra");
		mSelectedActionPosition = getIntent().getIntExtra("action_item_position", -1);
		isFromMyDeals = getIntent().getBooleanExtra("from_my_deals", false);
		isFromNearbyPushAd = getIntent().getBooleanExtra("from_nearby_push_ad", false);
		
		// The Intent's position is only a starting value: each loop replaces it with the first
		// index whose ad id matches, so a list reordered since launch still maps to the right
		// entry. With no match, the Intent's value is kept.
		if(!isFromNearbyPushAd) {
			if (isFromMyDeals) {
				for (int i = 0; i < AppUtils.getInstance(getApplicationContext()).arrMyDeals.size(); i++) {
					if (AppUtils.getInstance(getApplicationContext()).arrMyDeals.get(i).getAd_id() == dealDetail.getAd_id()) {
						mSelectedDealPosition = i;
						break;
					}
				}
			}else{
				for (int i = 0; i < AppUtils.getInstance(getApplicationContext()).arrDeals.size(); i++) {
					if (AppUtils.getInstance(getApplicationContext()).arrDeals.get(i).getAd_id() == dealDetail.getAd_id()) {
						mSelectedDealPosition = i;
						break;
					}
				}
			}
		}else{
			// Only the push-ad path checks arrDeals for null and emptiness before searching; if
			// the check fails, the Intent's position stays.
			if (AppUtils.getInstance(getApplicationContext()).arrDeals != null && !AppUtils.getInstance(getApplicationContext()).arrDeals.isEmpty()) {
				for (int i = 0; i < AppUtils.getInstance(getApplicationContext()).arrDeals.size(); i++) {
					if (AppUtils.getInstance(getApplicationContext()).arrDeals.get(i).getAd_id() == dealDetail.getAd_id()) {
						mSelectedDealPosition = i;
						break;
					}
				}
			}
		}
		
		// The action is taken only when the index falls inside the deal's action list; otherwise
		// action keeps its previous value, which is null on first creation.
		if (mSelectedActionPosition != -1 && dealDetail != null && mSelectedActionPosition < dealDetail.getActions().size()) {
			action = dealDetail.getActions().get(mSelectedActionPosition);
		}
	}



	public void getDealInfo() {
		if (AppUtils.isNetworkAvailable(BaseActionActivity.this)) {
			if(dealDetail != null) {
				// The loading flag is set before the request and cleared in notify, whether or not
				// data arrives.
				dealDetail.setCurrenltyLoadingInfo(true);
				AdsManager adsManager = new AdsManager(BaseActionActivity.this, BaseActionActivity.this);
				adsManager.getAdInfoWithAdId(dealDetail.getAd_id()+"",true);
			}
		} else {
			AppUtils.showNetworkDialog(BaseActionActivity.this);
		}
	}


	

	@Override
	public void notify(Object type, Object data) {
		try {
			// A type that is not a String, or is null, throws here and ends in the catch below, so
			// nothing is updated.
			String notificationType = (String) type;
			
			if (notificationType.equals("AD_INFO")) {
				if (data != null) {
					dealDetail = (DealDetail) data;
					dealDetail.setInfoLoaded(true);
					dealDetail.setCurrenltyLoadingInfo(false);
					// Push-ad deals are not written back to either list, so NearbyPushAdActivity
					// learns of the update only through finishWithResult.
					if(!isFromNearbyPushAd) {
						if(isFromMyDeals){
							if(mSelectedDealPosition!= -1 && mSelectedDealPosition < AppUtils.getInstance(getApplicationContext()).arrMyDeals.size()){
								AppUtils.getInstance(getApplicationContext()).arrMyDeals.set(mSelectedDealPosition, dealDetail);
							}
						}
						else{
							if(mSelectedDealPosition!= -1 && mSelectedDealPosition < AppUtils.getInstance(getApplicationContext()).arrDeals.size()){
								AppUtils.getInstance(getApplicationContext()).arrDeals.set(mSelectedDealPosition, dealDetail);
							}
						}
					}
					if (mSelectedActionPosition != -1 && dealDetail != null && mSelectedActionPosition < dealDetail.getActions().size()) {
						action = dealDetail.getActions().get(mSelectedActionPosition);
					}
				} else {
					// With no data the deal is marked not loaded, so a screen that checks
					// isInfoLoaded in onResume, as PostToFacebookActivity does, requests it again.
					dealDetail.setInfoLoaded(false);
					dealDetail.setCurrenltyLoadingInfo(false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
		
	}

	 /**
	  * The updated deal goes back through NearbyPushAdActivity's static field rather than an
	  * activity result, and only for push-ad launches.
	  */
	 public void finishWithResult() {
		 if(isFromNearbyPushAd){
			 NearbyPushAdActivity.dealDetail = dealDetail;
		 }
		
	     finish();
	}
}
