/*
 * Offers an onReset hook that does nothing unless a subclass overrides it.
 */
package com.google.android.gms.ads.reward;

public class RewardAdapter
{
	public void onReset()
	{
	}
}
