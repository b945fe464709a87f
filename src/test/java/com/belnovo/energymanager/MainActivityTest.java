/*
 * Robolectric tests that drive MainActivity through its screens, the page's Android bridge and the
 * stubbed billing, sign-in and ad clients. For the whole class, a loopback HTTP server plays the
 * game backend, reached through a URL handler that sends https requests for games-backend.example
 * to it. A NotificationApiServer on port 8089 queues every notification API request it takes.
 * Before each test the NotificationService singleton is dropped, the queue and backend answer are
 * reset and ANDROID_ID is fixed, so no state from one test reaches the next. Helpers start the
 * activity past its splash, with or without a saved login, and read the WebView's last loaded URL
 * after idling the main looper.
 */
package com.belnovo.energymanager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerProperties;
import com.belnovo.energymanager.managers.NotificationService;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.sun.net.httpserver.HttpServer;

import notificationapi.NotificationApiServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The app must send this same token: the registration test checks api_token against it, and
     * the server refuses requests without it.
     */
    private static final String API_TOKEN = "NOTIFICATION_API_TOKEN_PLACEHOLDER";
    /**
     * Used as ANDROID_ID. It is long enough for just-play, whereas the five-character id in
     * justPlayWithTooShortDeviceIdShowsError is refused.
     */
    private static final String DEVICE_ID = "device-123456";
    private static HttpServer backend;
    /**
     * Written on the test thread and read on the server's handler thread. Null makes the backend
     * answer 500 with no body.
     */
    private static volatile String backendAnswer;
    /**
     * Counts served requests, so a test can wait until the app's hide-login check has had its
     * answer.
     */
    private static final AtomicInteger backendServed = new AtomicInteger();
    private static NotificationApiServer api;

    @BeforeClass
    public static void startServers() throws IOException {
        // The game's server answers on this machine: its host is led to this loopback backend.
        backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        backend.createContext("/api/shouldHideGoogleLogin.php", exchange -> {
            String answer = backendAnswer;
            // A length of -1 tells HttpServer there is no response body.
            exchange.sendResponseHeaders(answer == null ? 500 : 200, answer == null ? -1 : answer.length());
            if (answer != null) exchange.getResponseBody().write(answer.getBytes());
            exchange.close();
            // Counted only after close, so a test that sees the count knows the answer was already
            // sent.
            backendServed.incrementAndGet();
        });
        backend.start();
        // The factory can be set only once per JVM, which is why this runs in @BeforeClass.
        // Returning null for other protocols keeps the default handlers, so the plain http URL
        // built below does not come back through this handler.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Any other https host fails, so no test reaches the outside network.
                if (!"games-backend.example".equals(url.getHost())) throw new IOException("no outside network");
                return new URL("http://127.0.0.1:" + backend.getAddress().getPort() + url.getFile()).openConnection();
            }
        });
        api = new NotificationApiServer(8089, API_TOKEN);
    }

    @AfterClass
    public static void stopServers() {
        backend.stop(0);
        api.stop();
    }

    @Before
    public void reset() throws Exception {
        // Clears the singleton by reflection so each test's activity builds a new service.
        // Otherwise a setting such as setAllowNotifications(false), or a game uid, would carry
        // into the next test.
        Field instance = NotificationService.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        api.requests.clear();
        // By default the backend does not hide Google login.
        backendAnswer = "{\"shouldHide\":false}";
        backendServed.set(0);
        // Every test runs with DEVICE_ID unless it writes another id before starting the activity.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    private static MainActivity start() {
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 2100 ms passes the splash's switch, which startShowsSplashThenLoginWithoutSavedLogin
        // places after 2000 ms and by 2100 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        return ma;
    }

    private static MainActivity startLoggedIn() {
        // Saved before start, so the splash finds a login and opens the game. The "+" in "u+1"
        // checks the URL encoding that the game URL test expects as u%2B1.
        RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit()
                .putString("userid", "u+1").putString("userToken", "t1").commit();
        return start();
    }

    private static Fragment shown(MainActivity ma) {
        return ma.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static WebView webview(MainActivity ma) {
        return ((GameFragment) shown(ma)).webview;
    }

    private static GameFragment.WebAppInterface bridge(MainActivity ma) {
        // The object the game page calls as "Android". Tests call its methods directly, as the
        // page would.
        return (GameFragment.WebAppInterface) shadowOf(webview(ma)).getJavascriptInterface("Android");
    }

    private static String page(MainActivity ma) {
        // Idles first so that loadUrl calls posted to the main thread have run.
        shadowOf(getMainLooper()).idle();
        return shadowOf(webview(ma)).getLastLoadedUrl();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 5 seconds, idling the main looper each round because answers from
        // background threads are posted to it.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a gesture, enough for shouldOverrideUrlLoading to decide on the
        // URL alone.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void startShowsSplashThenLoginWithoutSavedLogin() {
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(ma) instanceof SplashFragment);
        // Still the splash at 2000 ms and the login screen by 2100 ms, so the switch falls between
        // the two.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(shown(ma) instanceof SplashFragment);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shown(ma) instanceof LoginFragment);
    }

    @Test
    public void justPlayConfirmedSavesEncryptedLoginAndOpensGame() {
        MainActivity ma = start();
        ma.findViewById(R.id.justPlay).performClick();
        // Confirms the just-play dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The just-play login is built from ANDROID_ID: the user id decrypts to this string, and
        // the token is its hash with hashSalt.
        String playerInfo = "android_just_play789/22,3:" + DEVICE_ID;
        assertEquals(playerInfo, Java_AES_Cipher.decrypt(ma.AESKey, ma.getUserid()));
        assertEquals(Java_AES_Cipher.hash(playerInfo, ma.hashSalt), ma.getUserToken());
        assertTrue(shown(ma) instanceof GameFragment);
    }

    @Test
    public void justPlayWithTooShortDeviceIdShowsError() {
        // A five-character id is refused, giving an error toast, no saved login and still the
        // login screen.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "12345");
        MainActivity ma = start();
        ma.findViewById(R.id.justPlay).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(ma.getString(R.string.just_play_error), ShadowToast.getTextOfLatestToast());
        assertEquals("none", ma.getUserid());
        assertTrue(shown(ma) instanceof LoginFragment);
    }

    @Test
    public void googleSignInSavesLoginOpensGameAndLogoutSignsOut() {
        MainActivity ma = start();
        ma.findViewById(R.id.googleLoginBtn).performClick();
        // The sign-in screen is only recorded, and the test answers it itself with receiveResult.
        ShadowActivity.IntentForResult signIn = shadowOf(ma).getNextStartedActivityForResult();
        assertEquals(ma.googleLoginCode, signIn.requestCode);
        // A cancelled result must leave the login screen showing.
        shadowOf(ma).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertTrue(shown(ma) instanceof LoginFragment);

        // A successful result carries the account id under the stub's extra.
        shadowOf(ma).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra(GoogleSignInClient.EXTRA_ACCOUNT_ID, "g-42"));
        shadowOf(getMainLooper()).idle();
        assertEquals("android_google_login789/22,3:g-42", Java_AES_Cipher.decrypt(ma.AESKey, ma.getUserid()));
        assertTrue(shown(ma) instanceof GameFragment);
        assertTrue(ma.mGoogleSignInClient.isSignedIn());

        // Logout signs out of Google, clears both saved values to "none" and returns to the login
        // screen.
        bridge(ma).doLogout();
        assertFalse(ma.mGoogleSignInClient.isSignedIn());
        assertEquals("none", ma.getUserid());
        assertEquals("none", ma.getUserToken());
        assertTrue(shown(ma) instanceof LoginFragment);
    }

    @Test
    public void backendHidesGoogleLoginAndJustPlayDialog() throws Exception {
        // With hiding on, the Google button turns invisible and just-play skips its dialog and
        // opens the game at once.
        backendAnswer = "{\"shouldHide\":true}";
        MainActivity ma = start();
        // Waits, since the backend's answer is handled off the main thread.
        waitFor(() -> ma.findViewById(R.id.googleLoginBtn).getVisibility() == View.INVISIBLE);
        ma.findViewById(R.id.justPlay).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shown(ma) instanceof GameFragment);
    }

    @Test
    public void backendNoOrFailedAnswerKeepsGoogleLoginAndJustPlayDialog() throws Exception {
        // Both an explicit false and a failed request (500) must keep the button and the dialog.
        for (String answer : new String[] {"{\"shouldHide\":false}", null}) {
            backendAnswer = answer;
            backendServed.set(0);
            MainActivity ma = start();
            waitFor(() -> backendServed.get() == 1);
            // The served count only shows that the backend answered. The pause gives the app time
            // to handle that answer before the main looper is idled.
            Thread.sleep(300);
            shadowOf(getMainLooper()).idle();
            assertEquals(View.VISIBLE, ma.findViewById(R.id.googleLoginBtn).getVisibility());
            ma.findViewById(R.id.justPlay).performClick();
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    @Test
    public void gameLoadsItsUrlShowsWhenFinishedAndLinksOut() {
        MainActivity ma = startLoggedIn();
        assertTrue(shown(ma) instanceof GameFragment);
        // Example: with user "u+1" and token "t1", the URL carries user=u%2B1 and userToken=t1,
        // together with device, version, the app version and the duid from getDeviceUid.
        assertEquals(ma.getString(R.string.game_url) + "?device=android&version=2&appVersion=1.4.6&user=u%2B1&userToken=t1&duid="
                + ma.getDeviceUid(), page(ma));
        // The WebView stays hidden while the page loads.
        assertEquals(View.GONE, webview(ma).getVisibility());

        WebViewClient client = shadowOf(webview(ma)).getWebViewClient();
        // Once the page has finished, the WebView shows within 100 ms and the page's gameLoader()
        // is called.
        client.onPageFinished(webview(ma), "");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, webview(ma).getVisibility());
        assertEquals("javascript: gameLoader();", page(ma));

        assertTrue(client.shouldOverrideUrlLoading(webview(ma), request("internal://shop")));
        Intent browser = shadowOf(ma).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://games-backend.example/linkout.php?target=shop", browser.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webview(ma), request("internal://rate")));
        assertNull(shadowOf(ma).getNextStartedActivity());
        // Backend pages stay in the WebView, while any other host is handed to a browser.
        assertFalse(client.shouldOverrideUrlLoading(webview(ma), request("https://games-backend.example/map.php")));
        assertTrue(client.shouldOverrideUrlLoading(webview(ma), request("https://elsewhere.example/page")));
        assertEquals("https://elsewhere.example/page", shadowOf(ma).getNextStartedActivity().getDataString());
    }

    @Test
    public void backInGameGoesToThePageElsewhereLeaves() {
        MainActivity ma = startLoggedIn();
        // In the loaded game, back is passed to the page's androidBackPress() and the activity
        // stays. On the login screen after logout, back finishes the activity.
        ma.onBackPressed();
        assertEquals("javascript: androidBackPress();", page(ma));
        assertFalse(ma.isFinishing());
        bridge(ma).doLogout();
        ma.onBackPressed();
        assertTrue(ma.isFinishing());
    }

    @Test
    public void pricesFromTheStoreReachThePage() {
        MainActivity ma = startLoggedIn();
        // Example: product "com.belnovo.energymanager.energy_small" loses its dots, and its price
        // is written into the element #combelnovoenergymanagerenergy_small_price.
        bridge(ma).setProductPrices();
        String page = page(ma);
        // Both product ids are in the billing stub's catalogue, so both have prices.
        assertEquals(MainActivity.PRODUCT_IDS.length, ma.iapPrices.size());
        for (String sku : MainActivity.PRODUCT_IDS) {
            assertTrue(page, page.contains("$('#" + sku.replace(".", "") + "_price').html('" + ma.iapPrices.get(sku) + "');"));
        }
    }

    @Test
    public void purchaseIsCancelledUnlessPaidThenConsumedWithSuccessPopup() {
        MainActivity ma = startLoggedIn();
        String loaded = page(ma);
        // The billing stub cancels an unpaid purchase, which gives a toast and no change to the
        // page.
        bridge(ma).buyProduct(MainActivity.PRODUCT_IDS[0]);
        assertEquals(loaded, page(ma));
        assertEquals(ma.getString(R.string.purchase_cancelled), ShadowToast.getTextOfLatestToast());

        // Pays for the next purchase only. That purchase is then consumed and the page shows its
        // success popup.
        BillingClient.payNextPurchase();
        bridge(ma).buyProduct(MainActivity.PRODUCT_IDS[0]);
        assertEquals("javascript: popup('increase-success.php');", page(ma));
    }

    @Test
    public void watchedVideoSendsTheHashedRewardOnlyWhenForced() {
        MainActivity ma = startLoggedIn();
        String loaded = page(ma);
        // Without the force flag, the watched video sends nothing to the page.
        bridge(ma).watchVideo(7, false);
        assertEquals(loaded, page(ma));

        bridge(ma).watchVideo(7, true);
        // With the flag, the page gets an Ajax call with the reward id 7, an ad number and that
        // number's hash.
        Matcher reward = Pattern.compile("Ajax\\('yodo.php\\?reward=7&ad=(\\d+)&adH=(\\w+)','runme'\\)").matcher(page(ma));
        assertTrue(reward.find());
        // adH must be the hash of the fixed reward string salted with the ad number the page
        // received.
        assertEquals(Java_AES_Cipher.hash("REWARD_SALT_PLACEHOLDER", reward.group(1)), reward.group(2));
    }

    @Test
    public void tokenAndGameUserIdRegisterTheDeviceAndLogoutUnregistersIt() throws Exception {
        MainActivity ma = startLoggedIn();
        // A push token, followed by a game uid set through the bridge, leads to one register
        // request carrying both.
        Robolectric.setupService(NotificationService.class).onNewToken("fcm-token");
        // Also sets AppsFlyer's customer user id to the first argument.
        bridge(ma).setAppUserid("player-1", "42");
        assertEquals("player-1", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));

        Map<String, String> register = api.requests.poll(5, TimeUnit.SECONDS);
        assertEquals("/api/register-device", register.get("path"));
        assertEquals("42", register.get("user_id"));
        assertEquals("fcm-token", register.get("token"));
        assertEquals("1", register.get("type"));
        assertEquals("27", register.get("app_version"));
        assertEquals(API_TOKEN, register.get("api_token"));
        assertTrue(register.containsKey("device_id"));
        assertEquals(TimeZone.getDefault().getID(), register.get("timezone"));

        // Logout sends an unregister request for the same game uid, and nothing else follows it.
        bridge(ma).doLogout();
        Map<String, String> unregister = api.requests.poll(5, TimeUnit.SECONDS);
        assertEquals("/api/unregister-device", unregister.get("path"));
        assertEquals("42", unregister.get("user_id"));
        assertNull(api.requests.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void disallowedNotificationsRegisterNothing() throws Exception {
        MainActivity ma = startLoggedIn();
        // With notifications disallowed, neither the token nor the game uid leads to a register
        // request.
        NotificationService.getInstance(ma).setAllowNotifications(false);
        Robolectric.setupService(NotificationService.class).onNewToken("fcm-token");
        bridge(ma).setAppUserid("player-1", "42");
        assertNull(api.requests.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void messageIsShownAndLoggedDeliveredAndItsTapLoggedClicked() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Feeds a pushed message as FCM extras: message id, title and body.
        Robolectric.setupService(NotificationService.class).handleIntent(new Intent().putExtra("google.message_id", "m-1")
                .putExtra("gcm.notification.title", "Energy").putExtra("gcm.notification.body", "Your plant is ready"));
        // The message is shown as notification 0 on the default channel and logged as delivered
        // with its id.
        Notification notification = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("fcm_default_channel", notification.getChannelId());
        assertEquals("Energy", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your plant is ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Map<String, String> delivered = api.requests.poll(5, TimeUnit.SECONDS);
        assertEquals("/api/log-message-delivered", delivered.get("path"));
        assertEquals("m-1", delivered.get("id"));

        // The tap intent opens MainActivity with the message id. Starting the activity from it
        // logs a click through the fromNotification branch of onCreate.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        Map<String, String> clicked = api.requests.poll(5, TimeUnit.SECONDS);
        assertEquals("/api/log-message-clicked", clicked.get("path"));
        assertEquals("m-1", clicked.get("id"));
    }

    @Test
    public void cipherRoundTripsPadsShortKeysAndHashesSaltFirst() {
        // Key "key" is shorter than 16 characters. Decrypting with "key0000000000000" gives the
        // same text, so short keys are padded with '0' characters up to 16.
        String sealed = Java_AES_Cipher.encrypt("key", "0123456789abcdef", "player:1");
        assertEquals("player:1", Java_AES_Cipher.decrypt("key", sealed));
        assertEquals("player:1", Java_AES_Cipher.decrypt("key0000000000000", sealed));
        // The fixed digest pins both the digest and the salt-first order: hash("c", "ab") digests
        // "ab" followed by "c".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Java_AES_Cipher.hash("c", "ab"));
    }
}
