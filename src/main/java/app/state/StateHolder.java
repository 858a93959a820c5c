/*
 * Creates one StateHolder on first request; getInstance is synchronized, so concurrent first calls
 * get the same instance.
 */
package app.state;

public final class StateHolder {
    private static StateHolder instance;

    public static final synchronized StateHolder getInstance() {
        if (instance == null) {
            instance = new StateHolder();
        }
        return instance;
    }
}
