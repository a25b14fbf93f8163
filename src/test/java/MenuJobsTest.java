/*
 * Drives the screens around play in the running game through the shared harness. Each test forces
 * a state with MainCanvas.setState, taps keys or plays frames, and then reads back the state, menu
 * index, frameCounter, painted pixels, the strings SpriteRenderer.texts recorded, or a music
 * track's player state. The canvas and game state are static and shared by every test, so several
 * tests end by putting the game back on the main menu. Menu choices go through chooseItem, whose
 * eight idle frames get past the short span after a menu opens in which fire is refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens around play: splash, menus, help, sound, about, exit. */
public class MenuJobsTest extends GameHarness {

    /**
     * Needs an exact match against some entry of the recorded texts; an empty or null slot only
     * fails equals, so the loop runs on to the end.
     */
    static boolean drawn(String text) {
        for (int i = 0; i < SpriteRenderer.texts.length; i++) {
            if (text.equals(SpriteRenderer.texts[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * The highlight is reset to 0 because chooseItem counts its left taps from item 0; the closing
     * frame lets the chosen screen paint once before the caller checks texts.
     */
    static void openMenuItem(int index) {
        MainCanvas.setState(MainCanvas.STATE_MENU);
        MainCanvas.menuIndex = 0;
        chooseItem(index);
        frame();
    }

    @Test
    public void splashScreensPassInTurnToTheMenuAndItsMusic() throws Exception {
        MainCanvas.setState(MainCanvas.STATE_SPLASH);
        frame();
        assertEquals(0xffffff, pixel(5, 5));
        assertEquals(0x2060c0, pixel(120, 160)); // logo1
        byte[] order = {MainCanvas.STATE_LOGO, MainCanvas.STATE_FADE_IN, MainCanvas.STATE_TITLE, MainCanvas.STATE_MENU};
        // The first frame after the splash plus eleven more reaches the logo; from there each run
        // of twelve frames moves one step to fade-in, title and menu, and the menu starts track 0.
        frames(11);
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], state());
            frames(12);
        }
        assertEquals(Player.STARTED, music(0));
    }

    @Test
    public void mainMenuHighlightGoesRoundAndFireOpensTheItem() {
        MainCanvas.setState(MainCanvas.STATE_MENU);
        MainCanvas.menuIndex = 0;
        frame();
        assertEquals(0xf0c030, pixel(130, 110)); // the arrow over item 0
        // Left raises the index and right lowers it, over five items with wrap-around: 0 → 1, then
        // two rights give 0 → 4, and a left from 4 gives 0.
        tap(MainCanvas.KEY_LEFT);
        assertEquals(1, MainCanvas.menuIndex);
        assertEquals(0xf0c030, pixel(107, 110));
        tap(MainCanvas.KEY_RIGHT);
        tap(MainCanvas.KEY_RIGHT);
        assertEquals(4, MainCanvas.menuIndex);
        tap(MainCanvas.KEY_LEFT);
        assertEquals(0, MainCanvas.menuIndex);
        tap(MainCanvas.KEY_LEFT);
        tap(MainCanvas.KEY_FIRE); // too soon after the menu came up: ignored
        assertEquals(MainCanvas.STATE_MENU, state());
        frames(8);
        tap(MainCanvas.KEY_FIRE);
        // On entering help the index goes back to 0, even though item 1 was chosen.
        assertEquals(MainCanvas.STATE_HELP, state()); // item 1: help
        assertEquals(0, MainCanvas.menuIndex);
    }

    @Test
    public void helpPagesTurnAndStopAtBothEnds() {
        openMenuItem(1);
        assertTrue(drawn("Помощь"));
        for (int i = 0; i < 8; i++) {
            // Help keeps its page number in frameCounter: eight right taps stop at page 4, eight
            // left taps stop at 0.
            tap(MainCanvas.KEY_RIGHT);
        }
        assertEquals(4, MainCanvas.frameCounter);
        assertTrue(drawn("Найдено"));
        for (int i = 0; i < 8; i++) {
            tap(MainCanvas.KEY_LEFT);
        }
        assertEquals(0, MainCanvas.frameCounter);
        tap(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(MainCanvas.STATE_MENU, state());
    }

    @Test
    public void soundOffKeepsTheStageMusicFromStartingAndOnStartsIt() throws Exception {
        enterChapter(0);
        // The left soft key opens the pause menu, and its item 3 is the sound screen, whose choice
        // sits in frameCounter with 0 for on and 1 for off.
        tap(MainCanvas.KEY_SOFT_LEFT);
        chooseItem(3);
        assertEquals(MainCanvas.STATE_SOUND, state());
        tap(MainCanvas.KEY_UP);
        assertEquals(1, MainCanvas.frameCounter); // goes round to "off"
        tap(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_PAUSE_MENU, state());
        chooseItem(0); // continue
        assertEquals(MainCanvas.STATE_PLAY, state());
        // With sound off, continuing play leaves track 1 unstarted.
        assertNotEquals(Player.STARTED, music(1));

        tap(MainCanvas.KEY_SOFT_LEFT);
        chooseItem(3);
        tap(MainCanvas.KEY_DOWN);
        tap(MainCanvas.KEY_DOWN);
        assertEquals(0, MainCanvas.frameCounter); // "on"
        tap(MainCanvas.KEY_FIRE);
        chooseItem(0);
        assertEquals(MainCanvas.STATE_PLAY, state());
        assertEquals(Player.STARTED, music(1));

        MusicPlayer.closeAllPlayers();
        // A fresh MusicPlayer is built with one tune typed so that no player exists for it;
        // pausing and continuing must still start track 1. The finally block puts the midi type
        // back and builds the players again, so the tests that follow get working music.
        MusicPlayer.mimeTypes[2] = "audio/x-none"; // a tune the phone has no player for
        try {
            new MusicPlayer();
            tap(MainCanvas.KEY_SOFT_LEFT); // stops every track
            chooseItem(0);
            assertEquals(Player.STARTED, music(1));
            MusicPlayer.closeAllPlayers();
        } finally {
            MusicPlayer.mimeTypes[2] = "audio/midi";
            new MusicPlayer();
        }
    }

    @Test
    public void aboutShowsTheStudioAndGoesBack() {
        openMenuItem(3);
        assertEquals(MainCanvas.STATE_ABOUT, state());
        assertTrue(drawn("Другое"));
        assertTrue(drawn("info@studio.example"));
        // Fire does nothing on the about screen; only the right soft key leads back to the menu.
        tap(MainCanvas.KEY_FIRE);
        assertEquals(MainCanvas.STATE_ABOUT, state());
        tap(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(MainCanvas.STATE_MENU, state());
    }

    @Test
    public void exitThanksAndEndsTheMidlet() throws Exception {
        // The MIDlet and its frame thread are kept first because the exit clears
        // GameMIDlet.instance; the finally puts the instance back so later tests reach the same
        // game.
        GameMIDlet midlet = GameMIDlet.instance;
        Thread render = midlet.thread;
        try {
            openMenuItem(4);
            assertEquals(MainCanvas.STATE_EXIT, state());
            assertTrue(drawn("Спасибо!"));
            // Counting the frame of the fire tap and the one after it, the MIDlet is still current
            // after six further frames and is gone after the seventh.
            frames(6);
            assertSame(midlet, MIDletBridge.getCurrentMIDlet());
            frame();
            assertNull(GameMIDlet.instance);
            assertNotEquals(midlet, MIDletBridge.getCurrentMIDlet());
            // Interrupts the frame thread and then waits up to two seconds for it to end.
            render.interrupt();
            render.join(2000);
            assertFalse(render.isAlive()); // the frame loop ends with the MIDlet
        } finally {
            GameMIDlet.instance = midlet;
            MainCanvas.setState(MainCanvas.STATE_MENU);
        }
    }

    @Test
    public void pauseMenuContinuesOrLeavesPlay() throws Exception {
        enterChapter(0);
        tap(MainCanvas.KEY_SOFT_LEFT);
        assertEquals(MainCanvas.STATE_PAUSE_MENU, state());
        assertEquals(0x503070, pixel(60, 140)); // midmenu
        chooseItem(0);
        assertEquals(MainCanvas.STATE_PLAY, state());
        assertEquals(Player.STARTED, music(1));

        byte[] items = {MainCanvas.STATE_MENU, MainCanvas.STATE_HELP, MainCanvas.STATE_SOUND, MainCanvas.STATE_EXIT};
        // Items 1 to 4 lead to the main menu, help, sound and exit. Only the fire tap's frame is
        // played on the exit screen, fewer than the exit test needs to end the MIDlet.
        for (int item = 1; item <= 4; item++) {
            MainCanvas.setState(MainCanvas.STATE_PLAY);
            tap(MainCanvas.KEY_SOFT_LEFT);
            chooseItem(item);
            assertEquals(items[item - 1], state());
            if (item == 2) {
                tap(MainCanvas.KEY_SOFT_RIGHT); // help goes back to the pause menu
                assertEquals(MainCanvas.STATE_PAUSE_MENU, state());
            }
        }
        MainCanvas.setState(MainCanvas.STATE_MENU);
    }

    @Test
    public void rightSoftKeyAndTheHostPauseAndResumePlay() throws Exception {
        Player2 hero = enterChapter(0);
        tap(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(MainCanvas.STATE_PAUSED, state());
        assertNotEquals(Player.STARTED, music(1));
        int x = hero.x;
        // While paused, key 6 leaves the hero's x unchanged.
        tap(MainCanvas.KEY_6);
        assertEquals(x, hero.x);
        tap(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(MainCanvas.STATE_PLAY, state());
        assertEquals(Player.STARTED, music(1));

        // The host's hide and show calls do the same pausing and resuming as the right soft key,
        // including the music.
        canvas.hideNotify();
        assertEquals(MainCanvas.STATE_PAUSED, state());
        assertNotEquals(Player.STARTED, music(1));
        canvas.showNotify();
        assertEquals(MainCanvas.STATE_PLAY, state());
        assertEquals(Player.STARTED, music(1));
        frame(); // one frame of play, then the pause screen waits for the player
        assertEquals(MainCanvas.STATE_PAUSED, state());
        assertNotEquals(Player.STARTED, music(1)); // and the music waits with it
        MainCanvas.setState(MainCanvas.STATE_MENU);
    }
}
