package nmss.app;

import android.app.Activity;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the security module (an outside anti-tamper service, not rebuilt): it keeps its
 * state (initialized, resumed, the logged-in player) and answers as an untampered install.
 */
public class NmssSa {
    private static final String TAG = "NmssSa";
    private static final NmssSa instance = new NmssSa();

    private Activity activity;
    private boolean resumed;
    private String playerId;

    public static NmssSa getInstObj() {
        return instance;
    }

    public void init(Activity activity, Object listener) {
        this.activity = activity;
        Log.i(TAG, "init " + activity.getClass().getName());
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public boolean isResumed() {
        return resumed;
    }

    public void run(String playerId) {
        this.playerId = playerId;
        Log.i(TAG, "run " + playerId);
    }

    public String getPlayerId() {
        return playerId;
    }

    /** A certificate value for the key: hex SHA-256 of the key and the package; empty before init. */
    public String getCertValue(String publicKey) {
        if (activity == null || publicKey == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((publicKey + activity.getPackageName()).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    public void detectApkIntgError(boolean checkSignature, boolean checkFiles) {
        Log.i(TAG, "integrity check (signature " + checkSignature + ", files " + checkFiles + "): no error");
    }
}
