package com.norvelin.skysafari;

import android.view.Gravity;

// The panel that a tap in the chart's top right corner opens: the selected object.
public class RightPopupController
{
	SkySafariActivity skySafari;

	public RightPopupController(SkySafariActivity skySafari)
	{
		this.skySafari = skySafari;
	}

	public void showRightPopupPanel()
	{
		LeftPopupController.showPopupPanel(skySafari, skySafari.statusLine.getText(), Gravity.TOP | Gravity.RIGHT);
	}
}
