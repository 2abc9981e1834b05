// Stand-in for the sky-box tracking device, which these machines don't have: it never tracks.
package com.norvelin.skysafari;

public class SkyBox
{
	private boolean trackingActive;

	public boolean isTrackingActive()
	{
		return trackingActive;
	}
}
