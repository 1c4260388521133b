package com.google.android.gms.ads.reward;

/**
 * Describes the attributes that represent a reward.
 */
public interface RewardItem {
    /**
     * Gets the reward amount.
     *
     * @return reward amount
     */
    int getAmount();

    /**
     * Gets the reward type.
     *
     * @return reward type
     */
    String getType();
}
