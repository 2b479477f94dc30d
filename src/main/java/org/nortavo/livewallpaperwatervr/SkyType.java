package org.nortavo.livewallpaperwatervr;

/**
 * Night skies draw stars behind moving clouds; the day sky scrolls one texture.
 */
public enum SkyType {
    Night, Day
}
