/*
 * Callback for the remove-ads purchase.
 */
package com.alvovan.lib.listeners;

public interface InAppPurchaseListener
{
	void onRemoveAdPurchased();
}
