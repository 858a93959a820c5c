package detective.engine;

/**
 * Callback held by an {@link ActionHolder} and fired once by
 * {@link ActionHolder#invoke()}.
 */
public interface Action {

	/** Invoked once by the holder of this action. */
	void isAtRestFrame();
}
