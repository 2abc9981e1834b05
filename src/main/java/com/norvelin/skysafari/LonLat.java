/*
 * A longitude and a latitude kept together as one mutable value.
 */
package com.norvelin.skysafari;

public class LonLat
{
	public double lon;
	public double lat;
}
