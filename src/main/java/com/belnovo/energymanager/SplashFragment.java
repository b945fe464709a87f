/*
 * Shows the splash layout, reads the user id and token from the hosting MainActivity when the view
 * is created, then after 2100 ms on the main thread opens screen 1 with tag "loginFragmentTag" if
 * either value is empty or "none", otherwise screen 2 with tag "gameFragment".
 */
package com.belnovo.energymanager;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SplashFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_splash, container, false);

        // The cast assumes the fragment is hosted by MainActivity; both values are read once here,
        // not when the delay ends.
        MainActivity mainActivity = ((MainActivity) getActivity());

        String userid =mainActivity.getUserid();
        String userToken =mainActivity.getUserToken();


        Handler handler= new Handler(Looper.getMainLooper());

        handler.postDelayed(() -> {
            if(userid.isEmpty() ||userid.equals("none") || userToken.isEmpty() ||userToken.equals("none"))
                mainActivity.openFragment(1 ,"loginFragmentTag");
            else
                mainActivity.openFragment(2,"gameFragment");

        }, 2100);
        return rootView;
    }
}
