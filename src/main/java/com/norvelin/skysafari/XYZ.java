/*
 * A point or direction in rectangular coordinates, as three public doubles.
 */
package com.norvelin.skysafari;

public class XYZ
{
	public double x;
	public double y;
	public double z;
}
