package unnamed;

/**
 * Base of the prioritized async tasks (PriorityAsyncTask).
 */
public abstract class AsyncTaskBase<Params, Progress, Result> {
}
