/*
 * Declares an empty generic marker interface with no members to implement.
 */
package unnamed;

public interface PriorityMarker<T> { }
