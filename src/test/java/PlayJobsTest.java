/*
 * Plays chapters of the game through the harness and checks the mechanics of play: the loading
 * steps, walking, running and the camera, punch, kick and skill combos, enemy waves, harm from
 * foes and the map, pickups, death with the game-over menu, and the passage from chapter to
 * chapter. Most tests begin with enterChapter. They then either tap and hold keys frame by frame
 * or set fields of the hero, the foes and StageMap directly to stage a case, and read back health,
 * states and positions. foeInFront is also used by RulesTest to place one foe at a known gap while
 * the rest of its wave is moved away.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Play itself: loading, moving, fighting, waves, harm, death, stage clear. */
public class PlayJobsTest extends GameHarness {

    /** Puts a foe of the wave just in front of the hero, standing. */
    static Enemy foeInFront(Player2 hero, int gap) {
        // The hero is set to state 9 for one frame before the foe is placed. The foe gets state 25
        // with 100 wind-up frames, which, as RulesTest shows, delays its blow by that many
        // updates. Every other foe is moved 200 px to the hero's right.
        Enemy foe = reachWave()[0];
        hero.setState((byte) 9);
        frame();
        foe.x = hero.facingLeft ? hero.x - gap : hero.x + gap;
        foe.y = hero.y;
        foe.setState((byte) 25);
        foe.windUpFrames = 100;
        for (int i = 1; i < canvas.world.sprites.length; i++) {
            canvas.world.sprites[i].x = hero.x + 200;
        }
        return foe;
    }

    @Test
    public void newGameLoadsTheChapterAndTheHeroWalksIn() throws Exception {
        MainCanvas.setState(MainCanvas.STATE_MENU);
        MainCanvas.menuIndex = 0;
        chooseItem(0);
        assertEquals(MainCanvas.STATE_LOADING, state());
        // Loading advances one step per frame. After the first frame the sprites are still null,
        // the second builds the hero with 100 health and 39 frame entries, and five more bring in
        // a map of 3 rows, 1200 px long.
        frame();
        assertNull(canvas.world.sprites);
        frame();
        Player2 hero = canvas.world.player;
        assertEquals(100, hero.health);
        assertEquals(39, Player2.frameData.length);
        frames(5);
        assertEquals(3, StageMap.mapData.length);
        assertEquals(1200, StageMap.levelLength);
        frames(8);
        assertEquals(MainCanvas.STATE_LOADING, state());
        frame(); // the sixteenth loading step opens the stage
        assertEquals(MainCanvas.STATE_STAGE_START, state());
        until(MainCanvas.STATE_WALK_IN, 30);
        assertEquals(Player.STARTED, music(1));
        int x = hero.x;
        // During the walk-in the hero is in state 21 and moves 4 px a frame on his own.
        frame();
        assertEquals(21, hero.state);
        assertEquals(x + 4, hero.x);
        until(MainCanvas.STATE_PLAY, 20);
        assertTrue(hero.x > 25);
        assertEquals(9, hero.state);
        assertFalse(Player2.dead);
    }

    @Test
    public void keysWalkAndRunTheHeroInsideTheStreetWithTheCameraFollowing() {
        Player2 hero = enterChapter(0);
        frames(6);
        int x = hero.x;
        // Holding key 6 for ten frames moves the hero 4 px a frame, 40 px in all; releasing it
        // returns him to state 9.
        hold(MainCanvas.KEY_6, 10);
        assertEquals(x + 40, hero.x);
        assertEquals(9, hero.state);
        hold(MainCanvas.KEY_RIGHT, 20);
        // After holding right, the camera keeps the centre of the hero's body 60 px inside its
        // left edge.
        assertEquals(60, hero.x + hero.bodyWidth / 2 - StageMap.cameraX);
        tap(MainCanvas.KEY_RIGHT);
        frame();
        tap(MainCanvas.KEY_RIGHT); // a quick second press runs
        assertEquals(4, hero.state);
        x = hero.x;
        frame();
        // A run (state 4) moves 8 px a frame, twice the walking pace, and has ended after 25 more
        // frames.
        assertEquals(x + 8, hero.x);
        frames(25);
        assertEquals(9, hero.state);

        frames(6);
        hold(MainCanvas.KEY_8, 30);
        // Held long enough, down stops at worldHeight - 2 and up at the horizon; left stops at x 0
        // with the camera also at 0.
        assertEquals(StageMap.worldHeight - 2, hero.y);
        frames(6);
        hold(MainCanvas.KEY_UP, 30);
        assertEquals(StageMap.horizon, hero.y);
        frames(6);
        hold(MainCanvas.KEY_4, 100);
        assertEquals(0, hero.x);
        assertEquals(0, StageMap.cameraX);
    }

