import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * this class starts the engine when the app is started.
 */
public class MissionsMIDlet extends MIDlet {

    /**
     * the gamecanvas
     */
    private MissionCanvas game = null;
    public boolean started;

    /**
     * create new game object and start it, only the first time. starts the engine.
     * 
     * @throws MIDletStateChangeException
     */
    public void startApp() throws MIDletStateChangeException {

        // startApp runs again after every resume from pause, so this flag keeps a single game
        // object and a single game thread.
        if (started == false) {
            started = true;
            game = new MissionCanvas(this);
            // The canvas is made current before updateScreenSize and before the thread starts, so
            // the game is on screen once it begins running.
            Display.getDisplay(this).setCurrent(game);
            game.updateScreenSize();
            (new Thread(game)).start();
        }
    }

    /**
     * pause app. does nothing.
     */
    public void pauseApp() {
    }

    /**
     * called when the app is closing. does nothing.
     * 
     * @throws MIDletStateChangeException
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * closes the app.
     */
    public synchronized void exit() {
        try {
            // notifyDestroyed does not make the platform call destroyApp, so it is called here
            // first.
            destroyApp(false);
            super.notifyDestroyed();
        } catch (Exception ignored) {
        }
    }
}
