/*
 * Empty class, used as the reward item type in RewardedAdInfo.
 */
package com.google.android.gms.ads.rewardinfo;

public class RewardStub
{
}
