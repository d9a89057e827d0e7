package unnamed;

import java.util.ArrayList;

/**
 * Base class for list-based data feeds.
 */
public abstract class ListFeed extends BaseFeed {
    /**
     * The item list; subclasses replace it when a parse finishes.
     */
    protected ArrayList<?> items;
}
