package detective.engine;

/**
 * Base class for holders of a one-shot {@link IntListener}.
 *
 * <p>{@link #fire(int)} clears the listener before delivering the value.</p>
 */
public abstract class CallbackHolder {

	/** Listener that should be invoked once, then dropped. */
	public IntListener listener;

	/** Clears the listener, then invokes it with {@code value}. */
	public final void fire(int value) {
		// Clearing first lets the listener install a new one that stays set. With no listener set,
		// this throws NullPointerException and the field stays null.
		IntListener l = listener;
		listener = null;
		l.onResult(value);
	}
}
