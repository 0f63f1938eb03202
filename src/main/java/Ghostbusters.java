import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one game canvas, shows it and runs its loop on a thread of its own.
 */
public final class Ghostbusters extends MIDlet {

    public static Ghostbusters instance;
    public GameScreen screen;

    public Ghostbusters() {
        // Set before startApp is called.
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause; the canvas and its thread are made only once.
        if (screen == null) {
            screen = new GameScreen();
            // startApp has to return, so the game loop runs on its own thread.
            new Thread(screen).start();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
