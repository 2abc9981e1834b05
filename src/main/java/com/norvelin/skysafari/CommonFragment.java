package com.norvelin.skysafari;

import android.app.Fragment;
import android.app.FragmentManager;

// The base of the app's fragments, which stack over the chart.
public class CommonFragment extends Fragment
{
	// Pops the back stack down to the fragment named, which stays; a null name pops them all.
	public static void popToFragmentNamed(String name)
	{
		if (CommonActivity.currentActivity == null)
			return;

		FragmentManager fragmentManager = CommonActivity.currentActivity.getFragmentManager();
		fragmentManager.popBackStack(name, name == null ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
	}
}
