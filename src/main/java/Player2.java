/*
 * Drives one controllable fighter as a tick-based state machine on top of Sprite. Key presses in
 * handleInput and hits in takeDamage only queue a state through setState; update applies the
 * queued state at the start of the next tick, resets the animation index id, then runs that
 * state's step, which picks a frame, moves the body through move and may queue effect images. draw
 * must follow update each tick, since update rebuilds screenX and screenY from zero and draw then
 * shifts them by the frame's overhang before queueing the frame's parts and a shadow. The frame
 * layouts, clip regions and overhangs are tables loaded by configure.
 */
import java.util.Vector;

public final class Player2 extends Sprite {
    /**
     * Shared by all instances: set true by the idle step and by sideways walking, and cleared by
     * move on any nonzero step and by the attack, combo and jump states.
     */
    public static boolean moving = false;
    public static boolean paused = false;
    Vector pending = new Vector();
    /**
     * Both are static, so the queued state is shared by every Player2; update copies nextState
     * into state at the start of each tick.
     */
    public static byte prevState;
    public static byte nextState;
    /**
     * Attack frames to play before returning to idle: 4, raised to 7 then 12 by further fire
     * presses, and reset to 4 when the attack ends.
     */
    short attackCycle = 4;
    /**
     * Same for the combo: 5, then 9, then 17, the full length of its frame table.
     */
    short comboCycle = 5;
    /**
     * Draw position, rebuilt from zero in every update and then shifted by draw.
     */
    int screenX;
    int screenY;
    byte tier;
    static byte mode;
    byte phase;
    /**
     * Ticks of hit immunity left; takeDamage sets it to HURT_COOLDOWN and update lowers it by one
     * per tick.
     */
    byte cooldown;
    public static final byte MAX_STAND = 4;
    byte slot;
    static boolean dead = false;
    public static final byte HURT_COOLDOWN = 12;
    byte frameId;
    /**
     * Lowered once per play tick; only the dash (state 4) acts on it.
     */
    byte stateTimer;
    /**
     * Per frame, a flat list of five-value part records read by drawFrame.
     */
    static short[][] frameData = null;
    byte[][] extraData;
    static int[] counters = new int[3];
    public static GameCanvas engine;
    static byte flagByte;
    /**
     * Ticks since the last direction press, raised by update up to 7. A direction pressed from
     * idle while it is below 5 dashes instead of walking, e.g. press, release, press again 3 ticks
     * later. It is set to 10 after a dash so it stays above the cap and the next press walks.
     */
    static byte idleTimer;
    /**
     * Set when a follow-up is pressed during the 7-frame attack; the attack step then switches to
     * state 26.
     */
    boolean attackQueued = false;
    int offsetX;
    int offsetY;
    int offsetFront;
    int offsetBack;
    /**
     * Body width plus both overhangs, unless setFrameOffsets gives the frame a fixed value.
     */
    int totalWidth;
    /**
     * One row per frame id: [0] is the left overhang and [1] the right, in pixels beyond the body.
     */
    byte[][] frameOverhangs;
    /**
     * Per clip index, four values passed as the image region of one part.
     */
    static short[][] clipData;

    /**
     * engine is static, so building another player replaces the canvas used by every instance.
     */
    public Player2(GameCanvas canvas) {
        engine = canvas;
    }

    /**
     * Loads the tables and resets the fighter for a new stage. The idle state is only queued, so
     * it takes effect on the next update. idleTimer 10 makes the first direction press walk rather
     * than dash. A variant outside 0..3 keeps the previous y, maxHealth and tier.
     */
    public void configure(int variant) {
        clipData = engine.readShortTable("roleclip.dat");
        frameData = (short[][]) engine.readJaggedShorts("roleframe.dat")[0];
        frameOverhangs = engine.readByteTable("roleSize.dat");
        this.setState((byte)9);
        this.attackDamage = 4;
        this.phase = 0;
        this.stateTimer = 0;
        this.cooldown = 0;
        this.attackCycle = 4;
        this.comboCycle = 5;
        this.depth = 4;
        this.jumpOffset = 0;
        idleTimer = 10;
        // Spawn position and tier per variant
        switch (variant) {
            case 0:
                this.x = -10;
                this.y = 192;
                this.maxHealth = 100;
                this.tier = 1;
                break;
            case 1:
                this.x = -20;
                this.y = 192;
                this.maxHealth = 100;
                this.tier = 2;
                break;
            case 2:
                this.x = -20;
                this.y = 192;
                this.maxHealth = 100;
                this.tier = 3;
                break;
            case 3:
                this.x = -20;
                this.y = 192;
                this.maxHealth = 100;
                this.tier = 4;
        }

        this.x = -10;  // x is always reset to -10
        // Health and energy start full; the special move costs 50 energy per use.
        health = maxHealth;
        maxEnergy = 100;
        energy = 100;
    }

