/*
 * Shows the wallpaper's settings from two preference resources and offers static readers that turn
 * stored values into the types the renderer uses. Each getter supplies its own default when a key
 * is absent. List values are parsed from strings, so stored text that is not a number or an enum
 * name makes the getter throw. Only the saved rotation is written back.
 */
package org.nortavo.livewallpaperwatervr;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen, and the getters every part reads the settings through. All
 * settings live in the private file named after the package; lists store their values as text.
 */
public class Prefs extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file is named before any resource is added, so this screen edits the same file
        // WaterRenderer opens by the package name.
        getPreferenceManager().setSharedPreferencesName(getPackageName());
        addPreferencesFromResource(R.xml.prefs);
        // VRPrefs appends the same scene resource, so both screens edit the same scene keys.
        addPreferencesFromResource(R.xml.scene_prefs);
    }

    public static boolean getDoubleTap(SharedPreferences prefs) {
        return prefs.getBoolean("doubletap", false);
    }

    public static boolean getAutoRotate(SharedPreferences prefs) {
        return prefs.getBoolean("autorotate", false);
    }

    public static boolean getVignette(SharedPreferences prefs) {
        return prefs.getBoolean("vignette", false);
    }

    public static boolean getZoom(SharedPreferences prefs) {
        return prefs.getBoolean("zoom", false);
    }

    public static boolean getLensFlare(SharedPreferences prefs) {
        return prefs.getBoolean("lensflare", true);
    }

    /**
     * 0 bridge, 1 pier, -1 neither.
     */
    public static int getBridgeType(SharedPreferences prefs) {
        // The string is parsed on every call; a missing key gives 0.
        return Integer.parseInt(prefs.getString("bridge_type", "0"));
    }

    public static boolean getBoats(SharedPreferences prefs) {
        return prefs.getBoolean("boats", true);
    }

    /**
     * Every how many floating lanterns one is drawn; 0 draws none.
     */
    public static int getFloatingType(SharedPreferences prefs) {
        // setFloatingType passes this straight to the draw divider, so "2" draws only the lanterns
        // at even indices.
        return Integer.parseInt(prefs.getString("floating_type", "1"));
    }

    public static int getFlyingType(SharedPreferences prefs) {
        // The same divider rule, applied to the flying lanterns through setFlyingType.
        return Integer.parseInt(prefs.getString("flying_type", "1"));
    }

    /**
     * The gate's texture file, or "-" for no gate.
     */
    public static String getGate(SharedPreferences prefs) {
        // Returned raw; the renderer appends it to "textures/" when the gate reloads.
        return prefs.getString("gates_type", "torii-red.pkm");
    }

    /**
     * 0..3, or -1 to follow the time of day.
     */
    public static int getScene(SharedPreferences prefs) {
        // -1 makes setScene turn on time-of-day selection; any other value indexes the four scene
        // presets directly.
        return Integer.parseInt(prefs.getString("scene", "0"));
    }

    public static boolean getFisheye(SharedPreferences prefs) {
        return prefs.getBoolean("fisheye", true);
    }

    public static float getFisheyeQuality(SharedPreferences prefs) {
        // The eye framebuffer is scaled by this; for example, 0.75 on 1920x1080 gives 720x810.
        return Float.parseFloat(prefs.getString("fisheye_quality", "1.0"));
    }

    public static HeadtrackingMode getHeadtrackingMode(SharedPreferences prefs) {
        // The stored text must match a constant name exactly, such as "GameRotation".
        return HeadtrackingMode.valueOf(prefs.getString("headtracking_mode", HeadtrackingMode.Google.name()));
    }

    public static boolean getExitByTilt(SharedPreferences prefs) {
        return prefs.getBoolean("exit_by_tilt", true);
    }

    public static boolean getSound(SharedPreferences prefs) {
        return prefs.getBoolean("sound", true);
    }

    public static float getSavedRotation(SharedPreferences prefs) {
        return prefs.getFloat("saved_rotation", 0f);
    }

    public static void setSavedRotation(SharedPreferences prefs, float angle) {
        // apply does not wait for the disk write, so the preview can call this every 30 frames
        // from the draw thread.
        prefs.edit().putFloat("saved_rotation", angle).apply();
    }
}
