import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator (no window) and lets a test
 * play it frame by frame: the host's own repaints are turned away so that
 * only the test's paint calls advance the game.
 */
public abstract class GameHarness {
    static MainCanvas canvas;
    static Image screen;

    @Before
    public void startGame() throws Exception {
        // The emulator starts once per JVM. Later tests reuse the static canvas and screen, so the
        // lines after this block reset the shared state instead.
        if (canvas == null) {
            // Set before the MIDlet starts, so its own frame loop waits so long between frames
            // that only the paint calls made here move the game on.
            GameMIDlet.frameDelay = Short.MAX_VALUE;
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GameMIDlet"});
            Display display = Display.getDisplay(GameMIDlet.instance);
            // Making a Form current takes the canvas off screen, so the host stops repainting it.
            // The loop waits at most 200 × 20 ms for the switch.
            Form idle = new Form("test");
            display.setCurrent(idle);
            for (int i = 0; i < 200 && display.getCurrent() != idle; i++) {
                Thread.sleep(20);
            }
            Thread.sleep(300);
            canvas = MainCanvas.instance;
            screen = Image.createImage(240, 320);
        }
        // A fixed seed makes each test's random choices repeat from run to run.
        GameCanvas.random.setSeed(7);
        MainCanvas.keyLocked = false;
        canvas.soundOff = false;
        canvas.resumeFlag = false;
        // Stops every track so that music() sees only what this test started.
        MusicPlayer.stopAllTracks();
    }

    /** The state of a track's MMAPI player (Player.STARTED once it plays). */
    static int music(int track) throws Exception {
        Field players = MusicPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((Player[]) players.get(null))[track].getState();
    }

    /** The colour painted at a point of the last frame. */
    static int pixel(int x, int y) {
        return pixel(screen, x, y);
    }

    /** The colour of an image at a point. */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha so colours compare as plain 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /**
     * One paint into the offscreen image is one game frame.
     */
    static void frame() {
        canvas.paint(screen.getGraphics());
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    static byte state() {
        return MainCanvas.currentState;
    }

    /** A key pressed and let go, then one frame. */
    static void tap(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frame();
    }

    /** Plays frames until the state is reached, at most limit frames. */
    static void until(byte wanted, int limit) {
        // Returns quietly if the state never comes, so callers assert on it themselves.
        for (int i = 0; i < limit && state() != wanted; i++) {
            frame();
        }
    }

    /** Holds a key down for n frames, then lets it go for one frame. */
    static void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frame();
    }

    /** Walks right until the camera locks on the next wave. */
    static Enemy[] reachWave() {
        canvas.keyPressed(MainCanvas.KEY_RIGHT);
        for (int i = 0; i < 400 && !StageMap.cameraLocked; i++) {
            frame();
        }
        canvas.keyReleased(MainCanvas.KEY_RIGHT);
        frame();
        return canvas.world.sprites;
    }

    /** In a menu just opened with its highlight on item 0: waits out its guard, moves to the item, fires. */
    static void chooseItem(int index) {
        // A fire pressed within the first frames after a menu opens is ignored. LEFT moves the
        // highlight to the next index.
        frames(8);
        for (int i = 0; i < index; i++) {
            tap(MainCanvas.KEY_LEFT);
        }
        tap(MainCanvas.KEY_FIRE);
    }

    /** From the main menu through loading into play of the given chapter. */
    static Player2 enterChapter(int chapter) {
        MainCanvas.setState(MainCanvas.STATE_MENU);
        frame();
        MainCanvas.menuIndex = 0;
        chooseItem(0);
        // Set once loading has begun and before its steps run, so the chosen chapter is the one
        // loaded.
        GameCanvas.chapter = (byte) chapter;
        until(MainCanvas.STATE_PLAY, 200);
        return canvas.world.player;
    }
}
