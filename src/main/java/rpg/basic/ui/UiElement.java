package rpg.basic.ui;

import javax.microedition.lcdui.Graphics;

/**
 * UI element interface.
 *
 * <p>Represents a user interface element that can be updated and rendered;
 * called by UiManager during rendering.
 */
public interface UiElement {

    /**
     * Updates element state.
     */
    public void update();

    /**
     * Renders element to graphics context.
     *
     * @param graphics Target graphics context
     */
    public void paint(Graphics graphics);

}
