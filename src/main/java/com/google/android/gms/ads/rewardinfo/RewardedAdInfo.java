/*
 * Holds a reward item and an ad unit ID, exposed only through getters.
 */
package com.google.android.gms.ads.rewardinfo;

public class RewardedAdInfo
{
	private RewardStub rewardItem;
	private String adUnitId;

	public RewardStub getRewardItem()
	{
		return this.rewardItem;
	}

	public String getAdUnitId()
	{
		return this.adUnitId;
	}
}
