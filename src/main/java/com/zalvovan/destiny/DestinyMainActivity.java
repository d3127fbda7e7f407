package com.zalvovan.destiny;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.zalvovan.GooglePlus;
import com.zalvovan.Session;
import com.zalvovan.unity.NMGUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import nmss.app.NmssSa;

/**
 * Activity hosting the Unity player; every Play Games call first checks the shared client, and a
 * disconnected client makes Unity drop the Google connection.
 */
public class DestinyMainActivity extends NMGUnityPlayerActivity {
    static String TAG = ">>> GPGS : ";
    static int REQUEST_LEADERBOARD = 1000;
    public long LBScore = 0;
    public String PID = new String();

    public static final boolean TEST_MODE = false;

    Session session = null;
    public String mMainLeaderboardID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d( "MAIN ACTIVITY", ">> onCreate ! " );

        // Keep NmssSa.init ahead of super.onCreate so it is set up before the parent activity's
        // creation runs.
        NmssSa.getInstObj().init(this, null);
        super.onCreate(savedInstanceState);

        // Facebook Init
        FacebookSdk.sdkInitialize(getApplicationContext());

        Log.d( "MAIN ACTIVITY", "TEST_MODE : " + String.valueOf(TEST_MODE) );
    }

    protected void attachBaseContext(Context base) {
        Log.d( "MAIN ACTIVITY", ">> Call attachBaseContext ! " );
        super.attachBaseContext(base);
        // MultiDex.install needs the attached base context, so it must follow
        // super.attachBaseContext.
        MultiDex.install(this);
    }

    @Override
    protected void onResume() {
        // NmssSa is resumed here and paused in onPause before the parent's own handling in both
        // cases.
        NmssSa.getInstObj().onResume();

        super.onResume();
        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(getApplication(), FacebookSdk.getApplicationId());
    }

    @Override
    protected void onPause() {
        NmssSa.getInstObj().onPause();

        super.onPause();
    }

    public void LoginGame(){
        // Passes the current PID field, so set PID before calling.
        NmssSa.getInstObj().run(this.PID);
    }

    public String GetCertValue(String publicKey){
        return NmssSa.getInstObj().getCertValue(publicKey);
    }

    public void DetectAppFalsification(){
        NmssSa.getInstObj().detectApkIntgError(true, true );
    }

    // Android 버전 확인용함수
    public int getSdkVersion(){
        return Build.VERSION.SDK_INT;
    }

    public boolean isImmersiveModeSurport(){
        // Immersive mode needs API 19 (KitKat) or later.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) return true;
        else return false;
    }

    public void InitGPGS(String leaderboard_id) {
        Log.d(TAG, "Call InitGPGS : " + mMainLeaderboardID);

        // Every leaderboard call uses this ID, so call InitGPGS before SubmitScore,
        // ShowLeaderboard or AddScore.
        mMainLeaderboardID = leaderboard_id;
        // Kept so onActivityResult can forward results to the session; null until InitGPGS runs.
        session = Session.getInstance();

        Log.d( TAG, "InitGPGS : " + mMainLeaderboardID );
    }

    public void UnlockAchievement(String achievement_id) {
        GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
        if( googleApiClient == null ) {
            Log.d(TAG, "googleApiClient is null");
            return;
        }

        // A null client returns silently, but a disconnected one also asks Unity to disconnect
        // Google.
        if( !googleApiClient.isConnected() ) {
            Log.d(TAG, "googleApiClient is not connected");
            RequestDisconnect();
            return;
        }

        Log.d(TAG, "UnlockAchievement : " + achievement_id);
        Games.Achievements.unlock( googleApiClient, achievement_id );
    }

    public void ShowAchievement() {
        Log.d(TAG, "ShowAllAchievement");

        GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
        if( googleApiClient == null ) {
            Log.d(TAG, "googleApiClient is null");
            return;
        }

        if( !googleApiClient.isConnected() ) {
            Log.d(TAG, "googleApiClient is not connected");
            RequestDisconnect();
            return;
        }

        // Shares REQUEST_LEADERBOARD with showAllLeaderBoard, so onActivityResult treats both
        // screens alike.
        startActivityForResult(Games.Achievements.getAchievementsIntent(googleApiClient), REQUEST_LEADERBOARD);
    }

    public void SubmitScore(long score) {
        Log.d(TAG, "SubmitScore" + String.valueOf(score));

        GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
        if( googleApiClient == null ) {
            Log.d(TAG, "googleApiClient is null");
            return;
        }

        if( !googleApiClient.isConnected() ) {
            Log.d(TAG, "googleApiClient is not connected");
            RequestDisconnect();
            return;
        }


        // Sends the score as given; AddScore adds to the player's stored score instead.
        Games.Leaderboards.submitScore(googleApiClient, mMainLeaderboardID, score);
    }

    public void ShowLeaderboard(){
        Log.d(TAG, "ShowLeaderboard : " + mMainLeaderboardID);

        GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
        if( googleApiClient == null ) {
            Log.d(TAG, "googleApiClient is null");
            return;
        }

        if( !googleApiClient.isConnected() ) {
            Log.d(TAG, "googleApiClient is not connected");
            RequestDisconnect();
            return;
        }


        // Request code 0 is not REQUEST_LEADERBOARD, so a 10001 result from this screen does not
        // trigger RequestDisconnect.
        startActivityForResult(Games.Leaderboards.getLeaderboardIntent(googleApiClient, mMainLeaderboardID), 0);
    }

    public void showAllLeaderBoard(){
        GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
        if( googleApiClient == null ) {
            Log.d(TAG, "googleApiClient is null");
            return;
        }

        if( !googleApiClient.isConnected() ) {
            Log.d(TAG, "googleApiClient is not connected");
            RequestDisconnect();
            return;
        }


        startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(googleApiClient), REQUEST_LEADERBOARD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A 10001 result from the achievements or all-leaderboards screen makes Unity disconnect;
        // the result still reaches the session and the parent.
        if (REQUEST_LEADERBOARD == requestCode && 10001 == resultCode) {
            RequestDisconnect();
        }

        // Before InitGPGS the session is null, and results go only to the parent.
        if( session != null ){
            session.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void RequestDisconnect() {
        Log.d(TAG, "request disconnect");
        // Only notifies Unity; no client is disconnected here.
        UnityPlayer.UnitySendMessage("(singleton) NMSDKController", "DisconnectGoogle", "");
    }
    public void AddScore(long score) {
        LBScore = score;
        // Each call's callback adds its own amount, even when a later AddScore has changed LBScore.
        final long addedScore = score;

        Log.d(TAG, "AddScore : LBScore = " + LBScore);

        GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
        if (googleApiClient == null) {
            Log.d(TAG, "googleApiClient is null");
            return;
        }

        if (!googleApiClient.isConnected()) {
            Log.d(TAG, "googleApiClient is not connected");
            RequestDisconnect();
            return;
        }

        // Loads the current player's all-time public score on the main leaderboard.
        PendingResult<Leaderboards.LoadPlayerScoreResult> result =
                Games.Leaderboards.loadCurrentPlayerLeaderboardScore( googleApiClient,
                        mMainLeaderboardID,
                        LeaderboardVariant.TIME_SPAN_ALL_TIME,
                        LeaderboardVariant.COLLECTION_PUBLIC);

        result.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
            @Override
            public void onResult(Leaderboards.LoadPlayerScoreResult scoreResult) {
                LeaderboardScore storedScore = scoreResult.getScore();
                if( storedScore != null ) {
                    // Submit the pending score added to the player's current leaderboard score
                    long total = addedScore + storedScore.getRawScore();

                    Log.d( TAG, "AddScore : score = " + String.valueOf(storedScore.getRawScore()) );
                    // Example: an added 50 and a stored raw score of 1200 submit 1250; SubmitScore
                    // checks the connection again.
                    SubmitScore( total );
                }
                else{
                    // With no stored score yet, the added score alone is the player's first score.
                    Log.d( TAG, "AddScore : score is null !" );
                    SubmitScore( addedScore );
                }
            }
        });
    }

    public void TryRecord() {
    }

}
