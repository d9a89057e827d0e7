package unnamed;

/**
 * Declaration order sets the ordinal that comparisons rely on, so reordering changes priority
 * ranking.
 */
public enum Priority {
    LOW,
    NORMAL,
    HIGH,
    IMMEDIATE;

    /** Difference of the priority ordinals; an object that is not {@link Prioritized} counts as {@link #NORMAL}. */
    static <Y> int comparePriority(final Prioritized self, Y other) {
        Priority priority = NORMAL;
        if(other instanceof Prioritized) {
            priority = ((Prioritized)other).getPriority();
        }
        // Example: other HIGH (2) against this LOW (0) gives 2, so the higher-priority object
        // compares as greater.
        return priority.ordinal() - self.getPriority().ordinal();
    }
}
