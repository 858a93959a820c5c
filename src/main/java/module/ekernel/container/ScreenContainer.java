package module.ekernel.container;

import javax.microedition.lcdui.Graphics;

import module.ekernel.input.Input;
import module.ekernel.input.PointerInput;

/**
 * The content that ContainerHandler runs: paint(Graphics) does one frame's logic and drawing.
 */
public interface ScreenContainer {

    void paint(Graphics g);

    void setKeyInput(Input input);

    void setPointerInput(PointerInput input);
}