    /**
     * Sends a jump attack (20) or state 15 back to idle; like every setState call, the change
     * lands on the next update.
     */
    private void checkReset() {
        if (state == 15 || state == 20) {
            this.setState((byte) 9);
        }
    }

    /**
     * Moves by dx and dy only where stage.checkCollision returns true for the new spot, which the
     * code treats as free. The vertical and horizontal steps are tested separately, so a blocked
     * axis does not stop the other. The camera follows each accepted step, except horizontal steps
     * during the attack (10) and the jump attack (20).
     */
    public void move(int dx, int dy) {
        // Refreshes bodyWidth and the overhangs for the current frame before the probes use them.
        this.setFrameOffsets(frameId);
        if (dx != 0 || dy != 0) {
            moving = false;
        }

        // Facing right, the horizontal probe sits at the leading edge, x + 18 + dx for an 18-wide
        // body; facing left it stays at x + dx.
        int probeX = dx + (facingLeft ? 0 : bodyWidth);
        if (dy > 0) {
            if (engine.stage.checkCollision(this.x, this.y + dy, bodyWidth, depth, true)) {
                this.y += dy;
                engine.stage.cameraY += dy;
            }
        } else if (dy < 0) {
            if (engine.stage.checkCollision(this.x, this.y + dy, bodyWidth, depth, true)) {
                this.y += dy;
                engine.stage.cameraY += dy;
            }
        }

        if (dx != 0 && engine.stage.checkCollision(this.x + probeX, this.y, bodyWidth, depth, true)) {
            if (state != 10 && state != 20) {
                engine.stage.cameraX += dx;
            }

            this.x += dx;
        }

        // Keep the player inside the stage bounds
        if(MainCanvas.currentState == MainCanvas.STATE_PLAY) {
            if(x < 0) {
                x = 0;
            }

            // With worldWidth 240 and an 18-wide body, x stops at 222, so the whole body stays
            // inside.
            if (x > engine.stage.worldWidth - bodyWidth) {
                x = (short) (engine.stage.worldWidth - bodyWidth);
            }

            // While the camera is unlocked, the player also cannot pass the current level length.
            if (!engine.stage.cameraLocked && x > engine.stage.levelLength - bodyWidth) {
                x = (short) (engine.stage.levelLength - bodyWidth);
            }

            if (y < engine.stage.horizon) {
                y = (short) engine.stage.horizon;
            }

            // y stays at least 2 above worldHeight and no higher than the horizon.
            if (y > engine.stage.worldHeight - 2) {
                y = (short) (engine.stage.worldHeight - 2);
            }
        }
    }

    /**
     * Must run once, after each update: it subtracts whichever overhang lies left of the body
     * after flipping, so the art lines up with the body. A second call in the same tick would
     * shift it again.
     */
    public void draw() {
        this.screenX += this.facingLeft ? -this.overhangRight : -this.overhangLeft;
        // The frame is lifted by jumpOffset while the shadow stays at ground level.
        this.drawFrame(this.screenX, this.screenY + this.jumpOffset, (int)this.frameId, this.facingLeft);
        // The shadow is skipped late in the death sequence (state 7 with id above 5); its width
        // spans the body and both overhangs.
        if (this.state != 7 || this.id <= 5) {
            SpriteRenderer.drawShadow(this.screenX, this.screenY, this.bodyWidth + this.overhangRight + this.overhangLeft, this.depth, this.jumpOffset);
        }

    }

