/*
 * Three public floats naming a mutable point, each starting at 0.
 */
package org.nortavo.livewallpapertulips.common;

public class Point3D {
    public float x;
    public float y;
    public float z;
}
