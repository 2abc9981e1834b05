package com.norvelin.skysafari;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

// The panel that a tap in the chart's top left corner opens: where the chart looks and how wide.
public class LeftPopupController
{
	SkySafariActivity skySafari;

	public LeftPopupController(SkySafariActivity skySafari)
	{
		this.skySafari = skySafari;
	}

	public void showLeftPopupPanel()
	{
		showPopupPanel(skySafari, skySafari.hudLine.getText(), Gravity.TOP | Gravity.LEFT);
	}

	// A panel at a corner of the chart that shows a text, until a touch outside it.
	static PopupWindow showPopupPanel(SkySafariActivity skySafari, CharSequence text, int gravity)
	{
		TextView view = new TextView(skySafari);
		view.setText(text);
		view.setPadding(24, 24, 24, 24);
		Utility.colorize(view, true, true);

		PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setOutsideTouchable(true);
		popup.showAtLocation(skySafari.chartView, gravity, 0, 0);
		return popup;
	}
}
