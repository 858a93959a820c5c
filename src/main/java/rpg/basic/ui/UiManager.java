package rpg.basic.ui;

import javax.microedition.lcdui.Graphics;

/**
 * UI manager.
 *
 * <p>Holds the UI elements and renders the current one.
 */
public class UiManager {

    /**
     * Singleton instance.
     */
    private static UiManager instance;

    /**
     * Registered UI elements.
     */
    private UiElement[] elements;

    /**
     * Current element index.
     */
    private int index;

    /* *** Singleton interface *** */

    /**
     * Gets manager instance, creating if needed.
     *
     * @return Active UiManager instance
     */
    public final static UiManager getInstance() {
        // The instance is created on the first call and reused afterwards.
        if (instance == null) {
            instance = new UiManager();
        }
        // This runs on every call, not only when the instance is created.
        instance.refresh();
        return instance;
    }
    
    /**
     * Refreshes the manager; currently does nothing.
     */
    private final void refresh() {
    }

    /* *** Interface for external calls *** */

    /**
     * Paints and then updates the current UI element.
     *
     * @param graphics Target graphics context
     */
    public final void render(Graphics graphics) {
        // Paint comes before update, so each frame shows the state left by the previous update.
        // The elements array must be set and index must be in range.
        elements[index].paint(graphics);
        elements[index].update();       
    }

}
