/*
 * Abstract base joining Worker and Runnable; subclasses supply run themselves.
 */
package unnamed;

public abstract class PriorityRunnableTask extends Worker implements Runnable { }
