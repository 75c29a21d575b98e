package com.alvovan.stubs.billing;

import android.content.Context;

/**
 * Stand-in for the app store's billing service, which keeps the device's purchases. Every purchase
 * comes back unpaid; only a test's own call to setPurchased may make one paid.
 */
public class BillingService
{
	private static final String PURCHASES = "billing_service_purchases";

	public static void setPurchased(Context context, String sku)
	{
		context.getSharedPreferences(PURCHASES, Context.MODE_PRIVATE).edit().putBoolean(sku, true).commit();
	}

	public static boolean isPurchased(Context context, String sku)
	{
		return context.getSharedPreferences(PURCHASES, Context.MODE_PRIVATE).getBoolean(sku, false);
	}
}
