/*
 * Calls the game's lower-level routines directly, with few or no frames, to pin down the rules the
 * play tests rest on. The routines covered are rectangle overlap and visibility against the
 * camera, the sorted draw queue, palette recolouring and mirrored images, the depth-lane hit test,
 * wave spawning, pickups, number drawing, map rows, camera following, map collisions, run and
 * knock-back moves, and foe behaviour and setup. Many tests write static state of SpriteRenderer
 * and StageMap, such as ringHead or the camera origin, and set ringHead back to 0 after queuing
 * entries.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on: drawing, hits, waves, pickups, map, camera, moves. */
public class RulesTest extends GameHarness {

    @Test
    public void rectanglesStandOnTheirBottomEdgeAndTouchingCounts() {
        // Each rectangle is x, bottom y, width, height. A spans x 0–10 and y 0–10. B at x 10 with
        // bottom 20 and height 10 spans y 10–20 and touches A at a corner, which counts; moved to
        // x 11 it misses. In the last two calls B spans y 10–30, touching, or y 11–31, missing.
        assertTrue(SpriteRenderer.rectsOverlap(0, 10, 10, 10, 10, 20, 5, 10));
        assertFalse(SpriteRenderer.rectsOverlap(0, 10, 10, 10, 11, 10, 5, 10));
        assertTrue(SpriteRenderer.rectsOverlap(0, 10, 10, 10, 0, 30, 5, 20));
        assertFalse(SpriteRenderer.rectsOverlap(0, 10, 10, 10, 0, 31, 5, 20));
    }

    @Test
    public void onlyWhatReachesIntoTheCameraIsQueued() {
        // The camera is 240×320 at (100, -100), so it covers x 100–340 and y -100–220. The last
        // argument uses the standard MIDP anchors, 0x14 for TOP|LEFT and 0x24 for BOTTOM|LEFT. At
        // x 81 and 20 wide the right edge is 101, which reaches in; at x 80 it stops at 100, just
        // touching, which does not. A left edge at 340 is out.
        StageMap.setOrigin(100, -100);
        assertTrue(SpriteRenderer.isVisible(81, -100, 20, 10, 0x14));
        assertFalse(SpriteRenderer.isVisible(80, -100, 20, 10, 0x14));
        assertFalse(SpriteRenderer.isVisible(340, 0, 20, 10, 0x14));
        assertFalse(SpriteRenderer.isVisible(100, -100, 20, 10, 0x24)); // its bottom on the top edge
        // With a BOTTOM anchor and height 10, a bottom of 229 puts the top at 219, inside the
        // bottom edge 220; a bottom of 230 puts it on that edge and out.
        assertTrue(SpriteRenderer.isVisible(100, 229, 20, 10, 0x24));
        assertFalse(SpriteRenderer.isVisible(100, 230, 20, 10, 0x24));
        assertFalse(SpriteRenderer.isVisible(100, 0, 20, 10, 0x11));
    }

