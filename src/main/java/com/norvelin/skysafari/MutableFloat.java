/*
 * Holds a float that a called method can set as its output.
 */
package com.norvelin.skysafari;

public class MutableFloat
{
	public float value;
}
