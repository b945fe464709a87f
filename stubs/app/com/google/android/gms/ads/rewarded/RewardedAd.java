// Stand-in for a rewarded video ad, an ad service that is not rebuilt here: showing it plays no
// video and grants the ad unit's reward at once.
package com.google.android.gms.ads.rewarded;

import android.os.Handler;
import android.os.Looper;

public class RewardedAd {
    public interface OnUserEarnedRewardListener {
        void onUserEarnedReward(int amount);
    }

    private final int rewardAmount;

    public RewardedAd(int rewardAmount) {
        this.rewardAmount = rewardAmount;
    }

    public void show(OnUserEarnedRewardListener listener) {
        // The Mobile Ads SDK's show also takes an Activity and hands its listener a RewardItem
        // rather than a bare amount.
        new Handler(Looper.getMainLooper()).post(() -> listener.onUserEarnedReward(rewardAmount));
    }
}
