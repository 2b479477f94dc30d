// Stand-in for the objLoader model type (served by no registry),
// written for this project so its code runs.
package com.example.objLoader;

/** A loaded 3D model; empty here. */
public class TDModel {
}
