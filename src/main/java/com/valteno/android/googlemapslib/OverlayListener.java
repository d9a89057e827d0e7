/*
 * Receives a mosaic's frame times, then each composed frame bitmap with its index and bounds.
 */
package com.valteno.android.googlemapslib;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Calendar;

interface OverlayListener 
{
	void onDatesReady(ArrayList<Calendar> dates);
	void onBitmapReady(Bitmap bitmap, int tag, LatLngBounds bounds);
}