    /**
     * Runs one tick: applies the queued state, counts down timers, checks for death, then runs the
     * current state's step. Each step reads its frame at id, advances id and queues the next state
     * when its table or cycle limit ends.
     */
    public void update() {
        // The per-state tables are rebuilt below each tick; clearing them keeps only the current
        // state's tables.
        this.imageData = null;
        this.pixels = null;
        this.colors = null;
        this.shape = null;
        if (idleTimer < 7) {
            ++idleTimer;
        }

        // A new state restarts its animation at id 0, and a dash gets its 20-tick timer here.
        if (nextState != this.state) {
            this.id = 0;
            this.state = nextState;
            if (this.state == 4) {
                this.stateTimer = 20;
            }
        }

        // Each step either adds x and y to these zeroes or sets them outright.
        this.screenX = 0;
        this.screenY = 0;
        if (this.cooldown > 0) {
            --this.cooldown;
        }

        if (MainCanvas.currentState == MainCanvas.STATE_PLAY) {
            // A walk only goes on while MainCanvas.keyLocked is set; otherwise it is queued back
            // to idle.
            if (!MainCanvas.keyLocked && this.state == 21) {
                this.setState((byte)9);
            }

            // A dash starts at 20 and is lowered in the same tick, so it reaches 0 on its 20th
            // tick and is idle on the 21st.
            --this.stateTimer;
            if (this.stateTimer <= 0) {
                if (this.state == 4) {
                    this.setState((byte)9);
                }
            }
        }

        // Death is queued, not applied, so this tick still runs the old state. The state != 7 test
        // keeps the death sequence from restarting every tick.
        if (this.state != 7 && this.health <= 0) {
            dead = true;
            this.health = 0;
            this.setState((byte)7);
        }

        switch (this.state) {
            // Dash: loops frames 18, 19, 20, 19 and moves 8 pixels forward per tick. Facing 0 adds
            // 4 up and facing 1 adds 4 down; facing 2 or 3 adds no vertical step. The dash is
            // ended by stateTimer, not by its table.
            case 4:
                this.imageData = new byte[]{18, 19, 20, 19};
                this.frameId = this.imageData[(int)this.id];
                if (this.facing == 0) {
                    this.move(0, -4);
                } else if (this.facing == 1) {
                    this.move(0, 4);
                }

                if (this.facingLeft) {
                    this.move(-8, 0);
                } else {
                    this.move(8, 0);
                }

                this.screenX += this.x;
                this.screenY += this.y;
                ++this.id;
                if (this.id >= this.imageData.length) {
                    this.id = 0;
                }
                break;
            // Death: 7 frames. The body drifts 3 pixels per tick away from its facing for ids 1..5
            // (15 in all), while jumpOffset goes 0, -3, -6, -3, 0, a small hop back to ground.
            // After the last frame, health is forced to 0 and the game moves to stage end.
            case 7:
                this.imageData = new byte[]{35, 36, 36, 36, 36, 37, 38};
                this.frameId = this.imageData[this.id];
                this.shape = new byte[]{0, -3, -3, 3, 3, 0, 0};
                if (!this.facingLeft) {
                    this.pixels = new byte[]{0, -3, -3, -3, -3, -3, 0};
                    this.move(this.pixels[this.id], 0);
                } else {
                    this.colors = new byte[]{0, 3, 3, 3, 3, 3, 0};
                    this.move(this.colors[this.id], 0);
                }

                this.jumpOffset += this.shape[this.id];
                ++this.id;
                if (this.id >= this.imageData.length) {
                    this.health = 0;
                    MainCanvas.setState(MainCanvas.STATE_STAGE_END);
                }

                this.screenX += this.x;
                this.screenY += this.y;
                break;
            // Combo: plays in place until id equals comboCycle, so 5, 9 or all 17 frames depending
            // on the extra KEY_3 presses; comboCycle is reset to 5 when it ends.
            case 8:
                this.imageData = new byte[]{5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 9, 10, 11, 12, 13};
                this.frameId = this.imageData[(int)this.id];
                this.setFrameOffsets(this.frameId);
                this.screenX = this.x;
                this.screenY = this.y;
                moving = false;
                ++this.id;
                if (this.id == this.comboCycle) {
                    this.setState((byte)9);
                    this.comboCycle = 5;
                }
                break;
            // Idle: loops frames 0 and 1, three ticks each. move(0, 0) moves nothing but refreshes
            // the frame size and reapplies the stage clamp.
            case 9:
                this.imageData = new byte[]{0, 0, 0, 1, 1, 1};
                this.frameId = this.imageData[(int)this.id];
                ++this.id;
                if (this.id == this.imageData.length) {
                    this.id = 0;
                }

                moving = true;
                this.move(0, 0);
                this.screenX += this.x;
                this.screenY += this.y;
                break;
            // Attack: ends at attackCycle (4, 7 or 12 frames). A queued follow-up switches to
            // state 26 before id advances, so this tick still shows the attack frame.
            case 10:
                this.imageData = new byte[]{2, 3, 4, 2, 3, 4, 0, 21, 22, 23, 24, 25};
                this.frameId = this.imageData[(int)this.id];
                this.setFrameOffsets(this.frameId);
                this.screenX = this.x;
                this.screenY = this.y;
                moving = false;
                if (this.attackQueued) {
                    this.setState((byte)26);
                    this.attackQueued = false;
                    this.attackCycle = 4;
                    break;
                }

                ++this.id;
                if (this.id == this.attackCycle) {
                    this.setState((byte)9);
                    this.attackCycle = 4;
                }
                break;
            // Special: queues two effect images each tick, one cycling through three rectangles
            // and one alternating two, while the body holds frame 34. On the tenth tick it returns
            // to idle and strikes the enemies on screen.
            case 13:
                byte[][] effectRects = new byte[][]{{0, 0, 38, 28}, {38, 0, 38, 28}, {76, 0, 38, 28}};
                SpriteRenderer.addImageBytesEntry(45, this.x - 7, this.y + 2, effectRects[(this.id + 3) % 3], 36, !this.facingLeft ? (byte) 0 : (byte) 1, this.y + 10);
                short[][] bladeRects = new short[][]{{0, 0, 45, 208}, {45, 0, 52, 208}};
                SpriteRenderer.addImageShortEntry(44, this.facingLeft ? this.x - 14 : this.x - 9, this.y, bladeRects[(this.id + 2) % 2], 36, !this.facingLeft ? (byte) 0 : (byte) 1, this.y + 10);
                this.frameId = 34;
                this.screenX = this.x;
                this.screenY = this.y;
                ++this.id;
                if (this.id == 10) {
                    this.setState((byte)9);
                    engine.strikeEnemiesOnScreen();
                }
                break;
            // Hurt: holds frame 35 and slides 6, 5, 4, 3, 2, 1 pixels over ids 0..5 (21 in all),
            // away from the facing side, then goes idle after the sixth tick.
            case 17:
                this.frameId = 35;
                // A raised body (negative jumpOffset) drops 10 per tick and is clamped at ground
                // level: -17 becomes -7, then 0.
                if (this.jumpOffset != 0) {
                    this.jumpOffset += 10;
                }

                if (this.jumpOffset >= 0) {
                    this.jumpOffset = 0;
                }

                if (this.facingLeft) {
                    this.move(6 - this.id, 0);
                } else {
                    this.move(-(6 - this.id), 0);
                }

                ++this.id;
                if (this.id > 5) {
                    this.setState((byte)9);
                }

                this.screenX += this.x;
                this.screenY += this.y;
                break;
            // Jump attack from a dash: steps 5 pixels forward for ids 1..6 (30 in all). The height
            // steps add up to 0, so jumpOffset goes 0, 0, -5, -12, -17, -10, 0, 0 and lands where
            // it started. Changing one step without the others would leave the player off the
            // ground.
            case 20:
                this.imageData = new byte[]{26, 27, 28, 28, 29, 30, 31, 0};
                this.frameId = this.imageData[(int)this.id];
                this.shape = new byte[]{0, 0, -5, -7, -5, 7, 10, 0};
                if (this.facingLeft) {
                    this.pixels = new byte[]{0, -5, -5, -5, -5, -5, -5, 0};
                    this.move(this.pixels[(int)this.id], 0);
                } else {
                    this.colors = new byte[]{0, 5, 5, 5, 5, 5, 5, 0};
                    this.move(this.colors[(int)this.id], 0);
                }

                this.jumpOffset += this.shape[(int)this.id];
                moving = false;
                this.screenX = this.x;
                this.screenY = this.y;
                ++this.id;
                if (this.id == this.imageData.length) {
                    this.setState((byte)9);
                }
                break;
            // Walk: 4 pixels a tick in the facing direction, with frames 14..17 each shown twice.
            // id is never reset here, so the frame is taken modulo 8. Only sideways walking sets
            // moving.
            case 21:
                this.imageData = new byte[]{14, 14, 15, 15, 16, 16, 17, 17};
                this.frameId = this.imageData[(8 + this.id) % 8];
                if (this.facing == 0) {
                    this.move(0, -4);
                } else if (this.facing == 1) {
                    this.move(0, 4);
                } else if (this.facing == 2) {
                    this.move(-4, 0);
                    moving = true;
                } else {
                    this.move(4, 0);
                    moving = true;
                }

                this.screenX += this.x;
                this.screenY += this.y;
                ++this.id;
                break;
            // Dash kick: 8 pixels forward for ids 1..5 (40 in all), raised by 10 from id 1 until
            // the +10 at id 6 lands it. While frame 33 shows, a spark alternates between two cells
            // ahead of the body.
            case 24:
                effectRects = new byte[][]{{0, 0, 15, 39}, {15, 0, 25, 40}, {40, 0, 25, 40}};
                this.imageData = new byte[]{32, 33, 33, 33, 33, 33, 0};
                this.frameId = this.imageData[this.id];
                if (this.facingLeft) {
                    this.pixels = new byte[]{0, -8, -8, -8, -8, -8, 0};
                    this.move(this.pixels[this.id], 0);
                } else {
                    this.colors = new byte[]{0, 8, 8, 8, 8, 8, 0};
                    this.move(this.colors[this.id], 0);
                }

                this.shape = new byte[]{0, -10, 0, 0, 0, 0, 10};
                this.jumpOffset += this.shape[this.id];
                moving = false;
                this.screenX += this.x;
                this.screenY += this.y;
                int[][] sparkRects;
                if (this.frameId == 33) {
                    sparkRects = new int[][]{{0, 0, 19, 11}, {0, 11, 19, 11}};
                    SpriteRenderer.addImageIntEntry(11, this.facingLeft ? this.x - 15 : this.x + 30, this.y - 15, sparkRects[this.id % 2 == 0 ? 0 : 1], 36, !this.facingLeft ? (byte) 0 : (byte) 1, 32);
                }

                // Trail: none on the first and last tick, cell 0 at the body on id 1, then cells 1
                // and 2 alternating 10 pixels forward (id 2 uses 1, id 3 uses 2, and so on).
                switch (this.id) {
                    case 0:
                    case 6:
                        break;
                    case 1:
                        SpriteRenderer.addImageBytesEntry(31, this.x, this.y, effectRects[0], 36, !this.facingLeft ? (byte) 0 : (byte) 1, 32);
                        break;
                    default:
                        SpriteRenderer.addImageBytesEntry(31, this.facingLeft ? this.x - 10 : this.x + 10, this.y, effectRects[this.id % 2 + 1], 36, !this.facingLeft ? (byte) 0 : (byte) 1, 32);
                }

                ++this.id;
                if (this.id >= this.imageData.length) {
                    this.setState((byte)9);
                }
                break;
            // Follow-up after a queued attack: six frames in place, then idle.
            case 26:
                this.imageData = new byte[]{8, 9, 10, 11, 12, 13};
                this.frameId = this.imageData[(int)this.id];
                this.screenX = this.x;
                this.screenY = this.y;
                moving = false;
                ++this.id;
                if (this.id == this.imageData.length) {
                    this.setState((byte)9);
                }
        }

    }

