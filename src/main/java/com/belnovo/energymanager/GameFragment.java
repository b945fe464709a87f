/*
 * Hosts the game's web page in a WebView and links it to the hosting MainActivity in both
 * directions. onCreateView builds the page address from the activity's app version and its encoded
 * user, token and device ids, then keeps the view hidden until the page has finished and its
 * gameLoader function has been called. Page script calls into the app through WebAppInterface,
 * exposed as "Android", to store ids, ask for prices, buy, watch videos and log out. The fragment
 * answers by loading javascript: URLs into the same WebView. ma is only assigned in onCreateView,
 * so every other method needs the view to have been created first.
 */
package com.belnovo.energymanager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class GameFragment extends Fragment
{
    /**
     * Holds the full address, query included; shouldOverrideUrlLoading compares link hosts against
     * it.
     */
    private String gameUrl;
    public WebView webview;
    /**
     * Rebuilt from empty on every price injection, so old prices are not repeated.
     */
    String priceInject;
    /**
     * Set by logoutPrompt and cleared again two seconds later on the main thread.
     */
    boolean doubleBackToExitPressedOnce = false;
    private MainActivity ma;

    public GameFragment()
    {
        // Required empty public constructor
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_game, container, false);

        // The host must be a MainActivity, or this cast throws ClassCastException.
        ma = (MainActivity) getActivity();
        gameUrl = getResources().getString(R.string.game_url);
        // Uri.encode keeps ids from breaking the query string, so a user id of "a&b" is sent as
        // "a%26b" and does not start a new parameter.
        gameUrl += "?device=android&version=2&appVersion=" + ma.appVersion + "&user=" + Uri.encode(ma.getUserid()) + "&userToken=" + Uri.encode(ma.getUserToken()) + "&duid=" + Uri.encode(ma.getDeviceUid());
        ma.isGameLoaded = true;
        webview = view.findViewById(R.id.webView);
        // Kept hidden so the page is only shown once it has loaded; the delayed runnable in
        // onPageFinished makes it visible.
        webview.setVisibility(View.GONE);
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Handler handler = new Handler(Looper.getMainLooper());
                // Waits 100 ms after the page finishes before showing it and calling the page's
                // own gameLoader function, which the page must define.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        webview.setVisibility(View.VISIBLE);
                        webview.loadUrl("javascript: gameLoader();");
                    }
                }, 100);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String destination = request.getUrl().toString();
                if (destination.startsWith("internal://")) {
                    if (!request.getUrl().toString().replace("internal://", "").equals("rate")) {
                        String url = "https://games-backend.example/linkout.php?target=" + request.getUrl().toString().replace("internal://", "");
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                    }
                    return true;
                } else if (!Uri.parse(gameUrl).getHost().equals(request.getUrl().getHost())) {
                    // Pages of other hosts open outside, away from the game's bridge.
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    return true;
                } else {
                    // Same-host pages stay inside the WebView, where the "Android" bridge is still
                    // present.
                    return false;
                }
            }

            // Load errors are ignored, so a failed page still goes through the onPageFinished
            // path.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            }
        });
        webview.getSettings().setJavaScriptEnabled(true);
        // JavaScript is switched on just before, because the page reaches this bridge only from
        // script, as window.Android.
        webview.addJavascriptInterface(new WebAppInterface(), "Android");
        webview.getSettings().setDomStorageEnabled(true);
        webview.setFocusableInTouchMode(true);
        webview.setFocusable(true);
        webview.getSettings().setAllowContentAccess(true);
        webview.getSettings().setAllowFileAccess(true);
        webview.setHapticFeedbackEnabled(true);
        webview.setClickable(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.requestFocus();

        webview.loadUrl(gameUrl);
        webview.setWebChromeClient(new WebChromeClient() {
            // Leaves console messages to the default handling.
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });
        return view;
    }

    public void videoReward(int amount) {
        // Adds a random whole number from 0 to 998 to amount; for amount 10 and Math.random() 0.5
        // the sum 509.5 is truncated to 509.
        int ad = (int) (amount + Math.random() * 999);
        MessageDigest md = null;
        String ad_hash = "";
        try {
            md = MessageDigest.getInstance("SHA-256");
            // The digest covers the decimal text of ad followed by the fixed salt, encoded as
            // UTF-8.
            md.update((ad + "REWARD_SALT_PLACEHOLDER").getBytes("UTF-8"));
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                String hex = Integer.toHexString(0xff & digest[i]);
                // Pads single-digit bytes so every byte gives two characters, e.g. 0x0a becomes
                // "0a" and the full hash is 64 hex characters.
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            ad_hash = hexString.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // On failure ad_hash stays empty and the request below is still sent.
            Log.e("AD ERROR", "WAS", e);
        }
        Log.e("Video", ad_hash);
        // Passes the activity's videoType, the number and its hash to the page's Ajax function.
        webview.loadUrl("javascript:(function() { Ajax('yodo.php?reward=" + ma.videoType + "&ad=" + ad + "&adH=" + ad_hash + "','runme') })()");
        Log.e("AD WATCHED", "SO SOMETHING HAPPENED");
    }

    public void injectProductPrices() {
        // Bridge calls arrive on a WebView background thread, so the work is posted to the view's
        // own thread before loadUrl is used.
        webview.post(new Runnable() {
            @Override
            public void run() {
                priceInject = "";
                for (Map.Entry<String, String> entry : ma.iapPrices.entrySet()) {
                    // Dots are removed so a key such as "coins.100" targets the element
                    // #coins100_price.
                    String key = entry.getKey().replace(".", "");
                    priceInject += "$('#" + key + "_price').html('" + entry.getValue() + "'); ";
                }
                // With an empty price map this runs an empty function and changes nothing.
                webview.loadUrl("javascript:(function() { " + priceInject + "})()");
            }
        });
    }

    public void showPurchaseSuccess() {
        webview.loadUrl("javascript: popup('increase-success.php');");
    }

    /**
     * The page calls these methods on a WebView background thread, not on the main thread.
     */
    public class WebAppInterface {
        @JavascriptInterface
        public void webviewScroll() {

        }

        @JavascriptInterface
        public void setAppUserid(String userid, String gameUid) {
            ma.setGameUid(userid, gameUid);
            ma.setAFuserid(userid);
        }

        @JavascriptInterface
        public void setProductPrices() {
            injectProductPrices();
        }

        @JavascriptInterface
        public void loginReturn() {

        }

        @JavascriptInterface
        public void buyProduct(String sku) {
            // The page sends its own sku name, which is mapped to a store product through
            // ma.iapSkus.
            ma.launchPurchaseWindow(ma.iapSkus.get(sku));
        }

        @JavascriptInterface
        public void showAchieve(String achieve, String platformId) {
        }

        @JavascriptInterface
        public void logoutPrompt() {
            // Repeated prompts within the two-second window return at once.
            if (doubleBackToExitPressedOnce) {
                return;
            }

            doubleBackToExitPressedOnce = true;

            // The reset is posted to the main looper because this method runs on the bridge
            // thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }

        @JavascriptInterface
        public void doLogout() {
            userLogout();
        }

        @JavascriptInterface
        public void watchVideo(int videoId, boolean forceVideos) {
            // When forceVideos is false the request is dropped.
            if (forceVideos) {
                ma.watchVideo(videoId);
            }
        }
    }

    public void backPressAction() {
        try {
            // The page must define androidBackPress; exceptions, for example before the view
            // exists, are logged and swallowed.
            webview.loadUrl("javascript: androidBackPress();");
        } catch (Exception e) {
            Log.e("ERROR", "ERROR", e);
        }
    }

    public void userLogout() {
        // Clears the loaded flag and the stored login before signing out of Google and switching
        // to fragment 1.
        ma.isGameLoaded = false;
        ma.resetLogin();
        ma.googleSignOut();
        ma.openFragment(1, "loginFragment");
    }
}