    @Test
    public void punchesLowerTheFoeRaiseEnergyAndCountTheCombo() {
        Player2 hero = enterChapter(0);
        Enemy foe = foeInFront(hero, 20);
        // The popups and the shown combo are cleared first, so the punch's popup is the last
        // element and its slots 0 and 3 can be read.
        GameCanvas.popups.removeAllElements();
        GameCanvas.comboShown = 0;
        tap(MainCanvas.KEY_FIRE);
        assertEquals(10, hero.state);
        // One punch takes the foe from 10 health (its figure in RulesTest) to 9, puts it in state
        // 17 and leaves the hero's energy at 101.
        assertEquals(9, foe.health);
        assertEquals(17, foe.state);
        assertEquals(101, hero.energy);
        int[] combo = (int[]) GameCanvas.popups.lastElement();
        assertEquals(4, combo[3]);
        assertEquals(1, combo[0]);

        tap(MainCanvas.KEY_5); // pressed again during the punch: the combo runs on
        // Each press during the punch adds 5 to attackCycle, 7 → 12. The punch then stays in state
        // 10 for the three tapped frames and nine more, twelve frames in all to match attackCycle
        // 12, and ends on the thirteenth.
        assertEquals(7, hero.attackCycle);
        tap(MainCanvas.KEY_5);
        assertEquals(12, hero.attackCycle);
        frames(9);
        assertEquals(10, hero.state);
        frame();
        assertEquals(9, hero.state);
        assertTrue(foe.health < 9);
        assertTrue(GameCanvas.hitCount > 1);

        tap(MainCanvas.KEY_FIRE);
        tap(MainCanvas.KEY_5);
        tap(MainCanvas.KEY_5);
        frames(5);
        // Five frames after the three taps the hero shows frame 21, the frame on which the right
        // arrow is tried.
        assertEquals(21, hero.frameId);
        tap(MainCanvas.KEY_RIGHT); // an arrow on a combo frame does not cut the combo short
        assertEquals(10, hero.state);
        frames(4);

        tap(MainCanvas.KEY_FIRE);
        tap(MainCanvas.KEY_5);
        frame();
        tap(MainCanvas.KEY_3); // a kick queued on the punch's fourth frame follows it
        frame();
        assertEquals(26, hero.state);
    }

    @Test
    public void kicksComboAndARunningAttackJumpsAndThrowsTheFoe() {
        Player2 hero = enterChapter(0);
        Enemy foe = foeInFront(hero, 80);
        // Key 3 starts a kick (state 8); two more presses bring comboCycle to 17, and the hero is
        // back in state 9 after the three tapped frames and fifteen more.
        tap(MainCanvas.KEY_3);
        assertEquals(8, hero.state);
        tap(MainCanvas.KEY_3);
        tap(MainCanvas.KEY_3);
        assertEquals(17, hero.comboCycle);
        frames(15);
        assertEquals(9, hero.state);

        frames(6);
        tap(MainCanvas.KEY_RIGHT);
        frame();
        tap(MainCanvas.KEY_RIGHT);
        assertEquals(4, hero.state);
        // Fire during a run gives state 20. The loop checks each frame that jumpOffset never goes
        // above 0 until the foe reaches state 27, which costs it one health.
        tap(MainCanvas.KEY_FIRE);
        assertEquals(20, hero.state);
        int health = foe.health;
        for (int i = 0; i < 8 && foe.state != 27; i++) {
            frame();
            assertTrue(hero.jumpOffset <= 0);
        }
        assertEquals(27, foe.state);
        assertEquals(health - 1, foe.health);
    }