    /**
     * Maps one key press to a queued state change based on the current state; nothing moves here.
     * state keeps the old value until the next update, so several branches also test nextState.
     */
    public void handleInput(int keyCode) {
        switch (keyCode) {
            case MainCanvas.KEY_1:
                // The special needs more than 50 energy, so exactly 50 is refused.
                if (this.state == 9 && this.energy > 50) {
                    this.energy -= 50;
                    this.setState((byte)13);
                }
                break;
            case MainCanvas.KEY_2:
            case MainCanvas.KEY_8:
            case MainCanvas.KEY_DOWN:
            case MainCanvas.KEY_UP:
                // From idle, a vertical key walks, or dashes if pressed within 5 ticks of the last
                // direction press; facing 1 is down and 0 is up.
                if (this.state == 9) {
                    if (idleTimer < 5) {
                        this.setState((byte)4);
                    } else {
                        this.setState((byte)21);
                    }

                    this.facing = (keyCode == MainCanvas.KEY_8 || keyCode == MainCanvas.KEY_DOWN) ? (byte) 1 : (byte) 0;
                    idleTimer = 0;
                } else {
                    // A second press while a walk is still queued turns it into a dash; idleTimer
                    // 10 stops the next press from idle from dashing again.
                    if (this.nextState == 21) {
                        this.setState((byte)4);
                        idleTimer = 10;
                        break;
                    }

                    // During a dash, a vertical key only changes the vertical drift.
                    if (this.state == 4) {
                        this.facing = (keyCode == MainCanvas.KEY_8 || keyCode == MainCanvas.KEY_DOWN) ? (byte) 1 : (byte) 0;
                    }
                }
                break;
            // KEY_3 starts a combo from idle, lengthens a running combo 5 to 9 to 17, turns a dash
            // into a dash kick, or queues a follow-up during a 7-frame attack.
            case MainCanvas.KEY_3:
                if (this.state == 9) {
                    this.setState((byte)8);
                } else if (this.state == 8) {
                    if (this.comboCycle == 5) {
                        this.comboCycle = 9;
                    } else if (this.comboCycle == 9) {
                        this.comboCycle = 17;
                    }
                } else if (this.state == 4) {
                    this.setState((byte)24);
                } else if (this.state == 10 && this.attackCycle == 7) {
                    this.attackQueued = true;
                }
                break;
            case MainCanvas.KEY_6:
            case MainCanvas.KEY_RIGHT:
                if (this.state == 9) {
                    if (idleTimer < 5) {
                        this.setState((byte)4);
                    } else {
                        this.setState((byte)21);
                    }

                    this.facing = 3;
                    this.facingLeft = false;
                    idleTimer = 0;
                } else {
                    // Pressing right while walking, or with a walk queued, turns it into a dash.
                    if (this.nextState == 21 || this.state == 21) {
                        this.setState((byte)4);
                        idleTimer = 10;
                        break;
                    }

                    // Pressing right during a leftward dash cancels it to idle; during a 7-frame
                    // attack facing left, it queues the follow-up.
                    if (this.state == 4) {
                        if (this.facingLeft) {
                            this.setState((byte)9);
                        }
                    } else if (this.state == 10 && this.facingLeft && this.attackCycle == 7) {
                        this.attackQueued = true;
                    }
                }
                break;
            // Fire starts an attack from idle, lengthens a running attack from 4 to 7 to 12
            // frames, or turns a dash into a jump attack; a fourth press leaves it at 12.
            case MainCanvas.KEY_5:
            case MainCanvas.KEY_FIRE:
                if (this.state == 9) {
                    this.setState((byte)10);
                } else if (this.state == 10) {
                    if (this.attackCycle == 4) {
                        this.attackCycle = 7;
                    } else if (this.attackCycle == 7) {
                        this.attackCycle = 12;
                    }
                } else if (this.state == 4) {
                    this.setState((byte)20);
                }
                break;
            case MainCanvas.KEY_4:
            case MainCanvas.KEY_LEFT:
                if (this.state == 9) {
                    if (idleTimer < 5) {
                        this.setState((byte)4);
                    } else {
                        this.setState((byte)21);
                    }

                    this.facing = 2;
                    this.facingLeft = true;
                    idleTimer = 0;
                } else {
                    // Same as the right key with the directions swapped.
                    if (this.state == 21 || this.nextState == 21) {
                        this.setState((byte)4);
                        idleTimer = 10;
                        break;
                    }

                    if (this.state == 4) {
                        if (!this.facingLeft) {
                            this.setState((byte)9);
                        }
                    } else if (this.state == 10 && !this.facingLeft && this.attackCycle == 7) {
                        this.attackQueued = true;
                    }
                }
        }

    }