    @Test
    public void theDrawQueueIsDrawnInOrderOfSortValueKeepingTiesInOrder() {
        MainCanvas.setState(MainCanvas.STATE_PAUSED);
        StageMap.setOrigin(0, 0);
        SpriteRenderer.ringHead = 0;
        // Five full-size rectangles are queued with sort values 5, 1, 4, 1, 3. The expected order
        // sorts ascending and keeps the two 1s in the order they were added, green before yellow.
        // Red, with the largest value, is drawn last, so it is the colour at (30, 30), and the
        // frame leaves the queue empty.
        int[] values = {5, 1, 4, 1, 3};
        int[] colours = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff};
        for (int i = 0; i < values.length; i++) {
            SpriteRenderer.addFilledEntry((byte) 1, 10, 10, 50, 50, true, 20, colours[i], values[i]);
        }
        frame();
        int[] drawn = {0x00ff00, 0xffff00, 0x00ffff, 0x0000ff, 0xff0000};
        for (int i = 0; i < drawn.length; i++) {
            assertEquals(drawn[i], SpriteRenderer.colors[SpriteRenderer.sequenceRing[i]]);
        }
        assertEquals(0xff0000, pixel(30, 30));
        assertEquals(0, SpriteRenderer.ringHead);
        MainCanvas.setState(MainCanvas.STATE_MENU);
    }

    @Test(timeout = 20000)
    public void aRecolouredPaletteImageStillDecodesAndAMirroredImageIsMirrored() throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/images/baozi.png"));
        byte[] png = new byte[in.available()];
        in.readFully(png);
        // The PNG bytes are recoloured in place before decoding, and the result must still decode
        // and show a changed colour at (0, 0). The cache is cleared so that transform 1 builds a
        // new mirrored copy of that image.
        SpriteRenderer.recolorPalette(png, SpriteRenderer.MODE_0);
        Image recoloured = Image.createImage(png, 0, png.length);
        assertEquals(0x0bbdf0, pixel(recoloured, 0, 0));
        SpriteRenderer.clearImageCache(SpriteRenderer.IMG_BAOZI);
        Image mirrored = SpriteRenderer.getTransformedImage(SpriteRenderer.IMG_BAOZI, 1);
        assertEquals(0x00ff00, pixel(mirrored, 0, 0)); // red, green, red, green from the left
    }

    @Test
    public void blowsMeetInTheSameDepthLaneAndNotOverAJump() {
        GameCanvas world = canvas.world;
        // Changing only the eighth argument from 100 to 106, or only the sixth from 0 to -50,
        // turns the hit into a miss.
        assertTrue(world.overlaps(0, 100, 18, 35, 4, 0, 10, 100, 20, 10, 0, -10));
        assertFalse(world.overlaps(0, 100, 18, 35, 4, 0, 10, 106, 20, 10, 0, -10));
        assertFalse(world.overlaps(0, 100, 18, 35, 4, -50, 10, 100, 20, 10, 0, -10));
    }

    @Test
    public void aWaveWaitsForTheCameraWakesItsFoesAtTheirSideAndEndsWhenAllLie() {
        enterChapter(0);
        GameCanvas world = canvas.world;
        world.sprites = null;
        // The camera origin at x 119 does not start the wave; at 120 it spawns the foes asleep and
        // locks the camera, and the next call wakes them.
        StageMap.setOrigin(119, -100);
        world.spawnWave();
        assertFalse(StageMap.cameraLocked);
        StageMap.cameraX = 120;
        world.spawnWave();
        Enemy[] foes = world.sprites;
        assertTrue(StageMap.cameraLocked);
        assertFalse(foes[0].awake);
        world.spawnWave();
        assertTrue(foes[0].awake && foes[1].awake);
        // The right-hand foe starts at the camera's right edge, 120 + 240 = 360.
        assertEquals(360, foes[0].x); // from the right
        assertEquals(80, foes[1].x); // from the left
        foes[0].state = 5;
        foes[1].state = 7; // still falling
        // The lock holds while a foe is still in state 7, and only when every foe is in state 5 is
        // the camera freed and the map moved to state 1.
        world.spawnWave();
        assertTrue(StageMap.cameraLocked);
        foes[1].state = 5;
        world.spawnWave();
        assertFalse(StageMap.cameraLocked);
        assertEquals(1, StageMap.state);
    }

    @Test
    public void pickupsHealByTheirKindAndNeverPastFullHealth() {
        Player2 hero = enterChapter(0);
        // Each case is kind, health before, health after. Kind 0 adds 30, kind 1 adds 60 and kind
        // 2 adds 50, and each result is capped at 100: 80 + 30, 50 + 60 and 60 + 50 all give 100.
        // Pickup slot 4 is 1 while it can be eaten and 0 after.
        int[][] cases = {{0, 50, 80}, {0, 80, 100}, {1, 30, 90}, {1, 50, 100}, {2, 40, 90}, {2, 60, 100}};
        for (int i = 0; i < cases.length; i++) {
            StageMap.pickups = new short[][] {{(short) hero.x, (short) hero.y, (short) cases[i][0], 0, 1, 10, 10}};
            hero.health = (short) cases[i][1];
            canvas.world.checkCollisions();
            assertEquals(cases[i][2], hero.health);
            assertEquals(0, StageMap.pickups[0][4]);
        }
    }

    @Test
    public void numbersAreDrawnRightAlignedFromTheDigitStrip() {
        StageMap.setOrigin(0, 0);
        SpriteRenderer.ringHead = 0;
        // 305 is queued as three digit entries ending at x 100 and 12 px apart (76, 88, 100). Each
        // entry is clipped from the digit strip at the digit times 17 px: 3 → 51, 0 → 0, 5 → 85.
        GameCanvas.drawNumber(305, 100, 50, 20, 10);
        int[] x = {76, 88, 100};
        int[] clip = {3 * 17, 0, 5 * 17};
        assertEquals(3, SpriteRenderer.ringHead);
        for (int i = 0; i < 3; i++) {
            int entry = SpriteRenderer.sequenceRing[i];
            assertEquals(x[i], SpriteRenderer.posXs[entry]);
            assertEquals(clip[i], SpriteRenderer.offsetXs[entry]);
        }
        SpriteRenderer.ringHead = 0;
        // Zero still draws one digit, clipped at offset 0.
        GameCanvas.drawNumber(0, 100, 50, 20, 10);
        assertEquals(1, SpriteRenderer.ringHead);
        assertEquals(0, SpriteRenderer.offsetXs[SpriteRenderer.sequenceRing[0]]);
        SpriteRenderer.ringHead = 0;
    }

    @Test
    public void aMapRowHoldsItsColumnThenFiveBytesAFoe() {
        // Each row's first byte is its column, and the rest comes in groups of five, one per foe,
        // so the 11-byte row holds two foes and the 6-byte row one.
        canvas.world.stage.loadMapData("waves.bin");
        assertEquals(2, StageMap.mapData.length);
        assertArrayEquals(new byte[] {10, 1, 0, 11, 12, 13, 3, 1, 21, 22, 23}, StageMap.mapData[0]);
        assertArrayEquals(new byte[] {5, 0, 1, 31, 32, 33}, StageMap.mapData[1]); // the low byte
    }

    @Test
    public void theCameraStepsAfterTheHeroSnapsNearItAndStaysInTheStage() {
        Player2 hero = enterChapter(0);
        StageMap stage = canvas.world.stage;
        Player2.moving = true;
        // Chapter 0 is 1200 px long, and the camera is 240 wide with the hero's point at 200.
        StageMap.setOrigin(0, -100);
        // From 0 the camera steps 12 px toward the hero. From 135, a 12 px step would pass 140,
        // the place that leaves the hero 60 px in, so it stops there. The last argument does not
        // change the 12 px step from 0.
        stage.followPlayer(hero, 200, 140, false);
        assertEquals(12, StageMap.cameraX);
        StageMap.cameraX = 135;
        stage.followPlayer(hero, 200, 140, false);
        assertEquals(140, StageMap.cameraX); // hero 60 px from the left edge
        StageMap.cameraX = 0;
        stage.followPlayer(hero, 200, 140, true);
        assertEquals(12, StageMap.cameraX);
        StageMap.cameraX = 1100;
        stage.followPlayer(hero, 1190, 140, false);
        // The camera cannot pass the stage end, 1200 - 240 = 960; with the camera locked, the
        // bound is worldWidth 1000 instead, giving 760.
        assertEquals(1200 - 240, StageMap.cameraX);
        StageMap.cameraLocked = true;
        StageMap.worldWidth = 1000;
        stage.followPlayer(hero, 1190, 140, false);
        assertEquals(1000 - 240, StageMap.cameraX);
        hero.state = 13; // the skill holds the camera
        StageMap.cameraX = 300;
        stage.followPlayer(hero, 900, 140, false);
        assertEquals(300, StageMap.cameraX);
        hero.state = 9;
    }

    @Test
    public void wallsHolesAndStonesBlockAndAHolePushesTheHeroBack() {
        Player2 hero = enterChapter(1);
        StageMap stage = canvas.world.stage;
        // Chapter 1's map blocks the point (300, 180) for an 18 by 4 box. With the last argument
        // true and the hero facing 3 or 2, the hero is placed one pixel clear of an obstacle's
        // left edge 100, leaving 18 px for his width, or of its right edge 100 + 48.
        assertTrue(stage.checkCollision(300, 180, 18, 4, false));
        assertFalse(stage.checkCollision(180, 218, 18, 4, false)); // foot of a tree
        assertFalse(stage.checkCollision(1610, 153, 18, 4, false)); // a stone
        hero.facing = 3;
        assertFalse(stage.checkCollision(100, 200, 18, 4, true));
        assertEquals(100 - 1 - 18, hero.x);
        hero.facing = 2;
        assertFalse(stage.checkCollision(146, 200, 18, 4, true));
        assertEquals(100 + 48 + 1, hero.x);
    }

    @Test
    public void aRunTurnsIntoAFlyingKickStopsOnTheOppositeKeyAndSteers() {
        Player2 hero = enterChapter(0);
        frames(6);
        tap(MainCanvas.KEY_RIGHT);
        frame();
        tap(MainCanvas.KEY_RIGHT);
        // Key 3 during a run starts state 24, and seven frames later he is back in state 9 with
        // jumpOffset 0.
        tap(MainCanvas.KEY_3);
        assertEquals(24, hero.state);
        frames(7);
        assertEquals(9, hero.state);
        assertEquals(0, hero.jumpOffset);

        tap(MainCanvas.KEY_RIGHT);
        frame();
        tap(MainCanvas.KEY_RIGHT);
        // The key opposite the run ends it at once in state 9.
        tap(MainCanvas.KEY_LEFT);
        assertEquals(9, hero.state);

        frames(6);
        tap(MainCanvas.KEY_RIGHT);
        frame();
        tap(MainCanvas.KEY_RIGHT);
        tap(MainCanvas.KEY_UP);
        int x = hero.x;
        int y = hero.y;
        frame();
        // Up during a run keeps the 8 px a frame forward and adds 4 px upward.
        assertEquals(x + 8, hero.x);
        assertEquals(y - 4, hero.y);
    }

    @Test
    public void aBlowKnocksTheHeroBackwardsThenHeStands() {
        Player2 hero = enterChapter(0);
        hero.x = 150;
        hero.facingLeft = false; // facing right
        // Facing right, a blow of 5 pushes the hero back over six frames by 6, 5, 4, 3, 2 and 1
        // px, 21 px to x 129; on the seventh frame he stands in state 9.
        hero.takeDamage(5);
        assertEquals(95, hero.health);
        frames(6);
        assertEquals(150 - (6 + 5 + 4 + 3 + 2 + 1), hero.x);
        frame();
        assertEquals(9, hero.state);
    }

    @Test
    public void aPunchLandsOnlyInFrontOfTheHero() {
        Player2 hero = enterChapter(0);
        Enemy foe = PlayJobsTest.foeInFront(hero, 20);
        // The foe is moved 30 px behind the hero; the punch and four more frames leave it at 10
        // health, and after he turns a punch takes it to 9.
        foe.x = hero.x - 30;
        tap(MainCanvas.KEY_FIRE);
        frames(4);
        assertEquals(10, foe.health);
        tap(MainCanvas.KEY_LEFT); // turn round
        frame();
        tap(MainCanvas.KEY_FIRE);
        assertEquals(9, foe.health);
    }

    @Test
    public void aFoeTurnsToTheHeroLinesUpWindsUpInRangeAndStrikes() {
        Player2 hero = enterChapter(0);
        Enemy foe = reachWave()[0];
        hero.y = 170;
        foe.x = hero.x + 20;
        foe.y = hero.y + 20;
        foe.setState((byte) 21);
        // One direct update turns the foe to the hero and moves it 4 px toward his y, 190 → 186.
        foe.update();
        assertTrue(foe.facingLeft); // the hero is on its left
        assertEquals(hero.y + 16, foe.y);
        foe.y = hero.y;
        foe.x = hero.x + 50;
        foe.setState((byte) 21);
        foe.update();
        // Level with the hero at 50 px, state 21 turns to wind-up state 25, and after windUpFrames
        // further updates it strikes (state 10).
        assertEquals(25, foe.state);
        for (int i = 0; i < foe.windUpFrames; i++) {
            foe.update();
        }
        assertEquals(10, foe.state);
    }

    @Test
    public void aFoeIsSizedByTheFrameItShowsAndDrawnAtItsJumpHeight() {
        enterChapter(0);
        Enemy foe = new Enemy(canvas.world);
        int[][] cases = {{0, 14, 38, 35}, {1, 15, 38, 19}}; // layer, sheet, size of the frame it shows
        for (int i = 0; i < cases.length; i++) {
            foe.init(new short[] {(short) cases[i][0], 0, 0, 0, 0});
            foe.x = StageMap.cameraX + 100;
            foe.setState((byte) 7); // knocked down: thrown up a little
            // Two updates in the knocked-down state raise the foe 3 px, and its queued entry is
            // drawn at y - 3. The first value of init picks the image sheet and therefore the body
            // size: 14 gives 38×35, and 15 gives 38×19.
            foe.update();
            foe.update();
            SpriteRenderer.ringHead = 0;
            foe.draw();
            int entry = SpriteRenderer.sequenceRing[0];
            assertEquals(cases[i][1], SpriteRenderer.imageIndexes[entry]);
            assertEquals(cases[i][2], foe.bodyWidth);
            assertEquals(cases[i][3], foe.bodyHeight);
            assertEquals(foe.y - 3, SpriteRenderer.posYs[entry]);
        }
        SpriteRenderer.ringHead = 0;
    }

    @Test
    public void foesComeInFromTheirSideWithTheirTypesStrength() {
        enterChapter(0);
        StageMap.setOrigin(300, -100);
        Enemy foe = new Enemy(canvas.world);
        // The camera's left edge is at x 300. The first foe enters at least 10 px left of that
        // edge, facing right, with 5 health, 8 damage and a 6-frame wind-up. The second enters at
        // or beyond the right edge, 300 + 240 = 540, facing left, with 10 health and a 3-frame
        // wind-up.
        foe.init(new short[] {0, 1, 0, 0, 0});
        assertFalse(foe.facingLeft);
        assertTrue(foe.x <= 290);
        assertEquals(5, foe.health);
        assertEquals(8, foe.attackDamage);
        assertEquals(6, foe.windUpFrames);
        foe.init(new short[] {3, 0, 0, 0, 0});
        assertTrue(foe.facingLeft);
        assertTrue(foe.x >= 540);
        assertEquals(10, foe.health);
        assertEquals(3, foe.windUpFrames);
    }
}
