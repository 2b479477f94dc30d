package org.nortavo.livewallpaperwatervr;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the system's part for a wallpaper engine, which Robolectric never attaches: whether the
 * engine shows the preview.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowEngine {
    public static boolean preview;

    @Implementation
    protected boolean isPreview() {
        return preview;
    }
}
