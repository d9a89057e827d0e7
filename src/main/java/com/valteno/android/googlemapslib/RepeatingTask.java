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
		
		// Posted on the main looper: the calling thread may be a pool thread that never loops.
		handler = new Handler(Looper.getMainLooper());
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
