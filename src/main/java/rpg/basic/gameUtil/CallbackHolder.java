/*
 * Holds one pending Callback and fires it at most once per setCallback.
 */
package rpg.basic.gameUtil;

import module.ekernel.input.Input;

public abstract class CallbackHolder
{

    public Callback callback;

    public void fireUpdate()
    {
        // The callback is copied and cleared before it runs, so invoke may register a new one
        // without it being wiped.
        Callback cb = callback;
        clearCallback();
        cb.invoke();
    }

    public void clearCallback()
    {
        callback = null;
    }

    public void clearInput()
    {
        Input.getInstance().clear();
    }

    public void setCallback(Callback callback)
    {
        this.callback = callback;
    }
}
