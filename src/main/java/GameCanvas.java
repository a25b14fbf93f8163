/*
 * Runs a scrolling level in which the player fights waves of enemies. updateFrame advances the
 * world each tick and paintScene draws it; paintScene also calls updateLogic, so hit tests,
 * pickups and the combo counter run once per painted frame. Enemy waves come from rows of
 * stage.mapData. When the camera reaches a row's trigger, spawnWave builds the sprites array and
 * locks the camera; it unlocks and moves to the next row once every enemy is in state 5. Effects
 * live in the animations Vector as int[10] records and floating numbers in the static popups
 * Vector as int[5] records, and both are walked backwards so entries can be removed in place.
 * loadStep is called with a series of ids to load a chapter's images, player and level.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas 
{
    /**
     * Shared MainCanvas instance, taken in the constructor; used for the audio navigator when the
     * level ends and for the dialog type.
     */
    MainCanvas game;
    StageMap stage;
    Player2 player;
    /**
     * Enemies of the current wave, rebuilt by spawnWave at each trigger and set to null by
     * loadStep step 1. updateEnemies, paintEnemies, checkBlows and strikeEnemiesOnScreen check it
     * for null first.
     */
    Enemy[] sprites;
    short[][] levelData;
    /**
     * Effect records built by addAnimation. loadStep step 1 recreates the Vector, so that step
     * must run before any frame uses it.
     */
    Vector animations;
    /**
     * Current chapter index: advanceLevel increments it, and loadChapterAssets, player.configure
     * and stage.loadLevel read it.
     */
    static byte chapter;
    static Random random = new Random();
    /**
     * Set by spawnWave after the last wave row is cleared, which stops further spawning. It is
     * cleared again at level exit and by loadStep step 12.
     */
    static boolean levelComplete;
    /**
     * Upper bound on enemies counted per spawnWave pass. Already awake enemies are counted too, so
     * a later sprite is only woken once enough earlier ones have entered state 7.
     */
    static final byte MAX_SPAWN=(byte)10;
    static GameCanvas instance;
    byte phase;
    static byte menuState = 0;  
    /**
     * Set when checkBlows lands at least one blow during a call, and cleared at the end of that
     * call.
     */
    boolean hit=false;
    /**
     * Blows landed in the current combo; updateLogic resets it once comboTimer has run down to 0.
     */
    static int hitCount=0;
    /**
     * Calls left before the combo count resets; each landed blow restores it to 15.
     */
    int comboTimer = 10;
    /**
     * Equals 1 while a combo popup is showing, which stops checkBlows from queuing another.
     * paintPopups sets it back to 0 when that popup ends.
     */
    static int comboShown=0;
    
    // Health bar values
    short displayedHealth = 100;
    /**
     * Energy as drawn by the HUD, copied from player.energy each frame without the easing that
     * displayedHealth gets.
     */
    short displayedEnergy = 100;

    // UI constants
    short[][] barRects = { 
                            {0,0,135,27},// panelRects
                            {42,27,79,4},   // healthRects
                            {42,32,79,4}    // energyRects
                         };
    public static final byte STATE_INIT = 0;
    public static final byte STATE_RUN = 2;
    public static final byte STATE_OVER = 3;
    public static final byte STATE_WIN = 4;
    /**
     * Popup records {x, y, frame, type, direction}. The Vector is static so the static paintPopups
     * and addPopup can reach it.
     */
    public static Vector popups = new Vector();
  
    // ========== INITIALIZATION ==========

    public GameCanvas() 
    {
        // The shared instance is registered before the stage and player are built, and both
        // receive this object.
        instance = this;
        game = MainCanvas.instance;

        // Initialize stage dimensions
        stage = new StageMap(this, 240, 320);
        
        // Initialize player
        player = new Player2(this);
    }

    public void keyReleased()
    {
        player.handleRelease();
    }

    public void keyPressed(int key) 
    {
       // Input goes straight to the player; no key state is kept here.
       player.handleInput(key);
    }

    public void updateEnemies()
    {
	  if(sprites != null)
	  {
			for(int a = 0; a < sprites.length; a++)
			{
				// Sleeping enemies are neither updated nor drawn; only spawnWave sets awake.
				if(sprites[a].awake)
					sprites[a].update();
			}
		}
	  
    }
    
    public void paintEnemies(Graphics g)
    {
    	if(sprites != null)
    	{
			for(int a = 0; a < sprites.length; a++)
			{
				if(sprites[a].awake)
					sprites[a].draw();
			}
	    }
	}
    
    /**
     * Draws one frame in world coordinates: stage and effects first, then the HUD, enemies and
     * player. It then runs updateLogic before the popups, so collision checks and the combo timer
     * advance at the paint rate, not in updateFrame.
     */
    public void paintScene(Graphics g, boolean drawPlayer)
    {
        // Translate graphics to screen position (accounting for viewport offset)
        g.translate(-stage.cameraX, -stage.cameraY-50);
        
        // Draw stage (tiles, backgrounds)
        if(player.state != 13)
        {
            // Player state 13 replaces the stage and effects with a black screen; updateFrame also
            // empties animations in that state.
            stage.paint(g);
            
            // Draw animations (behind player)
            paintAnimations();
        }
        else
        {
            // Dark screen during specific player state
            g.setColor(0x000000);
            // Adding cameraX and cameraY+50 cancels the translate, so the black rectangle covers
            // the 240x320 area from the top-left corner of the screen.
            g.fillRect(stage.cameraX, stage.cameraY+50, 240, 320);
        }
        paintHud(g, stage.cameraX, stage.cameraY+100);
        // Draw enemies and projectiles
        paintEnemies(g);
        
        // Draw player
        if(drawPlayer)
        player.draw();

        //draw the info
        updateLogic();
        // Popups are drawn after updateLogic, so a combo popup queued by checkBlows appears in the
        // same frame.
        paintPopups(g);
    }

    /**
     * Ends the level once the player is within 20 pixels of stage.levelLength, but only in the
     * play state. The chapter index moves on here, so the next load picks up the next chapter's
     * assets.
     */
    public void advanceLevel()
    {
        if(MainCanvas.currentState!=MainCanvas.STATE_PLAY)
            return;
        if(player.x>stage.levelLength-20)
        {
             chapter++;
             MainCanvas.setState(MainCanvas.STATE_STAGE_END);
             levelComplete=false;
             game.navigator.stopAllTracks();
        }     
    }

    public void spawnWave() 
    {
        if (stage.mapData == null) 
        {
            System.out.println("None Enemy");
            return;
        }
        if(levelComplete==true) return;
        // While the camera is locked, a wave is in progress. Otherwise the code waits for the
        // camera's right edge to reach the current row's trigger position.
        if(stage.cameraLocked==true) 
        {
            int spawnedCount = 0; // Reset quantity deployed in this batch
            int enemyCompiled= 0;
           
            for(short k = 0; k < sprites.length; k++) 
            {
                // Only awaken a limited batch per pass
                if(spawnedCount < MAX_SPAWN && sprites[k].state != 7) 
                {
                    if(!sprites[k].awake)
                    {
                        // Sleeping enemies are placed just off screen so they walk into view: at
                        // the right edge when facing left, and 40 pixels left of the camera
                        // otherwise.
                        if(sprites[k].facingLeft==true)
                            sprites[k].x=stage.cameraX+stage.viewWidth;
                        else
                            sprites[k].x=stage.cameraX-40;
                    }
                    sprites[k].awake=true;
                    spawnedCount++;
                }
                // enemyCompiled accumulates over the whole pass. The test below can therefore only
                // succeed at the last index, and only when every enemy is in state 5.
                if(sprites[k].state == 5) enemyCompiled++; 
                if(enemyCompiled==sprites.length)
                {
                    stage.cameraLocked=false;
                    {
                        // On the last row the wave data is exhausted: levelComplete stops spawning
                        // and worldWidth is widened to 3000.
                        if(stage.state==stage.mapData.length-1)
                        {
                            levelComplete=true;
                            stage.worldWidth=(short)3000;
                        }
                        else
                        {
                            stage.state++;// Move to next array segment (next wave block).
                            stage.worldWidth = (short)(stage.mapData[stage.state][0] * stage.tileSize); // Save wave front location
                        }
                    }
                }    
            }
        }
        else if(stage.cameraX + stage.viewWidth >= stage.mapData[stage.state][0] * stage.tileSize) 
        {
            stage.cameraLocked = true;// TRIGGER WAVE DEPLOYMENT
            // A row holds the trigger tile column at index 0, followed by five attributes per
            // enemy, and must hold exactly 1 + 5n shorts for the array size and the loop bound to
            // agree. A row of 11 gives 11/5 = 2 enemies, read from indices 1-5 and 6-10.
            sprites=new Enemy[stage.mapData[stage.state].length/5];
            stage.worldWidth = (short)(stage.mapData[stage.state][0] * stage.tileSize); // Save wave front location
            int delta=0;
            for(int currentEnemy=0;delta<stage.mapData[stage.state].length-1;currentEnemy++)
            {
                short[] attributes={(short)stage.mapData[stage.state][1+delta],(short)stage.mapData[stage.state][2+delta],(short)stage.mapData[stage.state][3+delta],(short)stage.mapData[stage.state][4+delta],(short)stage.mapData[stage.state][5+delta]};
                sprites[currentEnemy] = new Enemy(this);
                sprites[currentEnemy].init(attributes);
                delta+=5;
            }
        }
    }

    /**
     * Per-tick order: level-exit check, wave spawning, enemies and effects, player, and the camera
     * last so it follows the player's new position.
     */
    public void updateFrame()
    {
        advanceLevel();
        if(levelComplete==true) advanceLevel();
        else spawnWave();
       
        if(player.state != 13) {
             updateEnemies();
             updateAnimations();
        }
        else 
        {
            // In player state 13, effects are discarded rather than paused.
            animations.removeAllElements();
        }

        player.update();

		stage.followPlayer(player, player.x + player.bodyWidth / 2, player.y, player.facingLeft);

        afterFrame();
    }

    public void showTextBox(int dialog)
    {
        // Switches the main loop to the text box with a fresh frame counter. The dialog id is
        // stored as a byte, so values above 127 wrap.
        MainCanvas.frameCounter=0;
        MainCanvas.currentState=MainCanvas.STATE_TEXT_BOX;
        game.dialogType=(byte)dialog;
    }
       public void afterFrame() 
    {
        }

    public void checkCollisions() 
    {
        // Each effect record is tested as a box. Slots 0 and 1 give its position, slot 5 (maxHp)
        // and slot 6 (hp) its width and height, slot 9 (barWidth) its footprint depth and slot 8
        // (tNullify) its vertical offset. Any overlap with the player's body costs 10 health.
        for(int i = animations.size()-1; i >= 0; i--) 
        {
            int[] effect = (int[]) animations.elementAt(i);
            
            // Check collision between player and effect
            if(overlaps(player.x + (player.facingLeft?player.offsetFront:player.offsetBack), 
                        player.y, 
                        player.bodyWidth - player.offsetFront - player.offsetBack, 
                        player.bodyHeight, 
                        player.depth , 
                        player.jumpOffset,
                        effect[0], 
                        effect[1], 
                        effect[5], 
                        effect[6], 
                        effect[9], 
                        effect[8])) 
            {
                // Player takes damage from effect
                player.takeDamage(10);
            }
        }
if (stage.firePits != null) 
{
    // Each fire pit is a fixed 24x4 strip that starts one pixel right of its stored x. It is
    // tested against the player's footprint, which starts half a depth below y.
    for (int i = 0; i < stage.firePits.length; i++) 
    {
        // Check intersection between fire pit and player character
        if (SpriteRenderer.rectsOverlap(stage.firePits[i][0] + 1, stage.firePits[i][1], 24, 4, 
               player.x + (player.facingLeft?player.offsetFront:player.offsetBack), 
               player.y + player.depth / 2,
               player.bodyWidth - player.offsetFront - player.offsetBack, 
               player.depth)) 
        {
            player.takeDamage(10);
        }
    }
}

if(stage.stones == null) {}

// Without pickups the method ends here; effect and fire pit checks have already run.
if(stage.pickups == null) return;

for(int g = 0; g < stage.pickups.length; g++) 
{
    // Slot 4 is the pickup's live flag, and 0 means already taken. Slot 5 is its width, and the
    // height is a fixed 4.
    if(stage.pickups[g][4] == 0) continue;
    int brickLeft = (int)stage.pickups[g][0];
    int brickTop = (int)stage.pickups[g][1];
    // Skip collected pickups and test overlap with the player
    if(SpriteRenderer.rectsOverlap(brickLeft, brickTop, stage.pickups[g][5], 4, player.x, player.y, player.bodyWidth, player.depth)) 
    {
        // The flag is cleared before the effect is applied, so a pickup is applied only once.
        stage.pickups[g][4] = 0;
        // Player picks up the pickup
        switch(stage.pickups[g][2]) 
        {
            // Kind 0 heals 30 when health is below 70 and otherwise fills to maxHealth: 50 becomes
            // 80, and 75 becomes maxHealth.
            case 0:
                if (player.health <70) 
                    player.health += 30;
                else 
                    player.health = player.maxHealth;
                break;
                
            // Kind 1 works the same way with 60 points below 40: 30 becomes 90.
            case 1:
                if (player.health <40) 
                    player.health += 60;
                else 
                    player.health = player.maxHealth;
                break;
                
            // Kind 2 adds half of maxHealth when below half, and otherwise fills: with maxHealth
            // 100, 30 becomes 80.
            case 2:
                if (player.health < player.maxHealth / 2) 
                    player.health += player.maxHealth / 2;
                else 
                    player.health = player.maxHealth;
                break;
        }
    }
}
}

