package unnamed;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * {@link Observable} implementations maintain a strong reference to
 * {@link Observer} objects. WeakObserver supports observing activities
 * using weak references. 
 * 
 */
public class WeakObserver implements Observer {

	public interface Listener {
		void onUpdate(Observable observable, Object arg);
	}

	/** The owner object for notifications */
	private WeakReference<Object> owner;
	private Listener listener;

	public WeakObserver(Object owner) {
		this.owner = new WeakReference<Object>(owner);
	}

	public final void subscribe(Observable observable, Listener listener) {
		
		// Only the first subscribe with a non-null observable takes effect. Later calls are
		// ignored, even for a different observable.
		if (null == this.listener) {

			if (null != observable) {
				this.listener = listener;
				observable.addObserver(this);
			}
		}
	}

	@Override
	public final void update(Observable observable, Object data) {

		// Once the owner is collected, the first notification unsubscribes this observer and drops
		// the listener without calling it.
		boolean clear = (owner == null) || (owner.get() == null);
		if (clear) {
			observable.deleteObserver(this);
			this.listener = null;
			this.owner = null;
		} else if (null != listener) {
			listener.onUpdate(observable, data);
		}
	}	
}
