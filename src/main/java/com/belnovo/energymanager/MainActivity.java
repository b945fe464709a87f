/*
 * Hosts the app's screens in one container, which moves from a splash to a login or game fragment.
 * It also owns what those screens share: the saved login in the "login" preferences, the billing
 * client with its product details and prices, the Google sign-in client and a rewarded ad. A
 * successful sign-in result becomes an encrypted user id and a salted hash token, which are saved
 * before the game screen opens. Purchase and ad callbacks are passed on to the GameFragment that
 * must be showing in the container at that time, and so is the back key once the game has loaded.
 */
package com.belnovo.energymanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.appsflyer.AppsFlyerLib;
import com.belnovo.energymanager.managers.NotificationService;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MainActivity extends FragmentActivity {
    // The app's own secrets and product ids are not known here: placeholders.
    public static final String[] PRODUCT_IDS = {"com.belnovo.energymanager.energy_small", "com.belnovo.energymanager.energy_large"};
    public String AESKey = "AES_KEY_PLACEHOLDER";
    public String AESInitVector = "AES_IV_PLACEHOLD";
    public String hashSalt = "HASH_SALT_PLACEHOLDER";

    public String appVersion = BuildConfig.VERSION_NAME;
    public String deviceId;
    public boolean isGameLoaded = false;
    /**
     * The Google sign-in screen must be started with this request code, since onActivityResult
     * ignores any other.
     */
    public int googleLoginCode = 9001;
    public GoogleSignInClient mGoogleSignInClient;
    /**
     * Holds the id given to the last watchVideo call and is not reset when the reward arrives.
     */
    public int videoType;
    public String gameUid;
    /**
     * Both maps are keyed by product id and filled once in onCreate, so an id the store does not
     * return has no entry.
     */
    public Map<String, ProductDetails> iapSkus = new HashMap<>();
    public Map<String, String> iapPrices = new HashMap<>();

    private SharedPreferences prefs;
    private BillingClient billingClient;
    private final RewardedAd rewardedAd = new RewardedAd(1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The tests write a login into this same file before starting the activity.
        prefs = getSharedPreferences("login", MODE_PRIVATE);
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        mGoogleSignInClient = new GoogleSignInClient();
        // Built with the application context rather than this activity, and before the
        // notification click below is logged.
        NotificationService.getInstance(getApplicationContext());
        // Set when the activity is opened from a tapped notification, whose message id is then
        // logged as clicked.
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            NotificationService.logMessageClicked(getIntent().getStringExtra("messageId"));
        }

        // Every purchase result, paid or cancelled, arrives in onPurchasesUpdated.
        billingClient = new BillingClient(this::onPurchasesUpdated);
        for (ProductDetails product : billingClient.queryProductDetails(Arrays.asList(PRODUCT_IDS))) {
            iapSkus.put(product.getProductId(), product);
            iapPrices.put(product.getProductId(), product.getFormattedPrice());
        }

        // Runs only on a first start, because after a recreation the fragment manager restores the
        // shown fragment and replacing it would throw that screen away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new SplashFragment()).commit();
        }
    }

    /** 1 opens the login screen, 2 the game. Calls from the page's bridge come off the main thread. */
    public void openFragment(int which, String tag) {
        // Posts to the UI thread. Any value of which other than 2 gives the login screen, and tag
        // becomes the fragment's tag.
        runOnUiThread(() -> {
            Fragment fragment = which == 2 ? new GameFragment() : new LoginFragment();
            // Commits at once, so shownFragment() sees the new screen as soon as this runs, and
            // does not throw when the state was already saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment, tag).commitNowAllowingStateLoss();
            // shouldHideGoogleLogin runs after the synchronous commit, so the login fragment is
            // already attached by then.
            if (fragment instanceof LoginFragment) {
                ((LoginFragment) fragment).shouldHideGoogleLogin();
            }
        });
    }

    /**
     * Null when nothing is in the container yet.
     */
    private Fragment shownFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @Override
    public void onBackPressed() {
        // The game page handles back only after it has loaded. On any other screen the activity's
        // default runs and finishes it.
        if (isGameLoaded && shownFragment() instanceof GameFragment) {
            ((GameFragment) shownFragment()).backPressAction();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * "none" means no saved login, and getUserToken uses the same default.
     */
    public String getUserid() {
        return prefs.getString("userid", "none");
    }

    public String getUserToken() {
        return prefs.getString("userToken", "none");
    }

    /**
     * apply writes in the background but updates the in-memory preferences at once, so getUserid
     * sees the new value right away.
     */
    public void saveLogin(String userid, String userToken) {
        prefs.edit().putString("userid", userid).putString("userToken", userToken).apply();
    }

    /**
     * Also unregisters this device from the notification service, which the tests see as an
     * unregister request for the current game uid.
     */
    public void resetLogin() {
        prefs.edit().remove("userid").remove("userToken").apply();
        NotificationService.unregisterDevice();
    }

    /** The device id that the game gets as duid: made once for this install and kept across starts. */
    public String getDeviceUid() {
        // Example: the first call stores a random UUID under "deviceId2", and every later call,
        // also after a restart, returns that same string. The "" default is never reached after
        // the put, because apply updates the in-memory value at once.
        if (!prefs.contains("deviceId2")) {
            prefs.edit().putString("deviceId2", UUID.randomUUID().toString()).apply();
        }
        return prefs.getString("deviceId2", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled sign-in, or another request's result, leaves the login screen as it is.
        if (requestCode != googleLoginCode || resultCode != RESULT_OK) {
            return;
        }
        // Null when the result carries no account id, which also leaves the login screen showing.
        String accountId = mGoogleSignInClient.getSignedInAccountId(data);
        if (accountId == null) {
            return;
        }
        // Example: account "g-42" gives the player string "android_google_login789/22,3:g-42". The
        // saved user id is its AES encryption and the token is its hash with hashSalt, and the
        // game page later receives both in its URL.
        String playerInfo = "android_google_login789/22,3:" + accountId;
        saveLogin(Java_AES_Cipher.encrypt(AESKey, AESInitVector, playerInfo), Java_AES_Cipher.hash(playerInfo, hashSalt));
        openFragment(2, "gameFragment");
    }

    public void googleSignOut() {
        mGoogleSignInClient.signOut();
    }

    /**
     * Keeps the game's uid and gives it to the notification service as the user id that device
     * registration sends.
     */
    public void setGameUid(String userid, String gameUid) {
        this.gameUid = gameUid;
        NotificationService.getInstance(getApplicationContext()).setUserId(gameUid);
    }

    public void setAFuserid(String userid) {
        AppsFlyerLib.getInstance().setCustomerUserId(userid);
    }

    public void launchPurchaseWindow(ProductDetails product) {
        billingClient.launchBillingFlow(product);
    }

    /**
     * A null token means the purchase was cancelled.
     */
    private void onPurchasesUpdated(ProductDetails product, String purchaseToken) {
        if (purchaseToken == null) {
            Toast.makeText(this, R.string.purchase_cancelled, Toast.LENGTH_LONG).show();
            return;
        }
        // Consuming the token lets the same product be bought again, and only after that does the
        // game page show its success popup.
        billingClient.consume(purchaseToken, token -> ((GameFragment) shownFragment()).showPurchaseSuccess());
    }

    public void watchVideo(int videoId) {
        // Stored before the ad shows, so it is already set when the reward reaches the game.
        videoType = videoId;
        rewardedAd.show(amount -> ((GameFragment) shownFragment()).videoReward(amount));
    }
}
