/*
 * Shows a splash image for at least 2.5 seconds while a background thread builds the sprite canvas
 * and the game world, then switches the display to that canvas and starts the world. The
 * constructor sets up the splash and its deadline, startApp starts the loader thread once, and run
 * waits out the deadline, drops the splash and loader references and hands control to the world. A
 * null splashCanvas is the shared sign that loading has finished.
 */
package welnenia;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet implements Runnable {

    public Display display;
    public MapCanvas canvas;
    public GameWorld world;
    static Thread loaderThread;
    static FullCanvas splashCanvas;

    public Game() {
        instance = this;
        display = Display.getDisplay(this);

        splashCanvas = new FullCanvas() {
            Image image = null;
            { try { image = Image.createImage("/res/pp.gif"); } catch (Exception e) {} }
            public void paint(Graphics g) {
                g.setColor(0x000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(image,
                        (getWidth() - image.getWidth()) / 2,
                        (getHeight() - image.getHeight()) / 2,
                        0);
            }
        };
        display.setCurrent(splashCanvas);
        // run polls this deadline every 50 ms, so loading that takes longer than 2.5 seconds ends
        // the splash as soon as it finishes.
        splashEndTime = System.currentTimeMillis() + 2500;
    }

    /** Called again on each resume: the loader runs once, and a loaded game shows its canvas. */
    public void startApp() {
        // Only run clears splashCanvas, so reaching this branch means the world already exists and
        // a resume just shows the game canvas again.
        if (splashCanvas == null) {
            display.setCurrent(canvas);
            return;
        }
        if (loaderThread == null) {
            loaderThread = new Thread(this);
            loaderThread.start();
        }
        display.setCurrent(splashCanvas);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    public void run() {
        DeviceControl.setLights(0, 100);
        canvas = new SpriteCanvas();
        world = new GameWorld(canvas);
        try {
            while (System.currentTimeMillis() < splashEndTime) {
                Thread.sleep(50);
            }
            // Dropping the splash here lets its image be collected and switches later startApp
            // calls to the game canvas.
            loaderThread = null;
            splashCanvas = null;
            System.gc();
        } catch (InterruptedException e) {}
        display.setCurrent(canvas);
        world.start();
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public static Game instance;
    public static long splashEndTime;
}
