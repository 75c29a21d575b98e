package com.alvovan.stubs.billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service. Every purchase comes back unpaid; only a test's own call
 * to setPurchased may make one paid.
 */
public class BillingService
{
	private static final Set<String> purchased = new HashSet<String>();

	public static synchronized void setPurchased(String sku)
	{
		purchased.add(sku);
	}

	public static synchronized boolean isPurchased(String sku)
	{
		return purchased.contains(sku);
	}
}
