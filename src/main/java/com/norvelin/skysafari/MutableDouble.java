/*
 * Holds a double that a called method sets, as AAXYZToSpherical does.
 */
package com.norvelin.skysafari;

public class MutableDouble
{
	public double value;
}
