package org.nortavo.livewallpapertulips.common;

import android.content.Context;

import com.example.objLoader.TDModel;

/**
 * What a renderer may ask of the wallpaper or view that hosts it.
 */
public interface IWallpaper {
    Context getContext();

    int getSurfaceWidth();

    int getSurfaceHeight();

    TDModel getModelTest();
}
