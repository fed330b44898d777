package com.torlerel.android.comp.comm;

/**
 * Tells the "Comm" component whether messages can be sent now.
 */
public interface IConnectivityInfo
{
	boolean checkConnectivity();
}
