/*
 * Tracks the remove-ads purchase and tells registered listeners when it succeeds. init must run
 * before getInstance, which otherwise returns null. purchaseRemoveAds records the activity and
 * feeds a result straight into the inner helper. The helper checks BillingService and either
 * notifies the listeners or shows a toast on the recorded activity.
 */
package com.alvovan.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.listeners.InAppPurchaseListener;
import com.alvovan.stubs.billing.BillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * The remove-ads purchase. The store's answer comes to InAppBillingHelper.handleActivityResult.
 */
public class InAppPurchaseManager
{
	public static final String REMOVE_ADS_SKU = "remove_ads";
	private static final int PURCHASE_REQUEST_CODE = 10001;
	private static InAppPurchaseManager instance;
	private final Context context;

	private final List<InAppPurchaseListener> listeners = new ArrayList<InAppPurchaseListener>();
	private final InAppBillingHelper billingHelper = new InAppBillingHelper();
	private Activity purchasingActivity;

	private InAppPurchaseManager(Context context)
	{
		// Keeping only the application context means the singleton holds no activity.
		this.context = context.getApplicationContext();
	}

	public static void init(Context context)
	{
		instance = new InAppPurchaseManager(context);
	}

	public static InAppPurchaseManager getInstance()
	{
		return instance;
	}

	public void registerInAppPurchaseListener(InAppPurchaseListener listener)
	{
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void unregisterInAppPurchaseListener(InAppPurchaseListener listener)
	{
		listeners.remove(listener);
	}

	public InAppBillingHelper getInAppBillingHelper()
	{
		return billingHelper;
	}

	public boolean isRemoveAdsPurchased()
	{
		return BillingService.isPurchased(context, REMOVE_ADS_SKU);
	}

	/**
	 * The store's purchase screen answers at once through the billing stand-in.
	 */
	public void purchaseRemoveAds(Activity activity)
	{
		purchasingActivity = activity;
		// Uses the private request code so that the helper accepts the result instead of returning
		// false.
		billingHelper.handleActivityResult(PURCHASE_REQUEST_CODE, Activity.RESULT_OK, null);
	}

	public class InAppBillingHelper
	{
		/**
		 * True when the result belongs to a purchase; a paid remove-ads purchase reaches the listeners.
		 */
		public boolean handleActivityResult(int requestCode, int resultCode, Intent intent)
		{
			if (requestCode != PURCHASE_REQUEST_CODE)
			{
				return false;
			}
			// RESULT_OK alone is not enough: BillingService must also report the SKU as purchased.
			if (resultCode == Activity.RESULT_OK && isRemoveAdsPurchased())
			{
				// Iterates over a copy so that a listener may unregister itself during the
				// callback.
				for (InAppPurchaseListener listener : new ArrayList<InAppPurchaseListener>(listeners))
				{
					listener.onRemoveAdPurchased();
				}
			}
			else if (purchasingActivity != null)
			{
				Toast.makeText(purchasingActivity, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
			}
			// Cleared after every handled result, so a later failure cannot toast on an old
			// activity.
			purchasingActivity = null;
			return true;
		}
	}
}
