package com.valteno.android.googlemapslib;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts task on a new thread after delayMillis, then again every periodMillis, with no way to
 * stop.
 */
class RepeatingTask
{
	private Handler handler;
	private Runnable task;
	private long periodMillis;
	
	public RepeatingTask(Runnable task, long periodMillis, long delayMillis)
	{
		this.task = task;
		this.periodMillis = periodMillis;
		
		// A Handler needs a Looper on the calling thread, so one is prepared here if missing; the
		// thread is never made to loop.
		if (Looper.myLooper() == null)
			Looper.prepare();
		handler = new Handler();
		handler.postDelayed(repeater, delayMillis);
	}
	
	private Runnable repeater = new Runnable()
	{
		@Override
		public void run()
		{
			new Thread(task).start();
			handler.postDelayed(repeater, periodMillis);
		}
	};
}
