package org.nortavo.livewallpaperwatervr;

/**
 * Where head tracking comes from: the Cardboard head tracker, or the rotation or game rotation
 * vector sensor.
 */
public enum HeadtrackingMode {
    Google, Rotation, GameRotation
}
