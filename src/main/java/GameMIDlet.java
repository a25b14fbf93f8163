/*
 * Starts the game as a MIDlet whose own thread repaints MainCanvas about every frameDelay
 * milliseconds until destroyApp clears the thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    static short frameDelay = 100;
    static GameMIDlet instance;
    MainCanvas canvas = new MainCanvas();
    Thread thread;
    static long frameTime;

    public GameMIDlet() {
        instance = this;
        thread = new Thread(this);
        thread.start();
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        thread = null;
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    /**
     * The loop ends once thread is null. frameTime measures only the repaint request, and
     * exceptions are swallowed so one failure does not stop the loop.
     */
    public void run() {
        while (thread != null) {
            try {
                frameTime = System.currentTimeMillis();
                canvas.repaint();
                frameTime = System.currentTimeMillis() - frameTime;
                Thread.sleep(frameDelay);
            } catch (Exception e) {
            }
        }
    }

}
