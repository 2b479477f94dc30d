package org.nortavo.livewallpapertulips.common;

/**
 * Which part of the surface a pass draws to: the whole wallpaper, or one eye of the stereo view.
 */
public enum ViewportMode {
    Wallpaper, Left, Right
}
