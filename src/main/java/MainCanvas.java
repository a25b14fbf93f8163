/*
 * Runs the whole game as a state machine: the static currentState byte picks, in paint, which
 * screen routine runs, and keyPressed reads each key differently per state. Most screen routines
 * do not draw directly but queue entries in SpriteRenderer; at the end of every paint,
 * flushSprites sorts the queue by each entry's value in SpriteRenderer.durations and draws it in
 * one pass. setState resets frameCounter, so that counter serves as an animation timer on some
 * screens and as the cursor or page index on the sound, help and game-over screens. Gameplay goes
 * to a GameCanvas instance and music to a MusicPlayer, while hideNotify and showNotify pause play
 * when the app is hidden.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas
{

    /**
     * Chapter copied into GameCanvas.chapter when the main menu's first item starts a new game.
     */
    public static byte startIndex = 0;
    /**
     * Layout is computed against this fixed 240x320 size, not the canvas's real size; 120,160 used
     * in many calls is its centre.
     */
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;
    /**
     * In Font.getFont(face, style, size), face 0 is FACE_SYSTEM and style 0 is STYLE_PLAIN; size 8
     * is SIZE_SMALL, 0 is SIZE_MEDIUM and 16 is SIZE_LARGE.
     */
    protected static final Font smallFont = Font.getFont(0, 0, 8);
    protected static final Font defaultFont = Font.getFont(0, 0, 0);
    
    protected static final Font largeFont = Font.getFont(0, 0, 16);
    /**
     * Negative codes are device key codes compared directly with the keyCode passed to keyPressed,
     * without going through getGameAction.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2; 
    public static final int KEY_LEFT= -3;
    public static final int KEY_RIGHT =-4;
    public static final int KEY_SOFT_LEFT=-6;
    public static final int KEY_SOFT_RIGHT=-7;
    public static final int KEY_FIRE=-5;
    public static final int KEY_BACK=-11;
    /**
     * Digit codes equal the characters' ASCII values, as MIDP defines for the number keys;
     * KEY_POUND and KEY_STAR hide Canvas's constants of the same names, which have the same
     * values.
     */
    public static final byte KEY_0 = 48;     // Digits
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte KEY_POUND = 35; // #
    public static final int KEY_STAR = 42;
    /**
     * The negative states form the startup chain splash, logo, fade-in, title; keyPressed advances
     * each one, and drawLogo calls keyPressed itself once the timer runs out.
     */
    protected static final byte STATE_SPLASH = -3;
    protected static final byte STATE_LOGO = -2;
    protected static final byte STATE_FADE_IN = -1;
    protected static final byte STATE_NONE = 0;
    protected static final byte STATE_LOADING = 1;
    protected static final byte STATE_MENU = 2;
    protected static final byte STATE_PAUSE_MENU = 3;
    protected static final byte STATE_SOUND = 4;  
    protected static final byte STATE_HELP = 5;
    protected static final byte STATE_ABOUT = 6;
    protected static final byte STATE_PLAY = 7;
    protected static final byte STATE_GAME_OVER = 8;
    protected static final byte STATE_PAUSED = 9;
    protected static final byte STATE_TEXT_BOX = 10;
    protected static final byte STATE_DIALOG = 11;
    protected static final byte STATE_TITLE = 12;
    protected static final byte STATE_SCORE = 13;
    protected static final byte STATE_STAGE_START = 14;
    protected static final byte STATE_STAGE_END = 15;
    protected static final byte STATE_WALK_IN = 16;
    protected static final byte STATE_INTRO = 17;
    protected static final byte STATE_CONGRATULATION = 18;   
    protected static final byte STATE_EXIT = 19;   
    /**
     * Read by both paint and keyPressed; previousState lets the sound, help and about screens
     * return to whichever menu opened them.
     */
    static byte currentState = STATE_SPLASH;
    static byte previousState = STATE_SPLASH;
    /**
     * Reset to 0 by every setState; its meaning depends on the state: frame timer, delay before
     * menu input is accepted, selected option, or help page.
     */
    static int frameCounter = 0;
    /**
     * Main and pause menu item, kept in 0..4 with wrap-around by keyPressed.
     */
    static int menuIndex = 0;
    /**
     * Set on every main-menu paint and cleared when loading finishes; decides whether turning
     * sound on restarts menu track 0.
     */
    static boolean inMainMenu = true;
    /**
     * Incremented once per paint in the play and text-box states only.
     */
    public static int tickCount = 0;
   
    public static boolean pendingExit = false;
    /**
     * Set by keyPressed when a menu fire is accepted and consumed by drawMenu on the next paint,
     * so menu actions run inside paint rather than in the key handler.
     */
    public static boolean fireRequested = false;
    /**
     * Owns the stage: updateFrame, paintScene, loadStep and the player object all come from it.
     */
    GameCanvas world;
    MusicPlayer navigator = new MusicPlayer();
    
    /**
     * Set by the constructor to the last MainCanvas created.
     */
    static MainCanvas instance;
    /**
     * Index of the first 7-character chunk shown in the text box; reset to 0 while the box opens.
     */
    byte textScroll;
    /**
     * Selects the text-box message, 0..4, in drawTextBox's switch.
     */
    byte dialogType;

    /**
     * Rebuilt from dialogType on each text-box paint; only element 0 is read.
     */
    String[] dialogLines;
    boolean dialogDone = false;
    /**
     * Each of the five dialogType cases sets this false; while it is true, the box shows the whole
     * line plus a second answer row instead of scrolling chunks.
     */
    boolean singleLine = true;
    /**
     * Flipped between 0 and 1 by left and right in single-line mode.
     */
    byte toggle;
    /**
     * Drawn by drawAbout, one line every 20 pixels starting at y 40.
     */
    private final static String creditLines[] =
    {
        "示例游戏科技",
        "有限公司",         
        "联系人：张三",         
        "010-55500000",
        "info@studio.example"
    };
    /**
     * Recomputed by drawHelp on each paint and read by keyPressed as the right-key limit, so it
     * stays 0 until help has been drawn once.
     */
    private int helpPageCount;   
    /**
     * Full-screen mode gives the whole display to paint; the GameCanvas is created once here and
     * reused for every stage.
     */
    public MainCanvas() 
    {
        setFullScreenMode(true);
        instance = this;
        world = new GameCanvas();
    }

    /**
     * Saving currentState before overwriting it is what lets setState(previousState) go back;
     * resetting frameCounter makes each screen's timer or cursor start at 0.
     */
    public static void setState(byte status) 
    {
        frameCounter = 0;
        previousState = currentState;
        currentState = status;
    }

    /**
     * Queues a full-screen fill starting at the camera origin, 80 pixels taller than the screen,
     * then image 36 at x,y.
     */
    private void drawMenuBackground(int x, int y)
    {
        SpriteRenderer.addFilledEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, screenWidth, screenHeight + 80, true, 20, 4016994, 1);
        SpriteRenderer.addImageEntry(36, x, y, 20, (byte) 0, 1);
    }

    /**
     * Shows the thanks text and exits the MIDlet on the 8th paint: frameCounter starts at 0 from
     * setState, and ++frameCounter > 7 first holds when it reaches 8.
     */
    private void drawThanks(Graphics g) 
    {
        StageMap.setOrigin(0, 0);
        g.setFont(largeFont);
        String str[] = {"Спасибо!"};
        for (int i = 0; i < str.length; i++) 
        {
            SpriteRenderer.addTextEntry((byte) 4,str[i], 120, 160,
                    Graphics.TOP | Graphics.HCENTER, 0x123456, 1);
        }
        if (++frameCounter > 7) 
        {
            GameMIDlet.exit();
        }
    }

    /**
     * Queues the menu and moves the arrows by menuIndex: their x is 95 - 23 * menuIndex, so item 2
     * puts them at x + 49. The arrows move left as the index grows, which matches KEY_LEFT
     * incrementing it. Both arrows are 22x12 regions of image 9, rows 0 and 12.
     */
    private void drawMenu(Graphics g, boolean pauseMenu, int x, int y) 
    {
        drawMenuBackground(x + StageMap.cameraX, y + StageMap.cameraY);
        // Image 53 is the pause menu and 35 is the main menu.
        SpriteRenderer.addImageEntry(pauseMenu ? 53 : 35, x + StageMap.cameraX + 5, y + StageMap.cameraY + 66 + 4, 20, (byte) 0, 200);
        SpriteRenderer.addImageRegionEntry(9, x + StageMap.cameraX + 95 - menuIndex * 23, y + StageMap.cameraY + 52 + 4, 0, 0, 22, 12, 20, (byte) 0, 200);
        SpriteRenderer.addImageRegionEntry(9, x + StageMap.cameraX + 95 - menuIndex * 23, y + StageMap.cameraY + 156 + 4, 0, 12, 22, 12, 20, (byte) 0, 200);
        // The action depends on which menu is open: main items are new game, help, sound, about,
        // exit; pause items are resume, main menu, help, sound, exit.
        if (fireRequested) 
        {
            if (!pauseMenu)
            {
                switch (menuIndex)
                {
                    case 0:
                     // Menu music is stopped before loading; stage music starts later from
                     // drawIntro.
                     navigator.stopAllTracks();
                       GameCanvas.chapter = startIndex;
                        setState(STATE_LOADING);
                        break;

                    case 1:
                        setState(STATE_HELP);
                        break;

                    case 2:
                        setState(STATE_SOUND);
                        break;

                    case 3:
                        setState(STATE_ABOUT);
                        break;

                    case 4:
                     setState(STATE_EXIT);
                     navigator.stopAllTracks();
                        break;
                }
            } 
            else
            {
                switch (menuIndex)
                {
                    case 0:
                        setState(STATE_PLAY);
                        // Stage music is restarted because entering the pause menu stopped it.
                        playStageMusic();
                        break;
                    case 1:
                        setState(STATE_MENU);
                        break;
                    case 2:
                        setState(STATE_HELP);
                        break;
                    case 3:
                        setState(STATE_SOUND);
                        break;
                    case 4:
                        setState(STATE_EXIT);
                        navigator.stopAllTracks();
                        break;
                }
            }
            // Reset so the next menu opens on its first item and the action runs only once.
            menuIndex = 0;
            fireRequested = false;
        } 
        else 
        {
            // Counts paints only while no fire is pending; keyPressed accepts fire only when this
            // exceeds 7, so a menu ignores fire for its first 8 paints.
            frameCounter++;
        }
    }

    /**
     * Draws immediately instead of queuing, so it lies under everything flushSprites draws later
     * in the same paint; the fill is 100 pixels taller than the screen.
     */
    public void fillBackground(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(StageMap.cameraX, StageMap.cameraY,
                screenWidth, screenHeight + 100);
    }

    /**
     * Slides the text down 5 pixels per paint. frameCounter 1..25 gives y 5..125, so the 160 cap
     * in Math.min is never reached; the 26th call returns to the menu. Anchor 0x11 is TOP|HCENTER.
     */
    private void drawCongratulation()
    {
        if (++frameCounter > 25)
        {
            setState(STATE_MENU);
            return;
        }
        SpriteRenderer.addTextEntry((byte) 4,"Поздравляем !", 120, Math.min(frameCounter * 5, 160), 0x11, 0x123456, 0);
    }

    /**
     * Picks the image for the given startup state and shows it centred on white for 11 paints
     * (frameCounter 1..11).
     */
    private void drawLogo(Graphics g, int status)
    {
        Image image = null;
        switch (status)
        {
            case STATE_SPLASH:
                image = SpriteRenderer.getImage(33);
                break;
            case STATE_TITLE:
                image = SpriteRenderer.getImage(38);
                break;
            case STATE_LOGO:
                image = SpriteRenderer.getImage(34);
                break;
            case STATE_FADE_IN:
                image = SpriteRenderer.getImage(34);
                break;
        }
        // A real key press during these paints advances the state sooner through keyPressed.
        if (++frameCounter < 12)
        {
            fillBackground(g, 0xffffff);
            g.drawImage(image, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        // Advances the state as if a key had been pressed; the following setState resets
        // frameCounter, so the next logo gets its own 11 paints.
        keyPressed(KEY_0);
        // keyPressed leaves keyLocked set and only keyReleased would clear it, so it is cleared
        // here to keep the next real press from being ignored.
        keyLocked = false;
    }

    protected void paint(Graphics g) 
    {
        // Each state's routine draws or queues its content, and flushSprites at the end draws the
        // queue.
        g.setFont(largeFont);
        switch (currentState)
        {

            case STATE_SPLASH:
                drawLogo(g, STATE_SPLASH);
                break;
            case STATE_LOGO:
                drawLogo(g, STATE_LOGO);
                break;
            case STATE_FADE_IN:
                drawLogo(g, STATE_FADE_IN);
                break;
            case STATE_TITLE:
                drawLogo(g, STATE_TITLE);
                break;
            case STATE_LOADING:
                drawLoading(g);
                break;
            case STATE_MENU:
                // Each main-menu paint resets the origin and forces chapter 0.
                StageMap.setOrigin(0,0);
                fillBackground(g, 0x00000);
                drawMenu(g, false, 32, 50);
                GameCanvas.chapter = 0;
                inMainMenu = true;
                break;
            case STATE_PAUSE_MENU:
                fillBackground(g, 0x00000);
                // Translating by minus the camera offset makes camera-based coordinates land at
                // the screen origin.
                g.translate(-StageMap.cameraX, -StageMap.cameraY);
                fillBackground(g, 0x00000);
                drawMenu(g, true, 32, 50);
                break;
            case STATE_SOUND:
                g.translate(-StageMap.cameraX, -StageMap.cameraY);
                fillBackground(g, 0x00000);
                drawSoundMenu(StageMap.cameraX, StageMap.cameraY, g);
                break;
            case STATE_HELP:
                g.translate(-StageMap.cameraX, -StageMap.cameraY);
                fillBackground(g, 0x00000);
                drawHelp(g);
                break;
            case STATE_ABOUT:
                fillBackground(g, 0x00000);
                drawAbout(g);
                break;
            case STATE_GAME_OVER:
                fillBackground(g, 0x00000);
                drawGameOverMenu();
                break;

            case STATE_PLAY:
                // The world advances one step and is painted before the popups are drawn over it.
                world.updateFrame();
                
                world.paintScene(g, true);
                GameCanvas.paintPopups(g);
                tickCount++;
                // resumeFlag is set only by showNotify; assigning currentState directly instead of
                // calling setState keeps frameCounter and previousState, and the next paint shows
                // the paused screen again.
                if (resumeFlag)
                {
                    currentState = STATE_PAUSED;
                    navigator.stopAllTracks();
                }
                break;

            case STATE_TEXT_BOX:
                world.paintScene(g, true);
                drawTextBox(g, StageMap.cameraX, StageMap.cameraY);
                tickCount++;
                break;

                // Drawn immediately; this state ends only through soft-right in keyPressed or
                // through showNotify.
                case STATE_PAUSED:
                g.setColor(0xffffff);
                g.drawString("З  В", 120, 160, Graphics.TOP | Graphics.HCENTER);
                resumeFlag = false;
                break;

            // The world keeps animating behind the closing curtains drawn by drawIntro.
            case STATE_STAGE_START:
                world.updateFrame();
                world.paintScene(g, false);
                drawIntro(g);
                break;
            case STATE_STAGE_END:
                g.translate(-StageMap.cameraX, -StageMap.cameraY);
                drawTransition(StageMap.cameraX, StageMap.cameraY, g);
                break;

            case STATE_WALK_IN:
                drawWalkIn(g);
                break;

            case STATE_CONGRATULATION:
                fillBackground(g, 0x00000);
                drawCongratulation();
                break;

            case STATE_EXIT:
                fillBackground(g, 0x00000);
                drawThanks(g);
                break;
                
        }
        // Draws everything queued during this paint, sorted, and empties the queue.
        flushSprites(g);
    }

    /**
     * For chapters 0..3 the player is forced to face right in state 21 until x passes 25; play
     * then starts, Player2.dead is cleared and the player moves to state 9.
     */
    private void drawWalkIn(Graphics g)
    {
        switch (GameCanvas.chapter)
        {
            case 0:
            case 1:
            case 2:
            case 3:
                world.player.facingLeft = false;
                world.player.facing = (byte) 3;
                if (world.player.state != 21)
                {
                    world.player.setState((byte) 21);
                }
                if (world.player.x > 25)
                {
                    setState(STATE_PLAY);
                    Player2.dead = false;
                    world.player.setState((byte) 9);
                }
                break;
        }
        world.player.update();
        // Keeps the horizontal origin at 0 during the walk-in.
        StageMap.setOrigin(0, StageMap.cameraY);
        world.paintScene(g, true);
    }

    /**
     * Options sit at y 70, 90 and 110; the cursor's y of 73 + 20 * frameCounter gives 73, 93, 113
     * for selections 0..2.
     */
    private void drawGameOverMenu()
    {
        StageMap.setOrigin(0, 0);
        SpriteRenderer.addTextEntry((byte) 4,"Продолжить", 120, 90 - 20, 0x11, 0x123456, 1);
        SpriteRenderer.addTextEntry((byte) 4,"В меню", 120, 90, 0x11, 0x123456, 1);
        SpriteRenderer.addTextEntry((byte) 4,"Выйти", 120, 90 + 20, 0x11, 0x123456, 1);
        SpriteRenderer.addImageRegionEntry(43, 70, 73 + frameCounter * 20, 0, 0, 11, 21, 20, (byte) 0, 0);
    }

    /**
     * Row 1 of loadAreas is the source rectangle of the bar frame in image 32 and row 0 is the
     * fill; with 176x60 the frame is drawn at x (240-176)/2 = 32 and y (320-60)/2 + 30 = 160.
     */
    private void drawLoading(Graphics g)
    {
        short loadAreas[][] =
        {
            {0, 60, 176, 60},
            {0, 0, 176, 60},
        };
        fillBackground(g, 0);
        SpriteRenderer.addTextEntry((byte) 4,"Загрузка", 1 + screenWidth / 2, StageMap.cameraY + 160 - 40, 0x11, 0xf0f0ff, 111);
        SpriteRenderer.drawImageRegion(g, 32, (screenWidth - loadAreas[1][2]) / 2, (screenHeight - loadAreas[1][3]) / 2 + 30,
                loadAreas[1][0], loadAreas[1][1], loadAreas[1][2], loadAreas[1][3], 20, 0);
        // The fill width is 176 - (15 - frameCounter) * 8: 56 at frameCounter 0, 120 at 7 and the
        // full 176 at 15, growing 8 pixels per step.
        SpriteRenderer.drawImageRegion(g, 32, (screenWidth - loadAreas[0][2]) / 2, (screenHeight - loadAreas[0][3]) / 2 + 7 + 30,
                loadAreas[0][0], loadAreas[0][1], loadAreas[0][2] - (15 - frameCounter) * 8, loadAreas[0][3], 20, 0);
        // The stage is loaded one step per paint; when loadStep reports completion, the stage
        // intro begins and the main-menu flag is cleared.
        if (world.loadStep(++frameCounter))
        {
            setState(STATE_STAGE_START);
            inMainMenu = false;
        }
    }

    /**
     * While opening (frameCounter 0..3), the box grows: height 10 * frameCounter and top y cameraY
     * + 312 - 8 * frameCounter, so step 3 gives height 30. After that it is 40 high at cameraY +
     * 280.
     */
    private void drawTextBox(Graphics g, int cameraX, int cameraY)
    {
        
        g.setFont(smallFont);
        if (!dialogDone)
        {
            if (frameCounter < 4)
            {
                drawFrame(g, cameraX, cameraY + screenHeight - 8 - 8 * frameCounter, 239, frameCounter * 10);
                textScroll = 0;
                toggle = 0;
            } 
            else
            {
                drawFrame(g, cameraX, cameraY + screenHeight - 8 - 32, 239, 40);  
                switch (dialogType)
                {
                    case 0:
                        singleLine = false;
                        dialogLines = new String[] {""};
                        break;
                    case 1:
                        singleLine = false;
                        dialogLines = new String[] {"Нажимайте кнопку атаки"};
                        break;
                    case 2:
                        singleLine = false;
                        dialogLines = new String[] {"Нжимайте стрелки, чтобы прыгать"};
                        break;
                        
                    case 3:
                        singleLine = false;
                        dialogLines = new String[] {"Нажимайте кнопки, чтобы ипользовать навыки"};
                        break;
                        case 4:
                        singleLine = false;
                        dialogLines = new String[] {"音符收齐了[wap.gameportal.example手机访问]"};
                        break;
                }
                
                // Chunks are 7 characters and the last index is (length + 6) / 7 - 1. For the
                // 22-character attack hint, (22+6)/7 - 1 = 3: chunks 0..2 cover characters 0-20
                // and chunk 3 holds the one left over. An empty message gives -1, so one empty
                // string is drawn.
                if (!singleLine)
                {
                    // Shows two 7-character lines starting at the current scroll position
                    for (int i = textScroll; i < 2 + textScroll; i++)
                    {
                        if (i >= ((dialogLines[0].toCharArray()).length + 6) / 7 - 1)
                        {
                            
                            // The last chunk takes the rest of the string, which may be shorter
                            // than 7, and stops the loop so substring never runs past the end.
                            SpriteRenderer.addTextEntry((byte) 4,dialogLines[0].substring(i * 7), cameraX + 120, cameraY + screenHeight - 36 + 19 * (i - textScroll), 0x11, 16777215, 103);
                            break;
                        }
                        SpriteRenderer.addTextEntry((byte) 4,dialogLines[0].substring(i * 7, i * 7 + 7), cameraX + 120, cameraY + screenHeight - 36 + 19 * (i - textScroll), 0x11, 16777215, 103);
                    }

                } 
                else
                {
                    SpriteRenderer.addTextEntry((byte) 4,dialogLines[0], cameraX + 120, cameraY + screenHeight - 36, 0x11, 16777215, 103);
                    SpriteRenderer.addTextEntry((byte) 4,"Да          Нет", cameraX + 120, cameraY + screenHeight - 36 + 19, 0x11, 16777215, 103);
                }
            }
        } 
        else
        {
            // Closing mirrors opening: height (4 - frameCounter) * 10 shrinks to 10; then types
            // 1..4 resume play with the player in state 9, while type 0 stays in the text-box
            // state.
            if (frameCounter < 4)
            {
                drawFrame(g, cameraX, cameraY + screenHeight - 20 - 5 * (4 - frameCounter), 239, (4 - frameCounter) * 10);
            } 
            else
            {
                if (dialogType == 1 || dialogType == 2 || dialogType == 3 || dialogType == 4)
                {
                    setState(STATE_PLAY);
                    world.player.setState((byte) 9);
                }
                dialogDone = false;
            }
        }
        // Wraps back to 5, not 0, so the count stays above 4, which keyPressed requires before
        // fire can scroll.
        frameCounter = (frameCounter > 100) ? 5 : (frameCounter + 1);
    }

    /**
     * For 24 paints two black bars grow by 6 pixels each; the right bar starts at x + 240 - 4 *
     * frameCounter, so at frameCounter 23 the left bar is 138 wide and the right starts at x +
     * 148.
     */
    private void drawTransition(int x, int y, Graphics g)
    {
        if (frameCounter < 24)
        {
            SpriteRenderer.addFilledEntry((byte) 1, x, y, frameCounter * 6, screenHeight + 80, true, Graphics.TOP | Graphics.LEFT, 0, 600);
            SpriteRenderer.addFilledEntry((byte) 1, x + 240 - frameCounter * 4, y, frameCounter * 6, screenHeight + 80, true, Graphics.TOP | Graphics.LEFT, 0, 600);
        }   
        
else
        {
            // Order matters: finishing chapter 3 leads to congratulations before health is
            // checked; otherwise dead players get game over and the rest load the next stage.
            if (GameCanvas.chapter > 3) 
            {
                setState(STATE_CONGRATULATION);
                StageMap.setOrigin(0, 0);
            } 
            else 
            if (world.player.health <= 0) 
            {
                setState(STATE_GAME_OVER);
                StageMap.setOrigin(0, 0);
            } 
            else 
            {
                setState(STATE_LOADING);
                StageMap.setOrigin(0, 0);
            }
        }
        frameCounter++;
    }

    /**
     * Opens the curtains: at frameCounter 1 the left bar is 120 wide and the right starts at 120;
     * each paint trims 6 pixels off the left bar and moves the right bar 6 pixels right.
     */
    private void drawIntro(Graphics g) 
    {
        if (frameCounter < 24)
        {
            SpriteRenderer.addFilledEntry((byte) 1, StageMap.cameraX, StageMap.cameraY, 120 - (frameCounter - 1) * 6,
                    screenHeight + 80, true, Graphics.TOP | Graphics.LEFT, 0, 600);
            SpriteRenderer.addFilledEntry((byte) 1, StageMap.cameraX + 120 + (frameCounter - 1) * 6, StageMap.cameraY, 120 - (frameCounter - 1) * 4, screenHeight + 80, true, Graphics.TOP | Graphics.LEFT, 0, 600);
        }         
        else
        {
            // After 24 paints the walk-in begins and the stage's music starts.
            setState(STATE_WALK_IN);
            playStageMusic();
        }
        frameCounter++;
    }

    /**
     * Title at y 20, credit lines below it every 20 pixels.
     */
    private void drawAbout(Graphics g) 
    {
        SpriteRenderer.addTextEntry((byte) 4, "Другое", 120, 20, Graphics.TOP | Graphics.HCENTER, 0x123456, 1);
        g.setFont(smallFont);
        for (int i = 0; i < creditLines.length; i++)
        {
            SpriteRenderer.addTextEntry((byte) 4,creditLines[i], 120, 40 + 20 * i, Graphics.TOP | Graphics.HCENTER, 0x123456, 1);
        }
    }

    /**
     * 35 lines at 7 per page give helpPageCount = 34 / 7 + 1 = 5 pages, numbered by frameCounter
     * 0..4.
     */
    private void drawHelp(Graphics g)
    {
        String help[] =
        {
            "Перевели:",
            "Перевод игры:",
            "Vega9",
            "Редактор графики:",
            "Ivan.P",
            "В игре вы",
            "будите",
            "играть",
            "за молодого",
            "воина",
            "Год:",
            "2011",
            "Город:",
            "Саратов",
            "Русская Версия",
            "Специально",
            "Для",
            "games.example",
            "",
            "Управление",
            "Клавиша 4:",
            "Влево",
            "Клавиша 6:",
            "Направо",
            "Клавиша 2:",
            "Наверх",  
            "Клавиша 8:",
            "Вниз",
            "Клавиша 5:",
            "Атака",
            "Клавиша 3: удар ногой",
            "Клавиша 1: комбо",
            "Непрырывно",
            "Удары",
            "Найдено",
        };

        int linesPerPage = 7;
        helpPageCount = (help.length - 1) / linesPerPage + 1;
        if (frameCounter >= helpPageCount || frameCounter < 0)
        {
            // Pulls the page back into range, for example -1 becomes (-1 + 5) % 5 = 4 and 7
            // becomes 12 % 5 = 2.
            frameCounter = (frameCounter + helpPageCount) % helpPageCount;
        }
        int curLine = frameCounter * linesPerPage;
        g.setFont(smallFont);
        SpriteRenderer.addTextEntry((byte) 4,"Помощь", 1 + StageMap.cameraX + screenWidth / 2, 20 + StageMap.cameraY, 0x11, 0xf0f0ff, 111);
        for (int i = 0; i < linesPerPage; i++)
        {
            if (curLine + i >= help.length)
            {
                break;
            }
            SpriteRenderer.addTextEntry((byte) 4,help[curLine + i], StageMap.cameraX + screenWidth / 2, 55 + i * 30 + StageMap.cameraY, 0x11, 0xf0f0ff, 111);
        }
        // The arrows appear only when an earlier or later page exists; 0x10|0x08 is TOP|RIGHT and
        // 0x04|0x10 is LEFT|TOP, so they sit on either side of the centre.
        if (frameCounter != 0)
        {
            SpriteRenderer.addTextEntry((byte) 4,"<<", -1 + StageMap.cameraX + screenWidth / 2, 270 + StageMap.cameraY, 0x10 | 0x08, 0xf0f0ff, 111);
        }
        if (frameCounter != helpPageCount - 1)
        {
            SpriteRenderer.addTextEntry((byte) 4,">>", 1 + StageMap.cameraX + screenWidth / 2, 270 + StageMap.cameraY, 0x04 | 0x10, 0xf0f0ff, 111);
        }
    }

    /**
     * frameCounter is the selection: 0 is on at y 80 and 1 is off at y 100, with the cursor at 83
     * + 20 * frameCounter.
     */
    private void drawSoundMenu(int cameraX, int cameraY, Graphics g)
    {
        SpriteRenderer.addTextEntry((byte) 4,"Настройки звука", 1 + cameraX + screenWidth / 2, 30 + cameraY, 0x11, 0xf0f0ff, 1);
        SpriteRenderer.drawOutlinedText(g,"Звук вкл", screenWidth / 2 + cameraX, 80 + cameraY, 0x11, 0xf0f0ff);
        SpriteRenderer.drawOutlinedText(g,"Звук выкл", screenWidth / 2 + cameraX, 100 + cameraY, 0x11, 0xf0f0ff);        
        SpriteRenderer.addImageEntry(20, 30 + cameraX, 83 + 20 * frameCounter + cameraY, 20, (byte) 1, 10);
    }

    /**
     * Does nothing while sound is off; chapters 0 and 1 share track 1, chapters 2 and 3 use tracks
     * 2 and 3, and other chapters get silence after the stop.
     */
    public void playStageMusic()
    {
        if (soundOff)
        {
            return;
        }
        navigator.stopAllTracks();
        switch (GameCanvas.chapter)
        {
            case 0:
            case 1:
                navigator.playTrack(1);
                break;
            case 2:
                navigator.playTrack(2);
                break;
            case 3:
                navigator.playTrack(3);
                break;
        }
    }

    /**
     * Set by keyPressed and cleared by keyReleased or drawLogo; while it is set, further presses
     * are ignored, so each press acts once.
     */
    static boolean keyLocked = false;
    boolean soundOff = false;

    public void keyPressed(int keyCode)
    {
        if (keyLocked)
        {
            return;
        }
        keyLocked = true;
 // Startup states advance on any key; the other states check the key code.
 switch (currentState)
        {
            case STATE_SPLASH:
                setState(STATE_LOGO);
                break;

            case STATE_LOGO:
                setState(STATE_FADE_IN);
                break;

            case STATE_FADE_IN:
                setState(STATE_TITLE);
                break;

            case STATE_MENU:
            case STATE_PAUSE_MENU:
                switch (keyCode)
                {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                        // Accepted only after 8 menu paints; resetting frameCounter restarts that
                        // delay, and drawMenu performs the action.
                        if (frameCounter > 7)
                        {
                            frameCounter = 0;
                            fireRequested = true;
                        }
                        break;
                    // Left raises the index and right lowers it, each wrapping within 0..4.
                    case KEY_LEFT:
                        if (menuIndex < 4)
                        {
                            menuIndex++;
                        } 
                        else
                        {
                            menuIndex = 0;
                        }
                        break;
                    case KEY_RIGHT:
                        if (menuIndex > 0)
                        {
                            menuIndex--;
                        }
                        else
                        {
                            menuIndex = 4;
                        }
                        break;
                }
                break;
            case STATE_SOUND:
                switch (keyCode)
                {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                        // Choosing on (0) replays menu track 0 only from the main menu; choosing
                        // off (1) sets soundOff. Both go back to the screen that opened this one.
                        navigator.stopAllTracks();
                        switch (frameCounter)
                        {
                            case 0:
                                soundOff = false;
                                if (inMainMenu)
                                {
                                    navigator.playTrack(0);
                                }
                                break;
                            case 1:
                                soundOff = true;
                                break;
                        }
                        setState(previousState);
                        break;
                    // Up and down wrap the selection between 0 and 1.
                    case KEY_DOWN:
                        if (frameCounter < 1)
                        {
                            frameCounter++;
                        }
                        else
                        {
                            frameCounter = 0;
                        }
                        break;
                    case KEY_UP:
                        if (frameCounter > 0)
                        {
                            frameCounter--;
                        } 
                        else
                        {
                            frameCounter = 1;
                        }
                        break;
                }
                break;
            case STATE_HELP:
                switch (keyCode)
                {
                    case KEY_SOFT_RIGHT:
                        frameCounter = 0;
                        setState(previousState);
                        break;
                    case KEY_RIGHT:
                        // Paging stops at the first and last pages here, while drawHelp also wraps
                        // any value out of range.
                        if (frameCounter < helpPageCount - 1)
                        {
                            frameCounter++;
                        }
                        break;
                    case KEY_LEFT:
                        if (frameCounter > 0)
                        {
                            frameCounter--;
                        }
                        break;
                }
                break;
                
case STATE_TEXT_BOX:
                switch (keyCode)
                {
                    case KEY_5:
                    case KEY_FIRE:
                        if (!dialogDone)
                        {
                            if (!singleLine)
                            {

                                // Scrolling waits until the opening animation is over
                                // (frameCounter > 4). Each press moves one chunk until the last
                                // chunk is on top, and the next press starts the closing
                                // animation: the 22-character hint takes four presses to scroll
                                // and a fifth to close.
                                if (frameCounter > 4)
                                {
                                    if (textScroll < ((dialogLines[0].toCharArray()).length + 6) / 7 - 1)
                                    {
                                        textScroll++;
                                    } 
                                    else
                                    {
                                        dialogDone = true;
                                        frameCounter = 0;
                                    }
                                }
                            } 
                            else
                            {
                                // In single-line mode only types 1 and 2 close on fire.
                                switch (dialogType)
                                {
                                    case 1:
                                        dialogDone = true;
                                        frameCounter = 0;
                                        break;
                                    case 2:
                                        dialogDone = true;
                                        frameCounter = 0;
                                        break;
                                }
                            }
                        }
                        break;
                    case KEY_RIGHT:
                        if (singleLine)
                        {
                            toggle = (toggle == 0) ? (byte) 1 : (byte) 0;
                        }
                        break;
                    case KEY_LEFT:
                        if (singleLine)
                        {
                            toggle = (toggle == 0) ? (byte) 1 : (byte) 0;
                        }
                        break;
                }
                break;
                
            // Starts menu track 0 without checking soundOff.
            case STATE_TITLE:
                setState(STATE_MENU);
                navigator.playTrack(0);
                break;
            case STATE_ABOUT:
                switch (keyCode)
                {
                    case KEY_SOFT_RIGHT:
                        setState(previousState);
                        break;
                }
                break;
            case STATE_GAME_OVER:
                switch (keyCode)
                {
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                        // Option 0 reloads without changing GameCanvas.chapter, so the same
                        // chapter is replayed.
                        switch (frameCounter)
                        {
                            case 0:
                                setState(STATE_LOADING);
                                break;
                            case 1:
                                setState(STATE_MENU);
                                break;
                            case 2:
                                setState(STATE_EXIT);
                                break;
                        }
                        break;
                    case KEY_DOWN:
                        // Down and up wrap the selection within 0..2.
                        frameCounter = (frameCounter + 1 >= 3) ? 0 : (frameCounter + 1);
                        break;
                    case KEY_UP:
                        frameCounter = (frameCounter - 1 <= -1) ? 2 : (frameCounter - 1);
                        break;
                }
                break;
            case STATE_PLAY:
                // The world sees every key first; the soft keys then pause or open the pause menu,
                // stopping music in both cases.
                world.keyPressed(keyCode);
                switch (keyCode)
                {
                    case KEY_SOFT_RIGHT:
                        setState(STATE_PAUSED);
                        navigator.stopAllTracks();
                        break;
                    case KEY_SOFT_LEFT:
                        navigator.stopAllTracks();
                        setState(STATE_PAUSE_MENU);
                        break;
                }
                break;

            case STATE_PAUSED:
                switch (keyCode)
                {
                    case KEY_SOFT_RIGHT:
                        setState(STATE_PLAY);
                        playStageMusic();
                        break;
                }
                break;
                
           
        }
    }

    /**
     * Unlocks keyPressed, and during play also tells the world the key was released.
     */
    public void keyReleased(int keyCode)
    {
        keyLocked = false;
        if (currentState == STATE_PLAY)
        {
            world.keyReleased();
        }
    }

    /**
     * Queues three nested rounded rectangles: a white outline, a grey outline inset by 1 and a
     * filled blue body inset by 2.
     */
    public void drawFrame(Graphics g, int x, int y, int width, int height) 
    {
        SpriteRenderer.addShapeEntry((byte) 0, x, y, width, height, 3, 3, false, Graphics.TOP | Graphics.LEFT, 0xffffff, 100);
        SpriteRenderer.addShapeEntry((byte) 0, x + 1, y + 1, width - 2, height - 2, 3, 3, false, Graphics.TOP | Graphics.LEFT, 0x8a8a8a, 101);
        SpriteRenderer.addShapeEntry((byte) 0, x + 2, y + 2, width - 3, height - 3, 3, 3, true, Graphics.TOP | Graphics.LEFT, 0x124f70, 102);
    }

    private void flushSprites(Graphics g)
    {
        sortSprites();
        for (int i = 0; i < SpriteRenderer.ringHead; i++)
        {
            SpriteRenderer.drawEntry(g, SpriteRenderer.sequenceRing[i]);
        }
        // Resetting the head empties the queue, so entries are never drawn twice.
        SpriteRenderer.ringHead = 0;
    }

    // Insertion sort of the queued entries by their sort value
    private void sortSprites() 
    {
        // The strict less-than comparisons keep entries with equal values in the order they were
        // queued, so ties draw first-come first.
        int key, i, j;
        for (i = 1; i < SpriteRenderer.ringHead; i++)
        {
            if (SpriteRenderer.durations[SpriteRenderer.sequenceRing[i]] < SpriteRenderer.durations[SpriteRenderer.sequenceRing[i - 1]])
            {
                key = SpriteRenderer.sequenceRing[i];
                j = i - 1;
                do
                {
                    SpriteRenderer.sequenceRing[j + 1] = SpriteRenderer.sequenceRing[j];
                } 
                while (--j >= 0 && SpriteRenderer.durations[key] < SpriteRenderer.durations[SpriteRenderer.sequenceRing[j]]);
                SpriteRenderer.sequenceRing[j + 1] = key;
            }
        }
    }
    /**
     * Set by showNotify and cleared by the paused screen's paint; it makes the play state fall
     * back to paused.
     */
    boolean resumeFlag = false;

    /**
     * Coming back while paused switches to play and music for one paint; that paint sees
     * resumeFlag, stops the music and returns to the paused screen.
     */
    public void showNotify()
    {
        if (currentState == STATE_PAUSED)
        {
            setState(STATE_PLAY);
            playStageMusic();
            resumeFlag = true;
            repaint();
        }
    }

    /**
     * Hiding the app during play stops music and pauses, so showNotify can detect the pause later.
     */
    public void hideNotify()
    {
        if (currentState == STATE_PLAY)
        {
            navigator.stopAllTracks();
            setState(STATE_PAUSED);
            navigator.stopAllTracks();
        }
    }

    /**
     * The fill is health * 50 pixels wide inside a 200-pixel outline, so health 4 fills it
     * exactly.
     */
    private void drawHealthBar(Graphics g, int health)
    {
        int x = 20;
        int y = 140;
        int width = 50;
        int height = 10;
        g.setColor(12072128);
        g.fillRoundRect(x, y, health * width, height, 10, 10);
        g.setColor(0xffffff);
        g.drawRoundRect(x, y, 200, 10, 10, 10);
        g.drawRoundRect(x - 1, y - 1, 202, 12, 16, 16);
    }
}
