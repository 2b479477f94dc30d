/*
 * Checks that the VR settings screen writes into the SharedPreferences file named after the
 * package, and that the Prefs getters read those stored strings back as typed values, a bridge
 * type of -1 included.
 */
package org.nortavo.livewallpaperwatervr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    @Test
    public void theVRScreenStoresIntoThePackageFileAndTheGettersParseListValues() {
        VRPrefs screen = Robolectric.buildActivity(VRPrefs.class).setup().get();
        // Mode 0 is MODE_PRIVATE; the file name must match the one the screen writes to for the
        // getters to see its values.
        SharedPreferences prefs = screen.getSharedPreferences(screen.getPackageName(), 0);

        ((CheckBoxPreference) screen.findPreference("exit_by_tilt")).setChecked(false);
        ((ListPreference) screen.findPreference("fisheye_quality")).setValue("0.75");
        ((ListPreference) screen.findPreference("headtracking_mode")).setValue("GameRotation");
        ((ListPreference) screen.findPreference("bridge_type")).setValue("-1");

        assertFalse(Prefs.getExitByTilt(prefs));
        assertEquals(0.75f, Prefs.getFisheyeQuality(prefs), 0f);
        assertEquals(HeadtrackingMode.GameRotation, Prefs.getHeadtrackingMode(prefs));
        assertEquals(-1, Prefs.getBridgeType(prefs));
        // No gate was set, so this is what the getter gives for an absent key.
        assertEquals("torii-red.pkm", Prefs.getGate(prefs));
    }
}