    @Test
    public void theSpecialSkillSpendsEnergyAndStrikesEveryFoeOnScreen() {
        Player2 hero = enterChapter(0);
        Enemy[] foes = reachWave();
        hero.energy = 40;
        // The skill on key 1 is refused at 40 energy; at 100 it starts state 13 and spends 50.
        tap(MainCanvas.KEY_1); // too little energy: nothing happens
        assertEquals(9, hero.state);
        hero.energy = 100;
        tap(MainCanvas.KEY_1);
        assertEquals(13, hero.state);
        assertEquals(50, hero.energy);
        frames(10);
        assertEquals(9, hero.state);
        // Ten frames of the skill leave each foe of the wave at or below 0 health, and twelve more
        // lay the first foe down in state 5.
        for (int i = 0; i < foes.length; i++) {
            assertTrue(foes[i].health <= 0);
        }
        frames(12);
        assertEquals(5, foes[0].state);
    }

    @Test
    public void wavesLockTheCameraCloseInStrikeAndClear() {
        Player2 hero = enterChapter(0);
        Enemy[] foes = reachWave();
        // The first wave has two foes and, while it holds the camera, the world is 15 tiles of 24
        // px, 360 px, wide.
        assertEquals(2, foes.length);
        assertEquals(15 * 24, StageMap.worldWidth);
        assertTrue(foes[0].awake && foes[1].awake);
        int gap = Math.abs(foes[0].x - hero.x);
        boolean struck = false;
        for (int i = 0; i < 300 && !struck; i++) {
            frame();
            struck = foes[0].state == 10 || foes[1].state == 10;
            // Health is reset every frame so that the foes' blows cannot kill the hero during the
            // 300-frame wait for one of them to strike (state 10).
            hero.health = 100;
        }
        assertTrue(struck);
        assertTrue(Math.abs(foes[0].x - hero.x) < gap);
        hold(MainCanvas.KEY_RIGHT, 40);
        // Holding right cannot take the hero's body past the locked world's right edge.
        assertTrue(hero.x <= StageMap.worldWidth - hero.bodyWidth);

        foes[0].health = 0;
        foes[1].health = 0;
        frames(12);
        assertFalse(StageMap.cameraLocked);
        // Once both foes are at 0 health, twelve frames free the camera, move StageMap.state to 1
        // and widen the world to 30 tiles, 720 px.
        assertEquals(1, StageMap.state);
        assertEquals(30 * 24, StageMap.worldWidth);
        foes = reachWave();
        assertEquals(3, foes.length);
        // The wave of three foes is cleared, then a third wave is reached and cleared, after which
        // levelComplete is set and the camera stays free.
        for (int w = 0; w < 2; w++) {
            for (int i = 0; i < foes.length; i++) {
                foes[i].health = 0;
            }
            frames(12);
            if (w == 0) {
                foes = reachWave();
            }
        }
        assertTrue(GameCanvas.levelComplete);
        assertFalse(StageMap.cameraLocked);
    }

    @Test
    public void foesStrikeAndShootTheHero() {
        Player2 hero = enterChapter(3);
        Enemy foe = foeInFront(hero, 10);
        foe.enemyType = 4;
        // A foe of type 4 forced into state 10 at 10 px takes 10 health in one frame and starts
        // the hero's hurt cooldown; the next frame the hero is knocked back.
        foe.setState((byte) 10);
        frame();
        assertEquals(90, hero.health);
        assertEquals(Player2.HURT_COOLDOWN, hero.cooldown);
        frame();
        assertEquals(17, hero.state); // knocked back
        frame();
        assertEquals(90, hero.health); // no second blow while the hero recovers

        frames(Player2.HURT_COOLDOWN);
        hero.setState((byte) 9);
        frame();
        // After the cooldown, a type 1 foe 60 px away and facing the hero reaches him from a
        // distance: within twelve frames he loses another 10, and the newest animation entry has
        // 13 in slot 2.
        foe.x = hero.x + 60;
        foe.y = hero.y;
        foe.enemyType = 1;
        foe.facingLeft = true;
        foe.setState((byte) 10);
        for (int i = 0; i < 12 && hero.health == 90; i++) {
            frame();
        }
        assertEquals(80, hero.health);
        assertEquals(13, ((int[]) canvas.world.animations.lastElement())[2]); // the fire
    }

