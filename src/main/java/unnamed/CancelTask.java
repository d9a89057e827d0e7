/*
 * Times out its Loader owner: if the owner is still running and holds a timer, that timer is
 * cancelled and cleared before onTimedOut is called.
 */
package unnamed;

import java.util.TimerTask;

public class CancelTask extends TimerTask
{
	final Loader owner;

	public CancelTask(Loader parent)
	{
		super();
		this.owner = parent;
	}

	@Override
	public void run()
	{
		// Both fields are checked and the timer cleared under the owner's lock, so a timer already
		// cleared elsewhere means nothing happens.
		synchronized (owner)
		{
			if (owner.running && owner.timer != null)
			{
				owner.timer.cancel();
				owner.timer = null;
				
				owner.onTimedOut();
			}
		}
	}
}
