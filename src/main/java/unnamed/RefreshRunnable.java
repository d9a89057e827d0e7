/*
 * Runs one queued reload of its owner, but only when the owner is not cancelled and its pending
 * count is positive, which it decrements first.
 */
package unnamed;

class RefreshRunnable implements Runnable {

    final Loader owner;

    RefreshRunnable(Loader owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (!owner.isCancelled() && owner.pendingRefreshes.get() > 0) {
            owner.pendingRefreshes.getAndDecrement();
            owner.load();
        }
    }
}
