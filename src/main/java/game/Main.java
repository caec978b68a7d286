/*
 * Main is the MIDlet entry point. Its constructor builds one shared GameCanvas and a MainMenu that
 * wraps it, then shows the menu. Lifecycle calls are passed to the canvas as show and hide
 * notifications. exitGame can open a web page before the MIDlet ends.
 */
package game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.MainMenu;

public class Main extends MIDlet {
    public MainMenu mainMenu;
    public static Main instance;
    public static boolean openUrlOnExit = false;

    public static GameCanvas gameCanvas = null;
    public static String gameUrl = "http://portal.example/gamecms/go/jpgd";



    public final void openGameUrl() {
        new Thread() {
            public final void run() {
                try {
                    // platformRequest runs on its own thread so that the caller is not held up
                    // while the platform handles the request.
                    instance.platformRequest(gameUrl);
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public Main() {
        // The static instance is set first, so it already points here while the canvas and the
        // menu are being built.
        instance = this;
        gameCanvas = new GameCanvas(this);
        Display.getDisplay(this);
        this.mainMenu = new MainMenu(this, gameCanvas);
        showScreen(this.mainMenu);
    }

    public final void showScreen(Displayable d) {
        Display.getDisplay(this).setCurrent(d);
    }

    public void startApp() throws MIDletStateChangeException {
        gameCanvas.showNotify();
    }

    public void pauseApp() {
        gameCanvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public final void exitGame() {
        // The URL thread is started before notifyDestroyed, so the request is issued before the
        // MIDlet reports that it has ended.
        if (openUrlOnExit) {
            instance.openGameUrl();
        }
        gameCanvas = null;
        notifyDestroyed();
    }
}
