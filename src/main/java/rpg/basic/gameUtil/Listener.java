/*
 * Receives either one integer result or a completion signal from a Dispatcher.
 */
package rpg.basic.gameUtil;

public interface Listener
{

    void onValue(int value);

    void onComplete();
}