/**
 * Tests the player's attack box against each eligible enemy. Outside the player's attack states,
 * only enemy attacks are resolved. Inside them, each overlapped enemy takes a blow. Afterwards a
 * combo popup is queued if a blow landed and none is showing.
 */
public void checkBlows() 
{
    if(sprites != null) 
    {
        int enemyCount = sprites.length;
        for(int j = 0; j < enemyCount; j++) 
        {
            // only active, living enemies that are not already reacting to a hit
            if(!sprites[j].awake) continue;
            if(sprites[j].state==7) continue;
            if(sprites[j].health<=0) continue;
            if(sprites[j].state==17||sprites[j].state==27||sprites[j].state==11) continue;
            if(player.state != 13) 
            {
                // The player box is shifted back by offsetY when facing left and by offsetX
                // otherwise, and spans totalWidth. The enemy box starts overhangRight left of x
                // when facing right and overhangLeft when facing left, with footprint depth 4 and
                // no vertical offset.
                if(overlaps(player.x + ( player.facingLeft ? -player.offsetY : -player.offsetX), 
                            player.y, 
                            player.totalWidth,
                            player.bodyHeight, 
                            player.depth, 
                            player.jumpOffset,
                            sprites[j].x +  (!sprites[j].facingLeft ? -sprites[j].overhangRight : -sprites[j].overhangLeft), 
                            sprites[j].y, 
                            sprites[j].bodyWidth, 
                            sprites[j].bodyHeight,
                            4,
                            0)) 
                {
                    // Outside the attack states, only a flying enemy can hurt the player here
                    if(player.state != 10
                    && player.state != 8
                    && player.state != 20
                    && player.state != 24
                    && player.state != 26)
                    {
                        // An enemy only hurts the player here when it is in state 10, its
                        // enemyType is not 2, and its band (from y + jumpOffset/2, jumpOffset
                        // high) overlaps the player's footprint. The player is then turned to face
                        // the opposite way from the enemy.
                        if (sprites[j].state == 10 && sprites[j].enemyType != 2 && SpriteRenderer.rectsOverlap(player.x, player.y + player.depth / 2, player.bodyWidth, player.depth, sprites[j].x, (sprites[j].y + sprites[j].jumpOffset / 2), sprites[j].bodyWidth, sprites[j].jumpOffset)) 
                        {
                                 player.facingLeft=!sprites[j].facingLeft;
                                 player.takeDamage(sprites[j].attackDamage);
                        }
                        // Outside the attack states the enemy never takes damage, whether or not
                        // the player was hurt.
                        continue;
                    }
                    // A landed blow adds one energy, extends the combo, resets the combo timer to
                    // 15 and reveals the enemy's health bar.
                    player.energy++;
                    hitCount++;
                    comboTimer=15;
                    hit=true;
                    sprites[j].showHealthBar=true;
                    // The >>>1 clears the sign bit, so the remainder is 0 or 1, a 50% chance. On
                    // 0, an enemyType 0 enemy goes to state 11 and loses no health.
                    if(((random.nextInt() >>>1)%2)==0&&sprites[j].enemyType==0)
                    {
                        sprites[j].setState((byte)11);
                    }
                    else
                    {
                        
                        // Player states 20, 24 and 26 send the enemy to state 27, and other
                        // attacks send it to state 17. The damage equals player.tier.
                        if(player.state==20
                        ||player.state==24
                        ||player.state==26)
                        {
                            sprites[j].setState((byte)27);
                        }
                        else
                        {
                            sprites[j].setState((byte)17);
                        }
                        sprites[j].health-=player.tier;
                        // A type 0 damage popup appears only if the enemy survives the blow.
                        if(sprites[j].health>0)
                            addPopup(sprites[j].x+ sprites[j].bodyWidth / 4, sprites[j].y-17+sprites[j].depth,0,0);
                        
                    }
                }
            }
        }
    }
    if(comboShown==0&&hit)
    {
        // The popup's x slot carries the combo count rather than a position; paintPopups draws it
        // as a number.
        addPopup(hitCount,0,4,0);
        comboShown=1;
        if(hit) SpriteRenderer.addImageEntry(54, stage.cameraX +40, stage.cameraY+40+80, 20, (byte)0, 300);
    }
    // hit is per call, so a combo popup is only queued in a call where a blow landed.
    hit=false;
}

