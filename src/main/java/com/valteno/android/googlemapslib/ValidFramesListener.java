/*
 * Receives the valid frame times per layer, or notice that the request failed.
 */
package com.valteno.android.googlemapslib;

import java.util.ArrayList;
import java.util.HashMap;

interface ValidFramesListener 
{
	void onFramesValid(HashMap<String, ArrayList<String>> layers);
	void onRequestFailed();
}
