package unnamed;

/**
 * Whether the app is inactive, in the background with UX active, or in the foreground.
 */
public enum AppState {
	/**
	 * Declaration order runs from least to most active, so ordinal() rises with activity.
	 */
	INACTIVE,
	BACKGROUND_UX_ACTIVE,
	FOREGROUND
}
