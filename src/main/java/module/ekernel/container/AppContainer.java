package module.ekernel.container;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet base. The first startApp builds the root container and the full-screen canvas, hands
 * the canvas to the root and starts the frame loop; a later startApp (after pauseApp) goes on with
 * the same objects.
 */
public abstract class AppContainer extends MIDlet implements ContainerHost {

    private ContainerHandler handler;

    protected abstract AppContainer createRootContainer();

    protected abstract void attachContainer(ContainerHandler handler);

    protected void startApp() throws MIDletStateChangeException {
        if (handler == null) {
            AppContainer root = createRootContainer();
            handler = new ContainerHandler();
            root.attachContainer(handler);
        }
        Display.getDisplay(this).setCurrent(handler);
        handler.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (handler != null) {
            handler.stop();
        }
    }
}
