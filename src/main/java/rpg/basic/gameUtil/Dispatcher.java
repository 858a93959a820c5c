/*
 * Holds one pending Listener that receives either a value or a completion, then is dropped.
 */
package rpg.basic.gameUtil;

public abstract class Dispatcher
{

    public Listener listener;

    public void dispatchValue(int value)
    {
        // Clearing before the call lets onValue or onComplete register the next listener safely; a
        // null listener throws here.
        Listener l = listener;
        clearListener();
        l.onValue(value);
    }

    public void dispatchComplete()
    {
        Listener l = listener;
        clearListener();
        l.onComplete();
    }

    public void clearListener()
    {
        listener = null;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }
}
