package com.norvelin.skysafari;

// Shared by the app's views; ChartView implements it.
public interface Constants
{
}
