/*
 * Async task that orders itself against others with Priority.comparePriority, taking its own
 * priority from the Worker it holds as delegate.
 */
package unnamed;

public abstract class PriorityAsyncTask<Params, Progress, Result>
        extends AsyncTaskBase<Params, Progress, Result>
        implements PriorityMarker<Object>, Prioritized {
    private final Worker delegate = new Worker();
    /**
     * Returns the other task's ordinal minus this task's, so against a HIGH task a NORMAL one
     * gives 2 - 1 = 1.
     */
    @Override public int compareTo(Object other) {
        return Priority.comparePriority(this, other);
    }
    @Override public Priority getPriority() {
        return ((Prioritized) getDelegate()).getPriority();
    }
    public <T extends PriorityMarker<Object> & Prioritized> T getDelegate() {
        return (T) delegate;
    }
}
