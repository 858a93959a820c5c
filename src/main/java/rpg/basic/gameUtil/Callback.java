/*
 * A single no-argument action that CallbackHolder.fireUpdate runs once.
 */
package rpg.basic.gameUtil;

public interface Callback
{

    void invoke();
}
