package org.nortavo.livewallpaperwatervr;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The stereo view's settings: lens distortion, head tracking, exit by tilt, sound, and the scene
 * settings it shares with the wallpaper, in the same file.
 */
public class VRPrefs extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(getPackageName());
        addPreferencesFromResource(R.xml.vr_prefs);
        addPreferencesFromResource(R.xml.scene_prefs);
    }
}