    /**
     * Releasing a key ends a walk; dashes and attacks run to their own end.
     */
    public void handleRelease() {
        if (this.state == 21) {
            this.setState((byte)9);
        }

    }

    /**
     * Sets an 18x35 body and reads the overhangs of the current frameId. By default offsetX and
     * offsetY take the left and right overhang, and totalWidth spans all three, e.g. overhangs 5
     * and 3 give 26. Frames 3, 4, 7, 10, 11 and 12 use fixed values instead.
     */
    public void setFrameOffsets(int frameIndex) {
        this.bodyWidth = 18;
        this.bodyHeight = 35;
        this.overhangLeft = this.frameOverhangs[this.frameId][0];
        this.overhangRight = this.frameOverhangs[this.frameId][1];
        this.offsetX = this.overhangLeft;
        this.offsetY = this.overhangRight;
        this.totalWidth = this.bodyWidth + this.overhangLeft + this.overhangRight;
        switch (this.frameId) {
            case 3:
                this.offsetY = 14;
                this.offsetX = -18;
                this.totalWidth = 14;
                break;
            case 4:
                this.offsetY = 9;
                this.offsetX = -18;
                this.totalWidth = 9;
                break;
            case 7:
                this.offsetY = 17;
                this.offsetX = -14;
                this.totalWidth = 21;
                break;
            case 10:
                this.offsetX = 9;
                this.offsetY = -9;
                this.totalWidth = 20;
                break;
            case 11:
                this.offsetX = 9;
                this.offsetY = -9;
                this.totalWidth = 18;
                break;
            case 12:
                this.offsetX = -2;
                this.offsetY = 6;
                this.totalWidth = 7;
        }

    }

