package unnamed;

/**
 * Base of the prioritized tasks (PriorityRunnableTask, PriorityAsyncTask's delegate).
 */
public class Worker {
}