/**
 * Two boxes overlap only when both their footprints (y+2, depth high) and their bodies (y+dy, h
 * high) intersect. Objects whose footprints miss never touch, even if their bodies cross.
 */
public boolean overlaps(int x1, int y1, int w1, int h1,int depth1,int dy1, int x2, int y2, int w2, int h2,int depth2,int dy2) 
{
    if(SpriteRenderer.rectsOverlap(x1, y1+2, w1, depth1, x2, y2+2, w2, depth2) &&
        SpriteRenderer.rectsOverlap(x1, y1+dy1, w1, h1, x2, y2 + dy2, w2, h2)) 
        return true;
    else
        return false;
}


    public void updateLogic()
    {
        // comboTimer counts down once per call. When a blow sets it to 15, the next 15 calls bring
        // it to 0, and the 16th call without a new blow clears hitCount.
        if(comboTimer>0) comboTimer--;
        else hitCount=0;
        checkBlows();
        // While the player's cooldown is non-zero, effect damage, fire pits and pickups are all
        // skipped.
        if(player.cooldown==0)
            checkCollisions();
    }

    public void idle()
    {

    }

    /**
     * Queues the HUD panel and bars at (x, y). displayedHealth moves 2 points per frame toward
     * player.health and snaps once within 2: from 100 toward 90 the bar shows 98, 96, 94, 92, then
     * 90.
     */
    final void paintHud(Graphics gc, int x, int y) 
    {
        // Base HP panel plate
        SpriteRenderer.addImageShortEntry(28, x, y, barRects[0],20 , (byte)0, 500);

        // Move the displayed health towards the real value
        if(Math.abs(displayedHealth - player.health) >= 3) 
            displayedHealth = (displayedHealth > player.health) ? (short)(displayedHealth - 2) : (short)(displayedHealth + 2);
        else 
            displayedHealth = player.health;

        // Bar widths scale the 79-pixel strip by current/max using integer arithmetic, so 50 of
        // 100 health draws 39 pixels. The source offsets 42,27 and 42,32 match barRects[1] and
        // barRects[2].
        displayedEnergy =player.energy;
        // Health bar
        SpriteRenderer.addImageRegionEntry(28, x+42, y+4, 42, 27, 79 * displayedHealth / player.maxHealth, 4,20,(byte)0,500);

        // Energy bar
        SpriteRenderer.addImageRegionEntry(28, x+42, y+9, 42, 32, 79 * displayedEnergy / player.maxEnergy, 4,20,(byte)0,500);

        short[][] hudRects=
        {
            {0,0,240,30},
            {0,29,240,30}
        };
        SpriteRenderer.addImageEntry(56, x, y, 36, (byte)0, 1001);
        SpriteRenderer.addImageEntry(56, x,y+219, 20, (byte)0, 1001);
      
        SpriteRenderer.addFilledEntry((byte)1, x, y-50, 240, 20, true, 20,0,502);

    }

    /**
     * Performs one loading step per id. Ids without a case do nothing, and only id 16 returns
     * true.
     */
    public boolean loadStep(int id) 
    {
		switch (id) 
        {
            case 1:
                // LOAD SPRITE GFXS
                sprites=null;
                // Step 1 resets the sprites, popups, images and effects so nothing from the
                // previous level survives into the new one.
                popups.removeAllElements();
                SpriteRenderer.clearAllImages();
                MainCanvas.tickCount = 0;
                animations=null;
                animations=new Vector();
                loadChapterAssets();
                System.gc();
            break;
            case 2:

                // Configure the player for the current chapter
                player.configure(chapter);
                System.gc();
                break;
            case 4:
                SpriteRenderer.getImage(10);
                SpriteRenderer.getImage(8);
                SpriteRenderer.getImage(11);
                SpriteRenderer.getImage(31);
                return false;
            case 7://to_game
                stage.loadLevel(chapter);
                SpriteRenderer.getImage(28);
                SpriteRenderer.getImage(25);
                // Syncs the eased HUD health so the bar does not slide from the previous level's
                // value.
                displayedHealth = player.health;
                System.gc();
            break;
            case 12:
                // Clears the flag so the new level's waves can spawn.
                levelComplete=false;
                System.gc();
            break;
            case 16:
                return true;
        }
        return false;
    }

    /**
     * Preloads per-chapter images; chapter values outside 0 to 3 load none.
     */
    public void loadChapterAssets() 
    {
        switch (chapter) 
        {
            case 0: 
                SpriteRenderer.getImage(17);
            break;
            case 1:
                SpriteRenderer.getImage(17);
                SpriteRenderer.getImage(15);
                SpriteRenderer.getImage(49);
                SpriteRenderer.getImage(47);
            break;
            case 2:
                SpriteRenderer.getImage(16);
                SpriteRenderer.getImage(15);
                SpriteRenderer.getImage(50);
                SpriteRenderer.getImage(47);
                SpriteRenderer.getImage(48);
            break;
            case 3:
                SpriteRenderer.getImage(16);
                SpriteRenderer.getImage(15);
                SpriteRenderer.getImage(14);
                SpriteRenderer.getImage(47);
                SpriteRenderer.getImage(48);
                SpriteRenderer.getImage(46);
                SpriteRenderer.getImage(51);
            break;
        }
    } 

    /**
     * Draws and advances each popup one frame per call. x and y are updated in place by each
     * frame's offsets, so the drift accumulates, and a popup is removed after its last frame.
     */
    public static void paintPopups(Graphics gc) 
    {
        // Walking backwards lets removeElementAt drop the current popup without skipping the next
        // one.
        for (int i = GameCanvas.popups.size() - 1; i >= 0; i--) 
        {
            int[] obj = (int[]) GameCanvas.popups.elementAt(i);
            short[][] shRects = null;
            byte[] rectIdx = null;
            byte[] yOffsets = null;
            byte[] xOffsetLeft = null;
            byte[] xOffsetRight = null;
            int sp=-1;
            switch (obj[3]) 
            {
                case 0:
                    shRects = new short[][] 
                    {
                        {0,0,19,15},{19,0,25,19}
                    };
                    rectIdx = new byte[]   
                    {
                        0,1
                    };  // Animation cycle
                    yOffsets = new byte[]   
                    {
                        0,-3
                    }; // Drift y gravity
                    xOffsetLeft = new byte[]{0,2};
                    xOffsetRight = new byte[]{0,3};
                    sp=25;
                    break;
                // Type 2 uses the same frames, offsets and image as type 0.
                case 2:
                    shRects = new short[][]
                    {
                        {0,0,19,15},{19,0,25,19}
                    }; 
                    rectIdx = new byte[]
                    {
                        0,1
                    };    // Animation cycle
                    yOffsets = new byte[]   
                    {
                        0,-3
                    };       // Drift y gravity
                    xOffsetLeft = new byte[]{0,2};
                    xOffsetRight = new byte[]{0,3};
                    sp=25;
                    break;

                case 3:
                    shRects = new short[][] 
                    {
                        {0,0,15,27},{16,0,19,27},{36,0,21,23},{57,0,21,18}  
                    };
                    rectIdx = new byte[]  
                    {
                        0,1,2,3
                    };  // Four-frame animation
                    yOffsets = new byte[]  
                    {
                        0,-2,-7,-8
                    }; // Float upward
                    xOffsetLeft = new byte[]{0,-1,-2,1};
                    xOffsetRight = new byte[]{0,-3,0,-1};
                    sp=10;
                    break;
                // The combo number moves from x offsets -10 and -5 to 20 and stays there for seven
                // frames in all. Clearing comboShown at the end lets checkBlows queue the next
                // combo popup.
                case 4://hitCombo
                    byte[] px={-10,-5,20,20,20,20,20};
                    drawNumber(obj[0], StageMap.cameraX +px[obj[2]], StageMap.cameraY+50+80, 20,10);
                    SpriteRenderer.addImageEntry(54, StageMap.cameraX + 40, StageMap.cameraY+40+80, 20, (byte)0, 300);
                    obj[2]++;
                    if(obj[2]>=px.length)
                    {
                        comboShown=0;
                        GameCanvas.popups.removeElementAt(i);
                    }
                    continue;
            }
            
            // Direction 0 uses the left offsets and no flip; any other value uses the right
            // offsets and flip 1. The layer is the updated y plus the frame's y offset plus 10.
            SpriteRenderer.addImageShortEntry(sp, obj[0]+=obj[4]==0?xOffsetLeft[obj[2]]:xOffsetRight[obj[2]],obj[1]+=yOffsets[obj[2]],shRects[rectIdx[obj[2]]],0x20|4,(obj[4]==0)?(byte)0:(byte)1,obj[1]+yOffsets[obj[2]]+10);
            obj[2]++;
            if (obj[2] >= rectIdx.length) 
                GameCanvas.popups.removeElementAt(i);
        }
    }

    public static void addPopup(int x,int y,int type,int direction)
    {
        // Every popup starts at frame 0; direction 0 selects the unflipped image in paintPopups.
        popups.addElement(new int[]{x,y,0,type,direction});
    }
 
    
    public void addAnimation(int tRel, int tAbsolute, int type, boolean direct, int speed, int maxHp, int hp, int phase, int tNullify, int barWidth) {
        int[] e = new int[10];
        // [0]=tRel, [1]=tAbsolute
        e[0] = tRel; 
        e[1] = tAbsolute;
        e[2] = type;
        // direct is stored as -1 and otherwise 1. updateAnimations multiplies it by speed for
        // movement, and paintAnimations draws it flipped unless it is 1.
        e[3] = direct ? -1 : 1;
        e[4] = speed;
        e[5] = maxHp;
        e[6] = hp;
        e[7] = phase;
        e[8] = tNullify;
        e[9] = barWidth;
        animations.addElement(e);
    }
    
    /**
     * Only types 12, 13 and 51 are drawn; records of other types stay in the list but draw
     * nothing.
     */
    public void paintAnimations() 
    {
            //tSet data flow
        byte[][] rect = null;
        byte[] tSet = null;
        short[] sprData = null;
        short[][] rect3 = null;
        for(int i = animations.size() - 1; i >= 0; i--) 
        {
            int[] e = (int[]) animations.elementAt(i);
            
            
            switch(e[2]) 
            {
                case 12:
                    tSet = new byte[]
                    {
                        0,2,1,0
                    };
                    rect = new byte[][]
                    {
                        {0,0,50,10},{0,10,50,27},{0,37,50,20}
                    };
                    // Type 12 advances its frame here in paint rather than in updateAnimations,
                    // playing frames 0, 2, 1, 0 once each. Slot 8 is added to the draw y.
                    SpriteRenderer.addImageBytesEntry(e[2], e[0], e[1] + e[8], rect[tSet[e[7]]], 36, (e[3]==1)?(byte)0:(byte)1, 40);
                    // remove once the last frame has been shown
                    if(++e[7] == tSet.length)
                        animations.removeElementAt(i);
                break;

                case 13:
                    tSet = new byte[]  
                    {
                        0,3,1,2
                    };
                    rect = new byte[][] 
                    {
                        {0,0,14,13},{14,0,14,13},{0,13,16,10},{16,13,16,10}
                    };
                    // Type 13 loops its four frames by e[7] % 4 and is never removed here;
                    // updateAnimations moves it and advances e[7].
                    SpriteRenderer.addImageBytesEntry(e[2], e[0], e[1] + e[8], rect[tSet[e[7] % 4]], 36, (e[3]==1)?(byte)0:(byte)1, 40);
                    SpriteRenderer.drawShadow(e[0], e[1],14, 6,e[8]);
                break;  


               case 51:
                    sprData=new short[]
                    {
                        1,0,0,0,0,0,0,-32,11,0,0,0,-51,11,0,0,0,-70,11,0,0,0,-89,11,0,0,0,-108,11,0,0,0,-127,11,0,0,0,-146,11,0,0,0,-165,11,0,0,0,-184,11,0
                    };
                    rect3 = new short[][] 
                    {
                        {0,0,45,19},{0,19,45,32}
                    };
                    // Type 51's shadow is e[5] - 4 wide and uses e[9] as its depth, drawn at the
                    // slot 8 offset.
                    SpriteRenderer.drawSpriteListShorts(e[0], e[1],e[8], 51, false, sprData, rect3);
                    SpriteRenderer.drawShadow(e[0], e[1],e[5]-4, e[9],e[8]);
                break;    
            }
        }
    }

    public void updateAnimations() 
    {
        for(int i = animations.size() - 1; i >= 0; i--) 
        {
            int[] e = (int[]) animations.elementAt(i);
            switch(e[2]) 
            {
                case 13:
                    // move horizontally in its direction and advance the frame
                    e[0] += e[3] * e[4];
                    e[7]++;
                    break;
                case 51:
                {
                    // Type 51 alternates between two phases: phase 0 adds 20 to e[8] until it
                    // equals 0, and phase 1 subtracts 10 until it equals -160. From -160 the rise
                    // takes 8 frames and the fall 16. The exact comparisons need e[8] to start at
                    // a multiple of 20 no greater than 0.
                    if(e[7]==0) 
                    {  
                        e[8] += 20;  // slide down until the offset reaches 0
                        if(e[8] == 0) e[7] = 1;
                        break;
                    }
                    e[8] -= 10;
                    if(e[8] == -160)e[7] = 0;  // slide back up, then repeat
                    break;
                }
            }

        }
    }

    // Damages every enemy currently inside the visible area
    public void strikeEnemiesOnScreen() 
    {
        if(sprites == null) return; // Terminate if pool does not exist
        
        for(int i = 0; i < sprites.length; i++) 
        {
            if (sprites[i].state == 7 || sprites[i].state == 5) continue;
            // horizontally within the screen plus a 10 pixel margin
            if(sprites[i].x <= (stage.cameraX + 240 + 10) &&
               (sprites[i].x + sprites[i].bodyWidth) >= (stage.cameraX - 10))
            {
                // skip enemies reaching past both the top and the bottom edge
                if(sprites[i].y < stage.cameraY &&
                    sprites[i].y + sprites[i].bodyHeight > (stage.cameraY + 320))
                    continue;
                sprites[i].setState((byte)27);
                // Damage is 20 times player.tier, so tier 2 removes 40 health. The enemy is sent
                // to state 27 whatever its remaining health.
                sprites[i].health-=(player.tier*20);
            }
            
        }
    }

    /**
     * Resource layout is a big-endian short count, then four signed bytes per entry, each
     * sign-extended into a short, so a stored 0xFF becomes -1.
     */
    public short[][] readShortTable(String data) 
    {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(data));
        short[][] tmp = null;
        int n;
        
        try {
            // Read entry count from resource
            n = in.readShort();
            
            // Initialize array: [count][4]
            tmp = new short[n][4];
            
            for(int i = 0; i < n; i++) 
            {
                // Read four bytes per entry
                tmp[i][0] = (short) in.readByte();
                tmp[i][1] = (short) in.readByte();
                tmp[i][2] = (short) in.readByte();
                tmp[i][3] = (short) in.readByte();
            }
            
            in.close();
        } catch(IOException e) 
        {
            // After an IOException the table is returned as far as it got: null if the count was
            // unreadable, and otherwise the unread rows stay zero.
            e.printStackTrace();
        }
        
        return tmp;
    }

    /**
     * Each row is prefixed by its own short length. The table is returned in slot 0 of a
     * one-element array, and slot 0 is set only after the last row, so any failed read leaves it
     * null.
     */
    public Object[] readJaggedShorts(String file) 
    {
        InputStream is = getClass().getResourceAsStream(file);
        DataInputStream dis = new DataInputStream(is);
        Object[] data = new Object[1];
        try {
            // Row count: Number of rows in the jagged array
            int rowCount = dis.readShort(); 
            short tmp[][] = new short[rowCount][];

            for(int i = 0; i < rowCount; i++) {
                // Read length of the current row
                int n = dis.readShort(); 
                tmp[i] = new short[n];
                for(int j = 0; j < n; j++) {
                    // Each element is a short 
                    tmp[i][j] = dis.readShort();
                }
            }
            data[0] = tmp;
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Same layout as readShortTable, but with two bytes per entry kept as bytes.
     */
    public byte[][] readByteTable(String data) 
    {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(data));
        byte[][] tmp = null;
        int n;
        
        try {
            // Read entry count from resource
            n = in.readShort();
            
            // Initialize array: [count][2]
            tmp = new byte[n][2];
            
            for(int i = 0; i < n; i++) 
            {
                // Read two bytes per entry
                tmp[i][0] = in.readByte();
                tmp[i][1] = in.readByte();
            }
            
            in.close();
        } catch(IOException e) 
        {
            e.printStackTrace();
        }
        
        return tmp;
    }

     public static void drawNumber(int num, int x, int y, int display, int source) 
    {
        int spacingFactor = 15;

        int count = 0;
        // Buffer for the decimal digits, least significant first
        int[] digits = new int[10]; 
        
        // Digits are collected least significant first. The do-while makes 0 produce a single
        // digit, and ten slots are enough for any non-negative int.
        do 
        {
            digits[count] = num % 10;
            num /= 10;
            count++;
        } while (num > 0); 
        
        // Digit glyph metrics
        int fontDim = 17; 
        int digitWidth = 17;
        int digitHeight = 18;

        // Digit j is drawn at x - 12j, so the last digit sits at x and higher digits extend left:
        // 42 draws 4 at x-12 and 2 at x. Each glyph is cut from the strip at digit*17 and is 17
        // wide, but glyphs are spaced 12 apart, so neighbours overlap.
        for(int j = count - 1; j >= 0; j--) 
        {
            // Draw each digit from the digit strip image
            SpriteRenderer.addImageRegionEntry(37,x - j *12,y,digits[j] * digitWidth, 0, digitWidth, digitHeight, 20, (byte)0, 300);
        }
    }
}
