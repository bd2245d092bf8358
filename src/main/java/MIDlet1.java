import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet1 extends MIDlet {
    // Reference to the running MIDlet.
    public static MIDlet1 app;

    // Main drawing, event handling, GUI elements class.
    public static ReaderCanvas mainCanvas;

    // Text codepage manager.
    public static TCPMan tcpManager;

    // Class with the various functions specific to the MIDlet.
    public static Common common;

    private boolean paused = false;

    public MIDlet1() {
        app = this;
    }

    /**
     * startApp method called to initialize or restore application
     */
    public void startApp() {
        // startApp is called again after pauseApp. The paused flag stops that call from rebuilding
        // Common and the canvas.
        if (!paused) {
            System.gc();
            Common.setScreenOn(true);
            // Common is built before ReaderCanvas so strings, key aliases and display flags are
            // ready for it.
            common = new Common();
            Common.runGcIfLowMemory();

            mainCanvas = new ReaderCanvas();
            Display.getDisplay(this).setCurrent(mainCanvas);
        } else {
            paused = false;
        }
    }

    /**
     * Method pauseApp called to put MIDlet into paused state
     */
    public void pauseApp() {
        paused = true;
        mainCanvas.stopAutoScroll();
    }

    /**
     * destroyApp method called to release storage
     * @param unconditional whether the MIDlet must be destroyed
     */
    public void destroyApp(boolean unconditional) {
        mainCanvas.shutdown();
        Display.getDisplay(this).setCurrent(null); //hide canvas
        mainCanvas = null;
    }

    //==========================================================================
    // Closes application.
    public static void quit() {
        // destroyApp is called here because notifyDestroyed does not call it.
        app.destroyApp(true);
        app.notifyDestroyed();
        app = null;
    }
}