    /**
     * Queues one image-region entry per part of the frame. Each part is five shorts: clip index, x
     * offset, y offset, x offset used when flipped, and transform. When flipped, the transform
     * swaps 0 with 1 and 2 with 3 and the flipped x offset is used, so the parts keep their places
     * in the mirrored frame.
     */
    private void drawFrame(int baseX, int baseY, int frameIndex, boolean flipped) {
        Object frameImage = null;
        short[] parts = frameData[frameIndex];
        int flippedTransform = 0;

        // Each record is five shorts, so the loop steps by 5.
        for(int i = 0; i < parts.length; i += 5) {
            // Swap the part's transform when drawing flipped
            switch (parts[i + 4]) {
                case 0:
                    flippedTransform = 1;
                    break;
                case 1:
                    flippedTransform = 0;
                    break;
                case 2:
                    flippedTransform = 3;
                    break;
                case 3:
                    flippedTransform = 2;
            }

            // The four clipData values of the part's clip index give the image region; baseY,
            // which includes jumpOffset, is passed last.
            SpriteRenderer.addImageRegionEntry(42, baseX + parts[i + (flipped ? 3 : 1)], baseY + parts[i + 2], clipData[parts[i]][0], clipData[parts[i]][1], clipData[parts[i]][2], clipData[parts[i]][3], 36, flipped ? (byte) flippedTransform : (byte) parts[i + 4], baseY);
        }

    }

    /**
     * Only queues the change: prevState records the state being left, and update applies nextState
     * on the next tick. Two calls before an update keep only the last state.
     */
    public void setState(byte newState) {
        prevState = this.state;
        nextState = newState;
    }

    /**
     * Ignored while cooldown is above 0, which gives 12 ticks of immunity per hit. Health may drop
     * below 0 here; update clamps it and starts the death sequence.
     */
    public void takeDamage(int damage) {
        if (this.cooldown == 0) {
            this.health -= damage;
            this.cooldown = HURT_COOLDOWN;
            this.setState((byte)17);
            // The popup sits above the middle of the body: with the 18x35 body at x 100, y 192, it
            // is placed at 104, 175. The last argument is 0 when facing left and 1 when facing
            // right.
            engine.addPopup(this.x + this.bodyWidth / 2 - 5, this.y - this.bodyHeight / 2, 2, this.facingLeft ? 0 : 1);
        }
    }
}
