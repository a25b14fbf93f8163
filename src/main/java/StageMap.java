/*
 * Holds the current level's world as static state: the camera origin, the view size, object arrays
 * for each level and map rows read from a binary resource. The constructor must run first, because
 * it stores the shared GameCanvas and the view size that drawing, culling and camera clamping all
 * read. loadLevel clears the object arrays and refills them for levels 0–3. Each paint call queues
 * SpriteRenderer entries for the background and the objects, and some of those steps also advance
 * animation or trigger state. followPlayer and centerCamera move the camera within the world
 * bounds, and checkCollision tests a box against trees, holes and stones.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StageMap {
    /**
     * Set by the constructor and read for the player's position, the overlaps test, takeDamage and
     * addAnimation.
     */
    static GameCanvas game;
    static final int zero = 0;
    static int viewWidth;
    static int viewHeight;
    static byte tileSize = 24;
    static byte cellSize = 24;
    static String[] labels;
    /**
     * World position of the view's top-left corner. dropBalls and maybeSpawnBurst cull against
     * cameraX with viewWidth.
     */
    static int cameraX;
    static int cameraY;
    static short startX;
    static short endX;
    /**
     * Filled by loadMapData: one byte array per row, holding a leading byte followed by five bytes
     * per entry.
     */
    static byte[][] mapData;
    static byte level;
    static byte state;
    /**
     * While false, followPlayer also keeps cameraX at or below levelLength - viewWidth. loadLevel
     * resets it to false.
     */
    static boolean cameraLocked;
    static short worldWidth;
    static short worldHeight;
    static short horizon;
    /**
     * Right end of camera scrolling while the camera is unlocked. For example, with level 0's 1200
     * and a 240-wide view, cameraX stops at 960.
     */
    static short levelLength;
    /**
     * Row layouts as read below: holes {x, y}, trees and stones {x, y, variant}, firePits {x, y,
     * frame}, stickTraps {x, y, state, counter, frame}, ballDrops {x, fired}, pickups {x, y, kind,
     * image, visible, shadow width, ...}.
     */
    public static short[][] holes;
    public static short[][] trees;
    public static short[][] firePits;
    public static short[][] stones;
    public static short[][] stickTraps;
    public static short[][] ballDrops;
    public static short[][] pickups;
    /**
     * Set by maybeSpawnBurst so the burst appears only once per level. loadLevel clears it.
     */
    boolean bonusShown;
    public static final byte margin = 12;
    int offsetY;
    boolean paused;

    /**
     * Leaves each object array null, and every draw, update and collision method treats null as
     * having none of that object. mapData is not cleared here, because loadMapData replaces it.
     */
    public void releaseArrays() {
        pickups = null;
        holes = null;
        trees = null;
        firePits = null;
        ballDrops = null;
        stickTraps = null;
        stones = null;
        System.gc();
    }

    public StageMap(GameCanvas g, int w, int h) {
        game = g;
        viewWidth = w;
        viewHeight = h;
        setOrigin(0, 0);
    }

    public static void setOrigin(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    /**
     * Arrays are released before the switch, so each level starts with only the kinds it assigns.
     * Any level outside 0–3 ends with every object array null.
     */
    public void loadLevel(int level) {
        StageMap.level = (byte) level;
        releaseArrays();
        bonusShown = false;
        horizon = 148;
        setOrigin(0, 0);
        cameraLocked = false;
        state = 0;
        worldWidth = 3000;
        worldHeight = 220;
        switch(StageMap.level) {
        case 0:
            loadMapData("0.bin");
            trees = new short[][]{{100, 208, 0}, {500, 208, 0}};
            stones = new short[][]{{200, 208, 0}, {600, 176, 1}, {900, 155, 1}};
            levelLength = 1200;
            break;
        case 1:
            pickups = new short[][]{{500, 200, 2, 0, 1, 9, 15}, {1000, 200, 1, 0, 1, 17, 10}};
            holes = new short[][]{{100, 220}, {800, 220, 0}, {1300, 220, 0}};
            levelLength = 2000;
            loadMapData("1.bin");
            trees = new short[][]{{50, 208, 0}, {400, 208, 0}, {900, 208, 0}, {1400, 208, 0}, {1900, 208, 0}};
            stones = new short[][]{{826, 208, 0}, {1300, 176, 1}, {1600, 155, 1}};
            firePits = new short[][]{{200, 150, 0}, {400, 170, 0}, {500, 180, 0}, {580, 200, 0}, {1600, 160, 0}, {1650, 180, 0}};
            break;
        case 2:
            trees = new short[][]{{50, 208, 1}, {400, 208, 1}, {900, 208, 1}, {1400, 208, 1}, {1900, 208, 1}};
            pickups = new short[][]{{700, 200, 2, 0, 1, 9, 15}, {1600, 200, 1, 0, 1, 30, 17}};
            levelLength = 2200;
            loadMapData("2.bin");
            stones = new short[][]{{500, 208, 1}, {600, 176, 0}, {826, 208, 1}, {1300, 176, 0}, {1600, 155, 0}};
            firePits = new short[][]{{150, 150, 0}, {200, 160, 0}, {250, 155, 0}, {300, 180, 0}, {1000, 150, 0}, {1500, 180, 0}, {1800, 150, 0}, {2200, 180, 0}};
            stickTraps = new short[][]{{800, 186, -1, 0, 0}, {2000, 186, -1, 0, 0}, {1200, 186, -1, 0, 0}};
            break;
        case 3:
            levelLength = 2800;
            loadMapData("3.bin");
            pickups = new short[][]{{500, 200, 2, 0, 1, 9, 15}, {1200, 200, 2, 0, 1, 9, 15}, {1600, 200, 1, 0, 1, 30, 17}, {2200, 200, 0, 0, 1, 17, 10}};
            stones = new short[][]{{950, 208, 1}, {1300, 176, 0}, {1600, 155, 0}};
            firePits = new short[][]{{200, 150, 0}, {250, 175, 0}, {300, 160, 0}, {350, 200, 0}, {1000, 150, 0}, {1800, 150, 0}, {2200, 180, 0}};
            stickTraps = new short[][]{{1000, 186, -1, 0, 0}, {2000, 186, -1, 0, 0}, {1200, 186, -1, 0, 0}};
            ballDrops = new short[][]{{600, 0}, {700, 0}, {800, 0}, {1500, 0}, {1600, 0}, {1700, 0}};
            break;
        default:
            break;
        }

        state = 0;
        cameraLocked = false;
        // Only logs the error. Loading continues with mapData null.
        if (mapData == null) {
            System.out.println("Map Init Error");
        }

    }

    /**
     * Levels 0 and 1 share one layered backdrop. Any other level value draws no backdrop.
     */
    public void drawLevelBackground(Graphics g) {
        switch(level) {
        case 0:
        case 1:
            SpriteRenderer.addImageEntry(4, cameraX, cameraY + 100, 20, (byte)0, 1);
            drawColumns(5, 82, 176, 30, 1);
            drawColumns(6, 108, 176, 30, 1);
            drawColumns(41, 148, 120, 30, 1);
            drawColumns(24, 204, 72, 50, 225);
            break;
        case 2:
            drawTiledBackground((byte)2, 0, 50, 1);
            drawColumns(3, 76, 120, 30, 1);
            drawColumns(40, 148, 120, 30, 1);
            drawColumns(21, 204, 72, 50, 225);
            break;
        case 3:
            drawTiledBackground((byte)1, 100, 50, 1);
            drawColumns(39, 148, 120, 30, 1);
            drawColumns(21, 204, 72, 40, 225);
            drawColumns(22, 116, 72, 30, 2);
            break;
        default:
            break;
        }

    }

    /**
     * Several steps below also change state (fire pit frames, stick trap states, one-time ball
     * drops), so each call advances the level by one step as well as drawing it.
     */
    public void paint(Graphics g) {
        drawLevelBackground(g);
        drawTrees(trees);
        drawRow(holes, (byte)26, 10);
        drawFirePits();
        dropBalls(ballDrops);
        updateStickTraps(stickTraps);
        drawStones(stones);
        drawPickups(pickups);
    }

    public void drawFirePits() {
        if (firePits == null) {
        } else {
            // animation frames: x, y, width, height in the sprite sheet
            short[][] frames = new short[][]{{0, 0, 19, 64}, {19, 0, 19, 64}, {38, 0, 19, 64}, {57, 0, 19, 64}, {76, 0, 19, 64}};

            for(int i = 0; i < firePits.length; ++i) {
                // Advances one frame per paint call, cycling 0 to 4. For example, a pit at frame 4
                // wraps to frame 0.
                firePits[i][2] = (short) ((firePits[i][2] + 1) % 5);
                SpriteRenderer.addImageShortEntry(18, firePits[i][0], firePits[i][1], frames[firePits[i][2] % 5], 36, (byte)0, firePits[i][1]);
                SpriteRenderer.drawShadow(firePits[i][0], firePits[i][1], 19, 4, 0, firePits[i][1]);
            }

        }
    }

    public void drawTrees(short[][] items) {
        if (items == null) {
        } else {
            // Source rectangles {x, y, width, height} for the four pieces that make up one tree.
            short[][] regions = new short[][]{{0, 0, 42, 116}, {42, 0, 97, 104}, {139, 0, 63, 62}, {139, 74, 63, 30}};
            // groups of five: region index, x offset, y offset, two unused values
            short[] layout = new short[]{0, 126, 0, 55, 0, 1, 63, -116, 63, 0, 2, 160, -158, 0, 0, 3, 0, -190, 160, 0};

            // The base y is fixed at 220 and the tree's own y is not read. For example, a tree at
            // x=100 gets region 1 at (163, 104) and region 3 at (100, 30).
            for(int w = 0; w < items.length; ++w) {
                for(int i = 0; i < layout.length; i += 5) {
                    // Variant 0 trees use image 49 and any other variant uses image 50.
                    SpriteRenderer.addImageShortEntry(items[w][2] == 0 ? 49 : 50, items[w][0] + layout[i + 1], 220 + layout[i + 2], regions[layout[i]], 36, (byte)0, 223);
                }
            }

        }
    }

    /**
     * Covers the view with a row of tiles from one image, where the image's own width sets the
     * tile step.
     */
    public static void drawTiledBackground(byte image, int y, int speed, int layer) {
        Image img = SpriteRenderer.getImage(image);
        int width = img.getWidth();
        int height = img.getHeight();
        int count = viewWidth / width + 2;
        int offset;

        // the layer scrolls at speed percent of the camera
        for(offset = cameraX * speed * 10 / 1000; cameraX - offset >= width; offset += width) {
        }

        // viewWidth/width + 2 tiles span the view from any start offset. For example, a view of
        // 240 with tiles of 200 draws 3 tiles covering 450 to 1050.
        for(int i = 0; i < count; ++i) {
            SpriteRenderer.addImageRegionEntry(image, offset + i * width, y, 0, 0, width, height, 20, (byte)0, layer);
        }

    }

    public void drawExtras(Graphics g) {
        switch(level) {
        default:
        }
    }

    /**
     * Queues one entry per item at its stored x and y. The last argument is passed through
     * unchanged.
     */
    public void drawRow(short[][] items, byte image, int frame) {
        if (items == null) {
        } else {
            int count = items.length;

            for(int i = 0; i < count; ++i) {
                SpriteRenderer.addImageEntry(image, items[i][0], items[i][1], 36, (byte)0, frame);
            }

        }
    }

    /**
     * Runs a state machine for each trap. In state -1 it waits until the player is within 40 px
     * horizontally, then switches to 0. State 0 counts 10 calls and then switches to 1. State 1
     * plays frames 1, 2, 2, 1 over four calls and then returns to -1. Frame 0 shows while the trap
     * waits or counts.
     */
    public void updateStickTraps(short[][] items) {
        if (items == null) {
        } else {
            byte[][] frames = new byte[][]{{32, 0, 32, 19}, {33, 19, 31, 19}, {0, 0, 32, 45}};
            byte[] sequence = new byte[]{1, 2, 2, 1};

            for(int i = 0; i < items.length; ++i) {
                switch(items[i][2]) {
                case -1:
                    // The state changes in the same call that detects the player, so a player who
                    // stays close re-arms the trap as soon as it returns to -1.
                    if (Math.abs(items[i][0] - game.player.x) <= 40) {
                        items[i][2] = 0;
                        items[i][3] = 0;
                    }

                    items[i][4] = 0;
                    break;
                case 0:
                    ++items[i][3];
                    if (items[i][3] == 10) {
                        items[i][2] = 1;
                        items[i][3] = 0;
                    }

                    items[i][4] = 0;
                    break;
                case 1:
                    items[i][4] = (short)sequence[items[i][3]];
                    ++items[i][3];
                    if (items[i][3] == 4) {
                        items[i][2] = -1;
                        items[i][3] = 0;
                    }
                    break;
                default:
                    break;
                }

                SpriteRenderer.addImageBytesEntry(46, items[i][0], items[i][1], frames[items[i][4]], 36, (byte)0, 30);
            }

            // Runs after the frames are updated, so hits are judged on the frame queued this call.
            this.checkPlayerHit(items);
        }
    }

    /**
     * Damage applies only while a trap shows frame 2. Two small boxes are tested, offset (2, -1)
     * and (12, -12) from the trap. The player's box is built from y + depth/2 and the player's
     * size fields.
     */
    public void checkPlayerHit(short[][] items) {
        if (items == null) {
        } else {
            for(int i = 0; i < items.length; ++i) {
                if (items[i][4] == 2 && (game.overlaps(items[i][0] + 2, items[i][1] - 1, 14, 4, 15, 0, game.player.x, game.player.y + game.player.depth / 2, game.player.bodyWidth, game.player.bodyHeight, game.player.depth, game.player.jumpOffset) || game.overlaps(items[i][0] + 12, items[i][1] - 12, 14, 4, 15, 0, game.player.x, game.player.y + game.player.depth / 2, game.player.bodyWidth, game.player.bodyHeight, game.player.depth, game.player.jumpOffset))) {
                    System.out.println("aaaaaa");
                    // Called on each call in which the condition holds. One firing cycle shows
                    // frame 2 on two consecutive calls.
                    game.player.takeDamage(10);
                }
            }

        }
    }

    public void onEnter() {
    }

    public void onKey(int keyCode, int action) {
    }

    /**
     * Fires only on ticks divisible by 10 and only while x lies from the view's right edge up to
     * less than three view widths ahead of the camera.
     */
    public void maybeSpawnBurst(int x) {
        if (MainCanvas.tickCount % 10 == 0 && !bonusShown && cameraX + viewWidth <= x && cameraX > x - 3 * viewWidth) {
            for(int i = 0; i < 3; ++i) {
                // Three animations, each 10 px further left and 25 px lower, starting at horizon +
                // 20.
                game.addAnimation(x - i * 10, i * 25 + horizon + 20, 29, false, 10, 28, 28, 0, 0, 8);
                bonusShown = true;
            }

        }
    }

    /**
     * A drop fires once, when its x first falls within the visible span, and marks the flag so it
     * never repeats. The flag resets only when loadLevel rebuilds the array.
     */
    public void dropBalls(short[][] items) {
        if (items == null) {
        } else {
            for(int i = 0; i < items.length; ++i) {
                if (items[i][0] <= cameraX + viewWidth && items[i][0] >= cameraX && items[i][1] == 0) {
                    for(int k = 0; k < 3; ++k) {
                        // Three animations step 30 px left and 25 px down. For k = 0, 1 and 2 the
                        // ninth argument is -160, -180 and -200.
                        game.addAnimation(items[i][0] - k * 30, horizon + 5 + k * 25, 51, false, 0, 45, 32, 0, -160 - 20 * k, 6);
                    }

                    items[i][1] = 1;
                }
            }

        }
    }

    /**
     * Variant 0 stones use image 47 and any other variant uses image 48. Each stone's y is passed
     * as the last argument.
     */
    public void drawStones(short[][] items) {
        if (items == null) {
        } else {
            for(int i = 0; i < items.length; ++i) {
                SpriteRenderer.addImageEntry(items[i][2] == 0 ? 47 : 48, items[i][0], items[i][1], 36, (byte)0, items[i][1]);
            }

        }
    }

    public void tick(short[][] items) {
        if (items == null) {
        } else {
            int i = 0;

            while(i < items.length) {
                ++i;
            }

        }
    }

    /**
     * Only entries whose visible field is nonzero are drawn. The kind picks the image id stored in
     * field 3: 0 gives 30, 1 gives 19 and 2 gives 20. Any other kind keeps the id already stored.
     * For example, level 1's first pickup, of kind 2, draws image 20 with a shadow 9 wide.
     */
    public void drawPickups(short[][] items) {
        if (items == null) {
        } else {
            for(int i = 0; i < items.length; ++i) {
                if (items[i][4] != 0) {
                    switch(items[i][2]) {
                    case 0:
                        items[i][3] = 30;
                        break;
                    case 1:
                        items[i][3] = 19;
                        break;
                    case 2:
                        items[i][3] = 20;
                        break;
                    default:
                        break;
                    }

                    SpriteRenderer.addImageEntry(items[i][3], items[i][0], items[i][1], 36, (byte)0, items[i][1]);
                    SpriteRenderer.drawShadow(items[i][0], items[i][1], items[i][5], 4, items[i][1]);
                }
            }

        }
    }

    /**
     * Places the player 60 px from the left and 140 px below the top, then clamps the camera to
     * the range 0 to world size minus view size. For example, playerX=30 gives -30, which is
     * clamped to 0.
     */
    public void centerCamera(int playerX, int playerY) {
        int marginX = 60;
        int marginY = 140;
        cameraX = (short)(playerX - marginX);
        cameraX = (short)Math.max(cameraX, 0);
        cameraX = (short)Math.min(cameraX, worldWidth - viewWidth);
        cameraY = (short)(playerY - marginY);
        cameraY = (short)Math.max(cameraY, 0);
        cameraY = (short)Math.min(cameraY, worldHeight - viewHeight);
    }

    /**
     * Eases the camera by at most 12 px per call toward keeping the target 60 px from the left
     * edge, or 60 px from the right edge when alignRight is set. It snaps once within 12 px.
     * Horizontal easing runs only while Player2.moving. Player state 13 skips all easing, but the
     * clamps still apply.
     */
    public void followPlayer(Player2 player, int targetX, int targetY, boolean alignRight) {
        int marginX = 60;
        int marginY = 140;
        if (player.state != 13) {
            if (Player2.moving) {
                if (alignRight) {
                    if (Math.abs(targetX - (cameraX + viewWidth - marginX)) <= 12) {
                        cameraX = targetX - (viewWidth - marginX);
                    } else {
                        if (targetX - cameraX < viewWidth - marginX) {
                            cameraX -= 12;
                        }

                        if (targetX - cameraX > viewWidth - marginX) {
                            cameraX += 12;
                        }
                    }
                } else if (Math.abs(targetX - (cameraX + marginX)) <= 12) {
                    cameraX = targetX - marginX;
                } else {
                    // For example, with cameraX=100 and targetX=200 the camera moves to 112, 124
                    // and 136, then snaps to 140 because |200 - 196| <= 12.
                    if (targetX - cameraX > marginX) {
                        cameraX += 12;
                    }

                    if (targetX - cameraX < marginX) {
                        cameraX -= 12;
                    }
                }
            }

            // The vertical offset is targetY - cameraY - 140. If it is larger than 12 in either
            // direction, the camera moves 12 px toward it. Otherwise it snaps exactly.
            if (Math.abs(targetY - cameraY - marginY) > 12) {
                if (targetY - cameraY - marginY >= 12) {
                    cameraY += 12;
                } else {
                    cameraY -= 12;
                }
            } else {
                cameraY = (short)(targetY - marginY);
            }
        }

        cameraX = (short)Math.max(cameraX, 0);
        cameraX = (short)Math.min(cameraX, worldWidth - viewWidth);
        // levelLength is below the fixed 3000 worldWidth in every level set here, so an unlocked
        // camera stops at the level end.
        if (!cameraLocked) {
            cameraX = (short)Math.min(cameraX, levelLength - viewWidth);
        }

        cameraY = (short)Math.max(cameraY, 0);
        cameraY = (short)Math.min(cameraY, worldHeight - viewHeight);
    }

    public final boolean isBlocked(int x, int y, int width, int height) {
        return false;
    }

    public final boolean isClear(int x, int y, int width, int height) {
        return false;
    }

    public final boolean canStand(int x, int y) {
        return false;
    }

    public final boolean isOpen(int x, int y) {
        return true;
    }

    /**
     * Returns false if the box touches a tree trunk, a hole or a stone, and true otherwise. Trees
     * are checked first, then holes, then stones, and the first hit returns at once.
     */
    public boolean checkCollision(int x, int y, int width, int height, boolean pushOut) {
        if (trees == null) {
        } else {
            for(int i = 0; i < trees.length; ++i) {
                // Each tree is tested as a 41×2 strip at x + 128, level with worldHeight. The
                // tested box is moved down by half its height.
                if (SpriteRenderer.rectsOverlap(x, y + height / 2, width, height, trees[i][0] + 128, worldHeight, 41, 2)) {
                    return false;
                }
            }

        }

        if (holes == null) {
        } else {
            for(int i = 0; i < holes.length; ++i) {
                // With pushOut set, the tested width narrows to 3 px.
                if (SpriteRenderer.rectsOverlap(x, y, pushOut ? 3 : width, height, holes[i][0] + 2, holes[i][1] - 1, 46, 46)) {
                    if (pushOut) {
                        // The push moves game.player whatever coordinates were passed in. Facing 2
                        // places it 49 px right of the hole's x, and facing 3 places it 19 px left
                        // of the hole's x. Any other facing is not moved.
                        if (game.player.facing == 2) {
                            game.player.x = holes[i][0] + 48 + 1;
                            System.out.println("left");
                        } else if (game.player.facing == 3) {
                            game.player.x = holes[i][0] - 1 - 18;
                            System.out.println("right");
                        }
                    }

                    return false;
                }
            }

        }

        if (stones == null) {
            return true;
        } else {
            for(int i = 0; i < stones.length; ++i) {
                // Each stone's footprint is 4 px tall and starts 1 px right of its x. Variant 0
                // stones are 45 px wide and any other variant is 69 px wide.
                if (SpriteRenderer.rectsOverlap(stones[i][0] + 1, stones[i][1], stones[i][2] == 0 ? 45 : 69, 4, x, y + height / 2, width, height)) {
                    System.out.println("move");
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Bits 6–7 of the value. For example, 197 (binary 11000101) gives 3.
     */
    public static int getTileType(int value) {
        return value >> 6 & 3;
    }

    /**
     * The shift left by 1 and then right by 7 leaves bit 6 in the lowest place, so 197 gives 1.
     * This is the same bit as the low bit of getTileType.
     */
    public static int getFacing(int value) {
        return value << 1 >> 7 & 1;
    }

    /**
     * The low six bits, so 197 gives 5.
     */
    public static int getIndex(int value) {
        return value & 63;
    }

    /**
     * For example, byte -56 becomes 200. Non-negative bytes are returned unchanged.
     */
    static int toUnsigned(byte value) {
        int result = value;
        if (value < 0) {
            result += 256;
        }

        return result;
    }

    /**
     * Queues count + 1 copies at x = -spacing, 0, spacing, and so on up to (count-1)*spacing.
     * These positions do not depend on the camera. For example, a spacing of 176 with a count of
     * 30 spans -176 to 5104.
     */
    public static void drawColumns(int image, int y, int spacing, int count, int layer) {
        SpriteRenderer.getImage(image).getHeight();

        for(int i = -1; i < count; ++i) {
            SpriteRenderer.addImageEntry(image, i * spacing, y, 20, (byte)0, layer);
        }

    }

    public void drawStack(int image, short[][] items, boolean flag, int layer) {
        int repeat = 0;

        for(int i = 0; i < items.length; ++i) {
            for(int k = 0; k < repeat; ++k) {
                SpriteRenderer.addImageEntry(image, items[i][0], items[i][1], 36, (byte)0, layer);
            }
        }

    }

    /**
     * Reads a big-endian stream: a row count as a short, then for each row an entry count, a short
     * truncated to byte 0, a skipped short and five bytes per entry. For example, 2 entries give
     * an 11-byte row, with entry 1 at indexes 6–10.
     */
    public void loadMapData(String fileName) {
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(fileName));

        try {
            // If an IOException is thrown, rows not yet allocated stay null. If reading the row
            // count fails, mapData stays null, which loadLevel reports.
            mapData = null;
            int rowCount = in.readShort();
            mapData = new byte[rowCount][];
            int row = 0;

            // each row: entry count, first byte, an ignored short, then five bytes per entry
            while(true) {
                if (row >= rowCount) {
                    in.close();
                    break;
                }

                int entryCount = in.readShort();
                mapData[row] = new byte[5 * entryCount + 1];
                int first = in.readShort();
                in.readShort();
                mapData[row][0] = (byte)first;

                for(int k = 0; k < entryCount; ++k) {
                    mapData[row][k * 5 + 1] = in.readByte();
                    mapData[row][k * 5 + 2] = in.readByte();
                    mapData[row][k * 5 + 3] = in.readByte();
                    mapData[row][k * 5 + 4] = in.readByte();
                    mapData[row][k * 5 + 5] = in.readByte();
                }

                ++row;
            }
        } catch (IOException e) {
            System.out.println("load  Error!!!");
            e.printStackTrace();
        }

    }
}
