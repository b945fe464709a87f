/*
 * Offers two ways to sign in. "Just play" builds a guest login from the device id: it encrypts a
 * fixed prefix plus the id with the activity's AES key and IV, hashes the same text with the
 * activity's salt, saves both through the activity and opens fragment 2. The Google button starts
 * the activity's sign-in intent, whose result goes back to the activity. shouldHideGoogleLogin
 * asks the backend whether to hide that button and, if so, also drops the confirmation dialog
 * before "just play".
 */
package com.belnovo.energymanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

public class LoginFragment extends Fragment
{
    private String userid, userToken;
    private MainActivity ma;
    /**
     * While true, "just play" first asks for confirmation; shouldHideGoogleLogin clears it.
     */
    public boolean showJustPlayAlert = true;
    public Button googleLogin;
    private RequestQueue queue;

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        ma = (MainActivity) getActivity();
        Button btnJustPlay = view.findViewById(R.id.justPlay);
        btnJustPlay.setOnClickListener((View v) -> {
            if (showJustPlayAlert) {
                AlertDialog justPlayAlert = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.just_play)
                        .setMessage(R.string.just_play_desc)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                justPlay();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

                // The buttons are fetched only after show(), because the dialog creates them when
                // it is shown.
                Button positiveButton = justPlayAlert.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negativeButton = justPlayAlert.getButton(AlertDialog.BUTTON_NEGATIVE);
                positiveButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_selector));
                negativeButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_selector));
            } else {
                justPlay();
            }
        });

        googleLogin = view.findViewById(R.id.googleLoginBtn);
        googleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent signInIntent = ma.mGoogleSignInClient.getSignInIntent();
                // Started from the activity, not the fragment, so the result reaches the activity
                // under ma.googleLoginCode.
                ma.startActivityForResult(signInIntent, ma.googleLoginCode);
            }
        });
        return view;
    }

    public void justPlay() {
        // A device id that is null or at most five characters long is refused with a toast and
        // nothing is saved.
        if (ma.deviceId == null || ma.deviceId.length() <= 5) {
            Toast.makeText(getContext(), R.string.just_play_error, Toast.LENGTH_LONG).show();
            return;
        }
        String playerInfo = "android_just_play789/22,3:" + ma.deviceId;
        userid = Java_AES_Cipher.encrypt(ma.AESKey, ma.AESInitVector, playerInfo);
        // The hash has no random part, so the same device id and salt always give the same token.
        userToken = Java_AES_Cipher.hash(playerInfo, ma.hashSalt);
        // Empty results are refused with a toast, and the login is neither saved nor opened.
        if (!(userid.length() > 0) || !(userToken.length() > 0)) {
            Toast.makeText(getContext(), R.string.just_play_error_uid, Toast.LENGTH_LONG).show();
            return;
        }
        // The login is stored before the game fragment opens, since the game page reads the ids
        // from the activity.
        ma.saveLogin(userid, userToken);
        ma.openFragment(2, "justPlay");
    }

    public void shouldHideGoogleLogin() {
        // Plain GET without a body; the answer must hold a boolean field named shouldHide.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://games-backend.example/api/shouldHideGoogleLogin.php", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing or non-boolean field throws, which is caught below and leaves the
                    // button and the dialog as they were.
                    final boolean shouldHide = response.getBoolean("shouldHide");
                    if (shouldHide) {
                        // INVISIBLE, not GONE, so the button keeps its space in the layout.
                        googleLogin.setVisibility(View.INVISIBLE);
                        showJustPlayAlert = false;
                    }
                } catch (Exception ex) {
                    Log.e("ERROR EX", "EX", ex);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged, so the Google button stays visible.
                Log.e("ERROR 1", "1", error);
            }
        });

        // Created on first use and reused for later calls.
        if (queue == null) queue = Volley.newRequestQueue(getContext());
        queue.add(jsonObjectRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The queue exists only if shouldHideGoogleLogin ran, so it is stopped only in that case.
        if (queue != null) queue.stop();
    }

}
