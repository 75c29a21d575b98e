/*
 * Adds time and lives bonuses for challenge play to the base scoring. addBonusEntity snapshots the
 * player's remaining activity time and lives for the current photo, keeping one record per photo
 * index. calculateChallengeResults combines those records, or the player's global remaining time
 * and lives, into percentage bonuses added to the user score. challengeFailed zeroes every bonus.
 * addBonusEntity and calculateChallengeResults read mGamePlayer, which only the constructor taking
 * a player sets.
 */
package com.alvovan.lib.player.challenge;

import android.content.Context;

import com.alvovan.lib.player.ScoreCounter;
import com.alvovan.lib.repository.model.Game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChallengeScoreCounter extends ScoreCounter {


	/**
	 * Once set, it stays set, and calculateChallengeResults then skips all bonuses and totals.
	 */
	private boolean mIsChallengeFailed;

	/**
	 * Created lazily on the first addBonusEntity call, so it stays null if no record was made.
	 */
	private List<BonusEntity> mBonusEntities;
	private GamePlayerForChallengeMode mGamePlayer;

	public void challengeFailed() {
		mIsChallengeFailed = true;
	}


	public ChallengeScoreCounter(Game game, Context context) {
		super(game, context);
	}

	@Override
	public void addAdditionalGameResultInfo(HashMap<String, Object> objectHashMap) {
		// A null map is ignored. Unlike the base version, this neither computes nor stores a best
		// result.
		if (objectHashMap != null) {
			ResultEntity resultEntity = calculateChallengeResults();

			objectHashMap.put("totalUserTime", resultEntity.mTotalUserTime);
			objectHashMap.put("totalUserLives", resultEntity.mTotalUserLives);
			objectHashMap.put("totalMaxTime", resultEntity.mTotalMaxTime);
			objectHashMap.put("totalMaxLives", resultEntity.mTotalMaxLives);

			// Holds the raw count of correct puzzle moves and answers, as opposed to "score",
			// which is the percentage.
			objectHashMap.put("correctAnswers", resultEntity.mTotalUserScore);
			objectHashMap.put("totalScore", resultEntity.mTotalScore);
			objectHashMap.put("score", resultEntity.mUserScore);
		}
	}

	public ChallengeScoreCounter(GamePlayerForChallengeMode player, Context context) {
		super(player.getGame(), context);
		mGamePlayer = player;
	}

	/**
	 * Records the time and lives left for the current photo,
	 * replacing an earlier record for the same photo.
	 */
	public void addBonusEntity() {
		// Limits and amounts left stay zero for any activity mode that is off, so those records
		// add nothing to the sums.
		int livesLeft = 0;
		int livesLimit = 0;
		long timeLeft = 0;
		float activityLimit = 0;

		if (mGamePlayer.isLivesActivityChallengeModeActivated()) {
			livesLeft = mGamePlayer.getLivesLeft();
			livesLimit = mGamePlayer.getGame().getAlbum().getActivityLivesLimit();
		}

		if (mGamePlayer.isTimeActivityChallengeModeActivated()) {
			activityLimit = mGamePlayer.getActivityTimeLimit();
			timeLeft = mGamePlayer.getTimeLeft();
		}

		if (mBonusEntities == null) {
			mBonusEntities = new ArrayList<>();
		}

		BonusEntity bonusEntity = new BonusEntity(mGamePlayer.getCurrentPhotoIndex(), timeLeft, activityLimit, livesLeft, livesLimit);

		// Equality uses the photo index only. The remove-then-add therefore replaces an earlier
		// record for the same photo with the new values, now at the end of the list.
		boolean containsId = mBonusEntities.contains(bonusEntity);

		if (containsId) {
			mBonusEntities.remove(bonusEntity);
		}

		mBonusEntities.add(bonusEntity);
	}
	
	public ResultEntity calculateChallengeResults() {
		
		final int timeBonusMulitplier = 100;
		final int livesBonusMulitplier = 100;

        long totalUserTime = 0;
        float totalMaxTime = 0;
        int totalUserLives = 0;
        int totalMaxLives = 0;

        double timeBonus = 0;
        double livesBonus = 0;

		if (!(mIsChallengeFailed)) {

            if (mGamePlayer.isTimeGlobalChallengeModeActivated()) {
                totalUserTime = mGamePlayer.getTimeLeft();
                totalMaxTime = mGamePlayer.getGame().getAlbum().getGlobalTimeLimit();
                // Fraction of the global time left, so 30 of 60 gives 0.5, later worth 50 points.
                timeBonus = ((double)totalUserTime/totalMaxTime);
            }

            if (mGamePlayer.isLivesGlobalChallengeModeActivated()) {
                totalUserLives = mGamePlayer.getLivesLeft();
                totalMaxLives = mGamePlayer.getGame().getAlbum().getGlobalLivesLimit();
                livesBonus = (float)totalUserLives / totalMaxLives;
            }

            if (mGamePlayer.isTimeActivityChallengeModeActivated()) {

                if (mBonusEntities != null) {

                    // The per-photo sums are added onto any global totals taken above, and the
                    // resulting ratio replaces timeBonus.
                    for (BonusEntity bonusEntity:mBonusEntities) {
                        totalUserTime += bonusEntity.mTimeLeft;
                        totalMaxTime += bonusEntity.mMaxTime;
                    }

                    timeBonus = (totalUserTime/totalMaxTime);
                }
		    }

            if (mGamePlayer.isLivesActivityChallengeModeActivated()) {

                if (mBonusEntities != null) {

                    // Lives follow the same scheme, so 3 of 5 lives left across photos gives 0.6,
                    // later 60 points.
                    for (BonusEntity bonusEntity:mBonusEntities) {
                        totalUserLives += bonusEntity.mLivesLeft;
                        totalMaxLives += bonusEntity.mMaxLives;
                    }

                    livesBonus = ((float)totalUserLives/totalMaxLives);
                }
		    }

            // Ratios become points out of 100 each.
            timeBonus *= timeBonusMulitplier;
            livesBonus *= livesBonusMulitplier;
        }

        int totalUserScore = calculateTotalUserScore();
        int userScore = calculateUserScore();
        // Bonuses are truncated once, on the sum, so 70 + 50 + 66.67 gives 186. A failed challenge
        // yields just the user score.
        int totalScore = (int) (userScore + timeBonus + livesBonus);

        return new ResultEntity((int)timeBonus, (int)livesBonus, userScore, totalScore, totalUserScore, totalUserTime, totalMaxTime, totalUserLives, totalMaxLives);
	}

	public static class ResultEntity {

        public final long mTimeBonus;
        public final int mLivesBonus;
        public final int mTotalUserScore;
        public final int mUserScore;
        public final int mTotalScore; // formula: (score + time bonus + life bonus)
        public final int mTotalUserLives;
        public final int mTotalMaxLives;
        public final long mTotalUserTime;
        public final float mTotalMaxTime;

        @Override
        public String toString() {
            return "mTimeBonus: " + mTimeBonus + "\n" +
                    "mLivesBonus: " + mLivesBonus + "\n" +
                    "mTotalScore: " + mTotalScore + "\n" +
                    "mTotalUserScore: " + mTotalUserScore + "\n" +
                    "mUserScore: " + mUserScore + "\n" +
                    "mTotalUserLives: " + mTotalUserLives + "\n" +
                    "mTotalMaxLives: " + mTotalMaxLives + "\n" +
                    "mTotalUserTime: " + mTotalUserTime + "\n" +
                    "mTotalMaxTime: " + mTotalMaxTime + "\n";
        }


        /**
         * Takes userScore before totalScore and user time before user lives, unlike the field
         * declarations; callers must pass arguments in this order.
         */
        public ResultEntity(long mTimeBonus, int mLivesBonus, int mUserScore, int mTotalScore, int mTotalUserScore, long mTotalUserTime, float mTotalMaxTime, int mTotalUserLives, int mTotalMaxLives) {

            this.mTimeBonus = mTimeBonus;
            this.mLivesBonus = mLivesBonus;
            this.mTotalScore = mTotalScore;
            this.mUserScore = mUserScore;
            this.mTotalUserScore = mTotalUserScore;
            this.mTotalUserLives = mTotalUserLives;
            this.mTotalMaxLives = mTotalMaxLives;
            this.mTotalUserTime = mTotalUserTime;
            this.mTotalMaxTime =mTotalMaxTime;
        }
    }

    /**
     * Per-photo snapshot of remaining and maximum activity time and lives; mId holds the photo
     * index.
     */
    private static class BonusEntity {

        private final int mId;
        private final int mLivesLeft;
        private final long mTimeLeft;
        private final float mMaxTime;
        private final int mMaxLives;


        @Override
        public String toString() {
            return "mId: " + mId + "\n" +
                    "mTimeLeft: " + mTimeLeft + "\n" +
                    "mMaxTime: " + mMaxTime + "\n" +
                    "mLivesLeft: " + mLivesLeft + "\n" +
                    "mTotalUserScore: " + mMaxLives + "\n" +
                    "mMaxLives: ------------------------------------------------";
        }

        private BonusEntity(int mId, long mTimeleft, float mMaxTime, int mLivesLeft, int mMaxLives) {
            this.mId = mId;
            this.mLivesLeft = mLivesLeft;
            this.mTimeLeft = mTimeleft;
            this.mMaxTime =mMaxTime;
            this.mMaxLives = mMaxLives;
        }

        /**
         * Only mId decides equality, which lets addBonusEntity find and replace a photo's record.
         */
        @Override
        public boolean equals(Object o) {
            boolean result = false;

            if (o instanceof BonusEntity) {

                BonusEntity comparingBonus = (BonusEntity) o;

                if (this.mId == comparingBonus.mId) {
                    result = true;
                }
            }

            return result;
        }


        public int hashCode(Object o) {
            return (int) (this.mId + this.mLivesLeft + this.mTimeLeft + this.mMaxTime + this.mMaxLives);
        }
    }

}
