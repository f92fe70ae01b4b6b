/*
 * Unity player activity for the game: getActivity returns the player's current activity to the
 * plug-in's helpers, and each activity result goes to the base class first, then to Twitter.
 */
package com.mivazo.screw;

import android.app.Activity;
import android.content.Intent;

import com.mivazo.screw.twitter.Twitter;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class Screw extends UnityPlayerActivity {
    public static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Twitter.onActivityResult(requestCode, resultCode, data);
    }
}