    @Test
    public void firePitsAndTrapsHurtAndPickupsHeal() {
        Player2 hero = enterChapter(1);
        hero.x = 200;
        hero.y = 150; // on the first fire pit
        frame();
        assertEquals(90, hero.health);
        // Waits out the hurt cooldown and six more frames so the next harm is not blocked.
        frames(Player2.HURT_COOLDOWN + 6);

        hero.health = 30;
        hero.x = 495;
        hero.y = 200; // on the gourd
        frame();
        // The gourd heals 50, 30 → 80, and slot 4 of its pickup row drops to 0, so it cannot be
        // eaten again.
        assertEquals(80, hero.health);
        assertEquals(0, StageMap.pickups[0][4]);
        frame();
        assertEquals(80, hero.health); // eaten once

        hero = enterChapter(2);
        GameCanvas.levelComplete = true; // no wave to hold the hero back
        hero.x = 800;
        hero.y = 186; // beside the first stick trap
        for (int i = 0; i < 20 && hero.health == 100; i++) {
            frame();
        }
        // Within twenty frames the stick trap takes 10 health and slot 4 of its row becomes 2.
        assertEquals(90, hero.health);
        assertEquals(2, StageMap.stickTraps[0][4]);
    }

    @Test
    public void deathFallsToTheGameOverMenuWhoseItemsWork() {
        Player2 hero = enterChapter(0);
        hero.health = 0;
        // At 0 health the next frame sets Player2.dead, and the frame after it starts the fall.
        frame();
        assertTrue(Player2.dead);
        frame();
        assertEquals(7, hero.state); // the fall
        until(MainCanvas.STATE_STAGE_END, 10);
        until(MainCanvas.STATE_GAME_OVER, 30);
        frame();
        // The game-over highlight lives in frameCounter over three items; up from 0 wraps to 2,
        // and down from 2 wraps to 0.
        while (MainCanvas.frameCounter != 0) {
            tap(MainCanvas.KEY_UP);
        }
        tap(MainCanvas.KEY_UP);
        assertEquals(2, MainCanvas.frameCounter); // the highlight goes round
        tap(MainCanvas.KEY_DOWN);
        assertEquals(0, MainCanvas.frameCounter);
        tap(MainCanvas.KEY_FIRE); // continue
        assertEquals(MainCanvas.STATE_LOADING, state());
        until(MainCanvas.STATE_PLAY, 100);
        assertEquals(0, GameCanvas.chapter);
        // Continue reloads chapter 0 and brings the same hero object back to full health, no
        // longer dead.
        assertEquals(100, hero.health);
        assertFalse(Player2.dead);

        byte[] items = {MainCanvas.STATE_MENU, MainCanvas.STATE_EXIT};
        for (int item = 1; item <= 2; item++) {
            MainCanvas.setState(MainCanvas.STATE_GAME_OVER);
            frame();
            // The loop relies on setState leaving the highlight on item 0: one down then fire
            // gives the main menu, two give exit.
            for (int i = 0; i < item; i++) {
                tap(MainCanvas.KEY_DOWN);
            }
            tap(MainCanvas.KEY_FIRE);
            assertEquals(items[item - 1], state());
        }
        MainCanvas.setState(MainCanvas.STATE_MENU);
    }

    @Test
    public void aClearedStageLeadsToTheNextChapterAndTheLastToTheCongratulation() throws Exception {
        Player2 hero = enterChapter(2);
        GameCanvas.levelComplete = true;
        // With no wave to hold him, a hero placed 19 px short of the stage's length ends the
        // chapter in one frame, raising the chapter number at once.
        hero.x = StageMap.levelLength - 19;
        frame();
        assertEquals(3, GameCanvas.chapter);
        assertEquals(MainCanvas.STATE_STAGE_END, state());
        until(MainCanvas.STATE_PLAY, 200);
        // Chapter 3 is 2800 px long, plays track 3 and has ball drops. The hero object kept from
        // chapter 2 is still the one in play, which the later x assignment relies on.
        assertEquals(2800, StageMap.levelLength);
        assertEquals(Player.STARTED, music(3));
        assertNotNull(StageMap.ballDrops);
        assertEquals(0, reachWave()[1].enemyType); // a foe only this chapter brings

        GameCanvas.levelComplete = true;
        hero.x = StageMap.levelLength - 19;
        frame();
        // Clearing chapter 3 leads to the congratulation rather than a further chapter, then to
        // the menu with the chapter back at 0.
        until(MainCanvas.STATE_CONGRATULATION, 30);
        frame();
        assertTrue(MenuJobsTest.drawn("Поздравляем !"));
        until(MainCanvas.STATE_MENU, 30);
        frame();
        assertEquals(0, GameCanvas.chapter);
    }
}
