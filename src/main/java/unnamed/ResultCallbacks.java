package unnamed;

/**
 * Holder of result callback types; WDTLocationService keeps a Tag.
 */
public class ResultCallbacks {

	/**
	 * It has no methods. It only gives a type to the value kept.
	 */
	public interface Tag {
	}
}
