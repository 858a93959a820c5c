package detective.engine;

/**
 * Holds a deferred {@link Action} until it is time to fire it.
 *
 * <p>{@link #invoke()} clears the action before delivery.</p>
 */
public abstract class ActionHolder {

	/** Action queued to run, or {@code null} if nothing is pending. */
	public Action action;

	/** Fires {@link Action#isAtRestFrame()} once, then clears the field. */
	public final void invoke() {
		// Clearing first lets the action queue a new one that stays set. With no action set, this
		// throws NullPointerException and the field stays null.
		Action a = action;
		action = null;
		a.isAtRestFrame();
	}
}
