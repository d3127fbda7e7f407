package com.google.android.gms.games.leaderboard;

/** Stand-in for Google Play games services (not served): a player's score. */
public class LeaderboardScore {
    private final long rawScore;

    public LeaderboardScore(long rawScore) {
        this.rawScore = rawScore;
    }

    public long getRawScore() {
        return rawScore;
    }
}
