package detective.engine;

/** Callback that accepts an integer result, used by {@link CallbackHolder}. */
public interface IntListener {

	/** Invoked once with the value passed to {@link CallbackHolder#fire(int)}. */
	void onResult(int value);
}
