/*
 * Sets up the MIDlet's single GameFlow controller and installs it as the container's content,
 * forwarding pause and exit to it and to the MIDlet lifecycle.
 */
package app.extend.game;

import javax.microedition.midlet.MIDletStateChangeException;
import module.ekernel.container.AppContainer;
import module.ekernel.container.ContainerHandler;

public class PzgGameMidlet extends AppContainer {

    private static GameFlow gameController;

    protected AppContainer createRootContainer() {
        // gameController is static, so a later call reuses the existing GameFlow.
        if (gameController == null) {
            gameController = GameFlow.create(this);
        }
        return this;
    }

    protected void attachContainer(ContainerHandler handler) {
        handler.setContent(gameController);
    }

    public void exitGame() {
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (MIDletStateChangeException ex) {
            ex.printStackTrace();
        }
    }

    public void pauseApp() {
        gameController.pause();
    }

}
