/**
 * Drives one enemy of kind 0 to 4 through a state machine whose states step through frame tables.
 * init places the enemy just outside the camera view and sets stats by kind. update runs once per
 * tick: it rebuilds the current state's frame table into analog1, copies the entry at id into
 * type, moves the enemy through moveWithCollision and changes state through setState, which
 * restarts id at 0. faceTarget steers walking enemies toward engine.player and starts the wind-up
 * when close. draw turns zero health into state 7, takes body size from the current frame's
 * rectangle (which the next update's collision and distance checks then use), and queues image and
 * shadow entries with SpriteRenderer.
 */
public final class Enemy extends Sprite {
    /**
     * Shared by every Enemy. The first constructor to run stores its canvas here and later
     * instances reuse it, so all enemies read the same stage, random source, player and chapter.
     */
    static GameCanvas engine;
    byte extraByte;
    /**
     * Number of update ticks spent in state 25 before the attack state 10 begins; init sets 6 for
     * kind 0 and 3 for kinds 1 to 4.
     */
    byte windUpFrames;
    boolean awake;
    /**
     * Requests one health-bar draw. draw consumes and clears it, so whatever sets it must set it
     * again for each frame the bar should stay visible.
     */
    boolean showHealthBar;
    /**
     * Frame table for the current state, rebuilt by the states that animate through several
     * frames. id indexes it, and the entry becomes type, the row read from the kind's sprite
     * rectangle table.
     */
    byte[] analog1;
    /**
     * Screen x for kinds 3 and 4: x minus overhangRight when facing right, or minus overhangLeft
     * when facing left.
     */
    int drawX;

   /**
    * One rectangle table per kind, one row per frame index: kind 0 uses A, kinds 1 and 2 share B,
    * kind 3 uses C and kind 4 uses D. Every frame number an update table can produce for a kind
    * must be a row of that kind's table.
    */
   static byte[][] spriteRectsA;
   static short[][] spriteRectsB;
    static short[][] spriteRectsC;
   static short[][] spriteRectsD;

    /**
     * Only the first canvas passed in is kept; constructing later enemies with another canvas
     * leaves engine unchanged.
     */
    public Enemy(GameCanvas canvas) {
        if (engine == null) {
            engine = canvas;
        }
    }

    /**
     * data[0] selects the kind and data[1] the spawn side: zero spawns to the right of the view
     * facing left, anything else to the left facing right.
     */
    public void init(short[] data) {
        enemyType = (byte) data[0];
        if (data[1] == 0) {
            facingLeft = true;
            // Shifting right by one clears the sign bit, so the modulo yields 0 to 9 and the enemy
            // starts that many pixels past the right edge of the view.
            x = (engine.stage.cameraX + engine.stage.viewWidth) + Math.abs((engine.random.nextInt() >>> 1) % 10);
            this.facing = 2;
        } else {

            this.facing = 3;
            facingLeft = false;
            // Mirror case: 10 to 19 pixels left of cameraX.
            x = (engine.stage.cameraX - 10) - Math.abs((engine.random.nextInt() >>> 1) % 10);
        }
        if (engine.chapter == 1) {
            // Chapter 1 spawns between horizon+24 and horizon+70; other chapters spawn between
            // horizon+3 and horizon+62.
            y = engine.stage.horizon + 24 + Math.abs((engine.random.nextInt() >>> 1) % 47);
        } else {
            y = engine.stage.horizon + 3 + Math.abs((engine.random.nextInt() >>> 1) % 60);
        }
        // Starts in walking state 21 with frame counter 0, no jump height and the health bar
        // hidden.
        state = 21;
        srcX = (short) this.x;
        showHealthBar = false;
        awake = false;
        id = 0;
        jumpOffset = 0;
        // Kinds 0 to 4 then set depth, health, speed, damage and wind-up, and reset facing to 0,
        // replacing the 2 or 3 chosen above. Any other kind keeps whatever stats the object held
        // before.
        switch (enemyType) {
            case 0:
                // Kind 0 has 5 health, 8 damage and the longest wind-up, 6 ticks.
                depth = 4;
                maxHealth = 5;
                health = 5;
                walkSpeed = 3;
                this.attackDamage = 8;
                windUpFrames = 6;
                facing = 0;
                state = 21;
                return;
            case 1:
            // Kinds 1 to 4 get identical stats here and differ only in animation, attack and
            // approach range.
            case 2:
                depth = 4;
                maxHealth = 10;
                health = 10;
                walkSpeed = 3;
                this.attackDamage = 10;
                windUpFrames = 3;
                facing = 0;
                state = 21;
                return;
            case 3:
                depth = 4;
                maxHealth = 10;
                health = 10;
                walkSpeed = 3;
                this.attackDamage = 10;
                windUpFrames = 3;
                facing = 0;
                state = 21;
                return;
            case 4:
                depth = 4;
                maxHealth = 10;
                health = 10;
                walkSpeed = 3;
                this.attackDamage = 10;
                windUpFrames = 3;
                facing = 0;
                state = 21;
                return;
            default:
                return;
        }
    }

    /**
     * Restarting id makes the new state begin at frame 0 of its table. Transitions inside update
     * rely on this so they never index past the end of a shorter table.
     */
    public void setState(byte state) {
        id = 0;
        this.state = state;
    }

    /**
     * Moves a sprite by up to dx and dy, calling checkCollision at the shifted position before
     * each axis. x advances when that test reports true or the sprite is mid-jump (jumpOffset
     * below 0). When it reports false, x still advances if the sprite is outside cameraX to
     * cameraX+240, which lets enemies spawned outside the view by init reach it.
     */
    public static void moveWithCollision(Sprite sprite, int dx, int dy) {
        if (!engine.stage.checkCollision(sprite.x + dx, sprite.y, sprite.bodyWidth, sprite.depth, false) && sprite.jumpOffset >= 0) {
            if (sprite.x < engine.stage.cameraX || sprite.x > engine.stage.cameraX + 240) {
                sprite.x += dx;
            } else if (dy == 0) {
                // Blocked horizontally while on screen: pick a random vertical direction
                if ((engine.random.nextInt() >>> 1) % 2 == 0) {
                    dy = sprite.walkSpeed;
                } else {
                    dy = -sprite.walkSpeed;
                }
            }
        } else {

            sprite.x += dx;
        }
        // y changes only when the test at y+dy reports true or the sprite is mid-jump.
        if (!engine.stage.checkCollision(sprite.x, sprite.y + dy, sprite.bodyWidth, sprite.depth, false) && sprite.jumpOffset >= 0) {
            if ((engine.random.nextInt() >>> 1) % 2 == 0) {
                byte b = sprite.walkSpeed;
            } else {
                int i = -sprite.walkSpeed;
            }
        } else {
            sprite.y += dy;
        }
        // Clamps y to the range horizon to worldHeight-2 regardless of what happened above; for
        // example, with horizon 100 a y of 97 becomes 100.
        sprite.y = (short) Math.max(engine.stage.horizon, sprite.y);
        sprite.y = (short) Math.min(sprite.y, engine.stage.worldHeight - 2);
    }

    /**
     * Queues a 40-pixel track and over it a bar of the same 5-pixel height, scaled to the
     * remaining health: 5 of 10 health gives 20 pixels. maxHealth must be nonzero; init sets 5 or
     * 10 for kinds 0 to 4.
     */
    public static final void drawHealthBar(Sprite sprite) {
        SpriteRenderer.addFilledEntry((byte) 1, engine.stage.cameraX, engine.stage.cameraY + 200 + 100, 40, 5, true, 36, 16711680, 1000);
        SpriteRenderer.addFilledEntry((byte) 1, engine.stage.cameraX, engine.stage.cameraY + 200 + 100, (sprite.health * 40) / sprite.maxHealth, 5, true, 36, 16776960, 1000);
    }

    /**
     * The outer switch picks the kind and the inner one the state. id is read as the table index
     * before it is advanced, so a table's length is the number of ticks a state lasts unless the
     * state loops.
     */
    public void update() {

        switch (this.enemyType) {
            case 0:
                switch (this.state) {
                    // State 7, entered from draw when health runs out, plays ten frames: a hop via
                    // jumpOffset, four 6-pixel steps away from the facing direction, then pairs of
                    // opposite 1000-pixel steps. When id reaches 10 it parks in state 5.
                    case 7:
                        analog1 = new byte[]{7, 6, 6, 9, 9, 9, 9, 9, 9, 9};
                        type = analog1[id];
                        short[] anim5;
                        if (!facingLeft) {
                            anim5 =new short[]{-6, -6, -6, -6, 0, 1000, -1000, 1000, -1000, 0};
                        } else {
                            anim5= new short[]{6, 6, 6, 6, 0, 1000, -1000, 1000, -1000, 0};
                        }
                        // The jumpOffset steps 0, -3, +3 sum to zero, so the sprite is back at its
                        // ground line after frame 2.
                        byte[] heightAnim = new byte[]{0, -3, 3, 0, 0, 0, 0, 0, 0, 0};
                        this.jumpOffset += heightAnim[id];
                        moveWithCollision(this, anim5[id], 0);
                        id++;
                        if (id == this.analog1.length) {
                            setState((byte) 5);
                            break;
                        }
                        break;
                    // Idle: each tick has a 1-in-2 chance of returning to walking state 21.
                    case 9:
                        this.type = (byte) 0;
                            if ((engine.random.nextInt() >>> 1) % 2 == 0) {
                                setState((byte) 21);
                                break;
                            }

                        break;
                    // Attack: nine frames, at frame 5 spawning an effect 14 pixels left of x.
                    // After the last frame a coin flip picks backing off (23) or idle (9).
                    case 10:
                        analog1 = new byte[]{5, 5, 8, 10, 10, 10, 10, 10, 8};
                        if (this.id == 5) {
                            engine.addAnimation(this.x - 14, this.y + 5, (byte) 12, this.facingLeft, (short) 0, (short) 20, (byte) 10, (byte) 0, (byte) 0, (short) 10);
                        }
                        type = this.analog1[this.id];
                        if (this.facingLeft) {
                            // Both branches pass zero deltas; the call still reapplies the y clamp
                            // and may take a random vertical step.
                            moveWithCollision(this, 0, 0);
                        } else {
                            moveWithCollision(this, 0, 0);
                        }
                        id++;
                        if (id >= this.analog1.length) {
                             if ((engine.random.nextInt() >>> 1) % 2 == 0) {
                                setState((byte) 23);
                                break;
                            }
                                setState((byte) 9);
                                break;

                            }
                        break;
                    // Kind 0 only: three ticks of 8-pixel steps away from the facing direction,
                    // then back to walking.
                    case 11:
                        type = (byte) 4;
                        moveWithCollision(this, this.facingLeft ? 8 : -8, 0);
                        this.id++;
                        if (this.id == 3) {
                            setState((byte) 21);
                            break;
                        }
                        break;
                    // Hit reaction: three ticks on one frame. A popup is queued on the second tick
                    // near the top centre of the body, at x-4+bodyWidth/2 and y-bodyHeight/2.
                    case 17:
                        this.type = (byte) 7;
                        if (id == 1) {
                            engine.addPopup(this.x - 4 + (bodyWidth / 2), this.y - (bodyHeight / 2), (byte) 2, (byte) 0);
                        }
                        id++;
                        if (id > 2) {
                            setState((byte) 21);
                            break;
                        }
                        break;
                    // Walking, an 8-frame loop. faceTarget runs first and may switch to wind-up,
                    // which resets id and sets facing to 5; the movement below is then skipped and
                    // state 25 starts at frame 0.
                    case 21:
                        analog1 = new byte[]{3, 3, 2, 2, 1, 1, 2, 2};
                        type  = this.analog1[this.id];
                        faceTarget(this, engine.player, 60);
                        if (this.facing != 5) {
                            if (this.facingLeft) {
                                // colors and pixels are inherited array fields reused here as
                                // per-frame x adjustments. Moving left they are all zero, so each
                                // step is walkSpeed. Moving right the steps vary: with walkSpeed
                                // 3, frame 2 moves 6 and frame 6 moves -2.
                                colors = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                                if (this.id % 2 == 0) {
                                    // Steps happen on even frames only, four per loop. The
                                    // vertical part comes from facing: 1 moves down 4, 0 moves up
                                    // 4, anything else 0.
                                    moveWithCollision(this, colors[id] - walkSpeed, facing == 1 ? 4 : this.facing == 0 ? -4 : 0);
                                }
                            } else {
                                pixels = new byte[]{0,0,3,0,2,0,-5,0};
                                if (this.id % 2 == 0) {
                                    moveWithCollision(this, pixels[id] + walkSpeed, facing == 1 ? 4 : this.facing == 0 ? -4 : 0);

                                }
                            }
                            // Wraps id to 0 after frame 7. faceTarget re-evaluates left and right
                            // only at id 0, so the enemy can turn at most once per loop.
                            id =  id + 1 >= this.analog1.length ? 0 : (byte) (this.id + 1);
                            break;
                        }
                        break;
                    // Backing off: 2 pixels per tick toward the facing direction for eight ticks,
                    // then a coin flip between idle and another eight-tick loop.
                    case 23:
                        analog1 = new byte[]{3, 3, 2, 2, 1, 1, 2, 2};
                        type = this.analog1[this.id];
                        if (this.facingLeft) {
                            moveWithCollision(this, -2, 0);
                        } else {
                            moveWithCollision(this, 2, 0);
                        }
                        this.id++;
                        if (id >= this.analog1.length) {
                             if ((engine.random.nextInt() >>> 1) % 2 == 0) {
                                setState((byte) 9);
                                break;
                            }
                                this.id = 0;
                                break;

                            }
                        break;
                    // Wind-up: holds one frame and counts id up to windUpFrames (6 for kind 0)
                    // before attacking in state 10.
                    case 25:
                        type = (byte) 3;
                        this.id++;
                        if (this.id >= this.windUpFrames) {
                            setState((byte) 10);
                            break;
                        }
                        break;
                    // Dash: six frames with the same 0, -3, +3 hop and four 10-pixel steps away
                    // from the facing direction, 40 pixels when unblocked, then walking.
                    case 27:

                    	analog1 = new byte[]{6, 6, 6, 9, 9, 9};
                        type = analog1[this.id];
                        short[] dashStepX;
                        if (!this.facingLeft) {
                            dashStepX =new short[]{ -10, -10, -10, -10, 0, 0};
                        } else {
                             dashStepX = new short[]{10, 10, 10, 10, 0, 0};
                        }
                        byte[] dashHeightStep = new byte[]{0, -3, 3, 0, 0, 0};
                        this.jumpOffset +=dashHeightStep[id];
                        moveWithCollision(this, dashStepX[id], 0);
                        this.id++;
                        if (this.id == this.analog1.length) {
                            setState((byte) 21);
                            break;
                        }
                        break;
                }
                break;

            // Kinds 1 and 2 share these states and the spriteRectsB frames; they differ in the
            // attack and in approach range.
            case 1:
            case 2:
                switch (this.state) {
                    case 7:
                        analog1 = new byte[]{9, 10, 10, 11, 11, 11, 11, 11, 11, 11};
                        type = analog1[id];
                        short[] movementX;
                        if (!this.facingLeft) {
                            movementX = new short[]{ -6, -6, -6, -6, 0, 1000, -1000, 1000, -1000, 0};
                        } else {
                            movementX= new short[]{6, 6, 6, 6, 0, 1000, -1000, 1000, -1000, 0};

                        }
                        byte[] bodyHeightChanges = new byte[]{0, -3, 3, 0, 0, 0, 0, 0, 0, 0};
                        this.jumpOffset += bodyHeightChanges[id];
                        moveWithCollision(this, movementX[id], 0);

                        id++;
                        if (id == this.analog1.length) {
                            setState((byte) 5);
                            break;
                        }
                        break;
                    case 9:
                        this.type = (byte) 0;
                             if ((engine.random.nextInt() >>> 1) % 2 == 0) {
                                setState((byte) 21);
                            }
                        break;

                    case 10:
                        // Kind 1 swings over seven frames and at frame 3 spawns an effect, 14
                        // pixels left of x when facing left or 20 pixels right of it otherwise.
                        // Kind 2 plays eleven frames with no effect.
                        if (this.enemyType == 1) {
                            this.analog1 = new byte[]{(byte) 3, (byte) 3, (byte) 8, (byte) 6, (byte) 6, (byte) 6, (byte) 6};
                            if (this.id == 3) {
                                engine.addAnimation(this.facingLeft ? this.x - 14 : this.x + 20, this.y, (byte) 13, this.facingLeft, (short) 10, (short) 20, (byte) 10, (byte) 0, (byte) -10, (short) 0);
                            }
                        } else {
                            this.analog1 = new byte[]{(byte) 0, (byte) 3, (byte) 7, (byte) 4, (byte) 5, (byte) 6, (byte) 6, (byte) 6, (byte) 6, (byte) 6, (byte) 6};
                        }
                        this.type = this.analog1[this.id];
                        this.id++;
                        if (this.id >= this.analog1.length) {

                               if ((engine.random.nextInt() >>> 1) % 2 == 0) {
                                setState((byte) 23);
                            }else{
                                setState((byte) 9);

                            }
                            break;
                        }
                        break;
                    case 17:
                        type = 9;
                        if (id == 1) {
                            engine.addPopup(this.x - 4 + (bodyWidth / 2), this.y - (bodyHeight / 2), (byte) 2, (byte) 0);
                        }
                        id++;
                        if (id > 2) {
                            setState((byte) 21);
                            break;
                        }
                        break;
                    case 21:
                        analog1 = new byte[]{0, 0, 1, 1, 0, 0, 2, 2};

                        type = analog1[id];
                        // Kind 1 starts its wind-up within 100 pixels of the player's centre, kind
                        // 2 within 40.
                        faceTarget(this, engine.player, this.enemyType == 1 ?100 : 40);
                        if (this.facing != 5) {
                            if (this.facingLeft) {
                                if (id % 2 == 0) {
                                    // There is no per-frame adjustment table here; each even frame
                                    // steps exactly walkSpeed.
                                    moveWithCollision(this, 0 - walkSpeed, facing == 1 ? 4 : this.facing == 0 ? -4 : 0);
                                }
                            } else if (id % 2 == 0) {
                                moveWithCollision(this, 0 + walkSpeed, facing == 1 ? 4 : this.facing == 0 ? -4 : 0);
                            }
                            id = id + 1 >= analog1.length  ? 0 : (byte) (this.id + 1);
                        }
                        break;
                    case 23:
                        analog1 = new byte[]{0, 0, 1, 1, 0, 0, 2, 2};
                        type = this.analog1[this.id];
                        if (this.facingLeft) {
                            moveWithCollision(this, -2, 0);
                        } else {
                            moveWithCollision(this, 2, 0);
                        }
                        this.id++;
                        if (id >= analog1.length) {
                               if ((engine.random.nextInt() >>> 1) % 2 == 0) {
                                setState((byte) 9);
                            }else{
                                id = 0;
                                }
                            break;
                        }
                        break;
                    case 25:
                        this.type = (byte) 0;
                        this.id++;
                        if (this.id >= this.windUpFrames) {
                            setState((byte) 10);
                        }
                        break;
                    case 27:

                        // Same dash as kind 0, but frame 9 is held throughout.
                        this.analog1 = new byte[]{(byte) 9, (byte) 9, (byte) 9, (byte) 9, (byte) 9, (byte) 9};
                        this.type = analog1[this.id];
                        short[] shiftAmount;

                        if (!this.facingLeft) {
                            shiftAmount =new short[]{ (short) -10, (short) -10, (short) -10, (short) -10, (short) 0, (short) 0};
                        } else {
                             shiftAmount = new short[]{(short) 10, (short) 10, (short) 10, (short) 10, (short) 0, (short) 0};
                        }
                        byte[] bodyHeightAdjustments = new byte[]{(byte) 0, (byte) -3, (byte) 3, (byte) 0, (byte) 0, (byte) 0};
                        this.jumpOffset += bodyHeightAdjustments[this.id];
                        moveWithCollision(this, shiftAmount[this.id], 0);
                        this.id++;
                        if (this.id == this.analog1.length) {
                            setState((byte) 21);
                            break;
                        }
                        break;
                }
                break;

            // Kind 3 uses spriteRectsC, and draw shifts its frames by per-frame overhangs.
            case 3:
                switch (this.state) {
                    case 7:

                        analog1 = new byte[]{(byte) 6, (byte) 10, (byte) 10, (byte) 11, (byte) 11, (byte) 11, (byte) 11, (byte) 11, (byte) 11, (byte) 11};
                        type = analog1[id];
                        short[] stepX;
                        if (!this.facingLeft) {
                            stepX = new short[]{(short) -6, (short) -6, (short) -6, (short) -6, (short) 0, (short) 1000, (short) -1000, (short) 1000, (short) -1000, (short) 0};
                        } else {
                             stepX = new short[]{6, 6, 6, 6, 0, 1000, (short) -1000, 1000, -1000, 0};
                        }
                        byte[] heightStep = new byte[]{0, -3, 3, 0, 0, 0, 0, 0, 0, 0};
                        this.jumpOffset +=heightStep[id];
                        moveWithCollision(this, stepX[id], 0);
                        id++;
                        if (id == analog1.length) {
                            setState((byte) 5);
                            break;
                        }
                        break;
                    case 9:
                        type = 0;
                        if ((engine.random.nextInt() >>> 1) % 2 == 0) {
                                setState((byte) 21);
                                break;
                            }
                        break;
                    case 10:
                        // Attack holds position for eight frames with no spawned effect, then
                        // makes the same random choice between 23 and 9.
                        analog1 = new byte[]{4, 5, 8, 9, 7, 7, 4, 4};
                        type = analog1[id];
                        if (this.facingLeft) {
                            moveWithCollision(this, 0, 0);
                        } else {
                            moveWithCollision(this, 0, 0);
                        }
                        id++;
                        if (id >= analog1.length) {
                                if ((engine.random.nextInt() >>> 1) % 2 == 0) {
                                setState((byte) 23);
                            } else {
                                setState((byte) 9);
                            }
                            break;
                        }
                        break;
                    case 17:
                         type = (byte) 6;
                        if (id== 1) {
                            engine.addPopup(this.x - 4 + (bodyWidth / 2), this.y - (bodyHeight / 2), (byte) 2, (byte) 0);
                        }
                        id++;
                        if (id > 2) {
                            setState((byte) 21);
                            break;
                        }
                        break;
                    case 21:
                        // Same walking movement as kind 0 with frames 1 to 3 and range 60.
                        analog1 = new byte[]{(byte) 1, (byte) 1, (byte) 2, (byte) 2, (byte) 3, (byte) 3, (byte) 2, (byte) 2};
                        type = this.analog1[this.id];
                        faceTarget(this, engine.player, 60);
                        if (this.facing != 5) {
                            if (this.facingLeft) {
                                colors = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                                if (this.id % 2 == 0) {
                                    moveWithCollision(this, colors[id] - walkSpeed, facing == 1 ? 4 : this.facing == 0 ? -4 : 0);
                                }
                            } else {
                                pixels = new byte[]{0,0,3,0,2,0,-5,0};
                                if (this.id % 2 == 0) {
                                    moveWithCollision(this, pixels[id] + walkSpeed, facing == 1 ? 4 : this.facing == 0 ? -4 : 0);

                                }
                            }
                            id =  id + 1 >= this.analog1.length ? 0 : (byte) (this.id + 1);
                            break;
                        }
                        break;
                    case 23:
                        analog1 = new byte[]{(byte) 1, (byte) 1, (byte) 2, (byte) 2, (byte) 3, (byte) 3, (byte) 2, (byte) 2};
                        type = analog1[id];
                        if (this.facingLeft) {
                            moveWithCollision(this, -2, 0);
                        } else {
                            moveWithCollision(this, 2, 0);
                        }
                        id++;
                        if (id >= this.analog1.length) {
                                if ((engine.random.nextInt() >>> 1) % 2 == 0) {
                                setState((byte) 9);
                            } else {
                                this.id = 0;
                            }
                            break;
                        }
                        break;
                    case 25:
                        type = (byte) 3;
                        this.id++;
                        if (this.id >= this.windUpFrames) {
                            setState((byte) 10);
                            break;
                        }
                        break;
                    case 27:

                    	analog1 = new byte[]{(byte) 6, (byte) 6, (byte) 6, (byte) 6, (byte) 6, (byte) 6};
                        type = this.analog1[this.id];
                        if (!this.facingLeft) {
                            // stepX and heightStep are the locals declared in state 7; Java scopes
                            // them to the whole switch block, and they are assigned here before
                            // use.
                            stepX = new short[]{(short) -10, (short) -10, (short) -10, (short) -10, (short) 0, (short) 0};
                        } else {
                             stepX = new short[]{10, 10, 10, 10, 0, 0};
                        }
                        heightStep =new byte[]{0, -3, 3, 0, 0, 0};
                        jumpOffset +=heightStep[id];
                        moveWithCollision(this,stepX[id], 0);
                        this.id++;
                        if (id == analog1.length) {
                            setState((byte) 21);
                            break;
                        }
                        break;
                }
                break;

            // Kind 4 uses spriteRectsD; its attack is a five-frame animation with no movement and
            // no effect.
            case 4:
                switch (state) {
                    case 7:
                        analog1 = new byte[]{4, 7, 7, 8, 8, 8, 8, 8, 8, 8};
                        type = analog1[id];
                        short[] stepX;
                        if (!this.facingLeft) {
                            stepX = new short[]{ -6, -6, -6, -6, 0, 1000, -1000, 1000, -1000, 0};
                        } else {
                            stepX= new short[]{6, 6, 6, 6, 0, 1000, -1000, 1000, -1000, 0};
                        }
                        byte[] heightStep = new byte[]{0, -3, 3, 0, 0, 0, 0, 0, 0, 0};
                        this.jumpOffset +=heightStep[id];
                        moveWithCollision(this, stepX[id], 0);
                        id++;
                        if (id == analog1.length) {
                            setState((byte) 5);
                            break;
                        }
                        break;
                    case 9:
                        // Kind 4 idles on frame 1, not frame 0.
                        type = 1;
                        if ((engine.random.nextInt() >>> 1) % 2 == 0) {
                                setState((byte) 21);
                                break;
                            }
                        break;
                    case 10:
                        // With five frames, the attack ends on the fifth tick after the wind-up.
                        analog1 = new byte[]{6, 5, 3, 3, 3};
                        type = this.analog1[this.id];
                        id++;
                        if (id >= this.analog1.length) {
                            if ((engine.random.nextInt() >>> 1) % 2 == 0) {
                                setState((byte) 23);
                                break;
                            }
                                setState((byte) 9);
                                break;

                            }
                        break;
                    case 17:
                        this.type = (byte) 4;
                        if (id== 1) {
                            engine.addPopup(this.x - 4 + (bodyWidth / 2), this.y - (bodyHeight / 2), (byte) 2, (byte) 0);
                        }
                        id++;
                        if (id> 2) {
                            setState((byte) 21);
                            break;
                        }
                        break;
                    case 21:
                        analog1 = new byte[]{0, 0, 1, 1, 0, 0, 2, 2};
                        type = this.analog1[id];
                        faceTarget(this, engine.player, 60);
                        if (this.facing !=5) {
                            if (this.facingLeft) {
                                colors = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                                if (this.id % 2 == 0) {
                                    moveWithCollision(this, colors[id] - walkSpeed, facing == 1 ? 4 : this.facing == 0 ? -4 : 0);
                                }
                            } else {
                                pixels = new byte[]{0,0,3,0,2,0,-5,0};
                                if (this.id % 2 == 0) {
                                    moveWithCollision(this, pixels[id] + walkSpeed, facing == 1 ? 4 : this.facing == 0 ? -4 : 0);

                                }
                            }
                            id =  id + 1 >= this.analog1.length ? 0 : (byte) (id + 1);
                            break;
                        }
                        break;
                    case 23:
                        analog1 = new byte[]{0, 0, 1, 1, 0, 0, 2, 2};
                        this.type = this.analog1[this.id];
                        if (this.facingLeft) {
                            moveWithCollision(this, -2, 0);
                        } else {
                            moveWithCollision(this, 2, 0);
                        }
                        id++;
                        if (id >= this.analog1.length) {
                        if ((engine.random.nextInt() >>> 1) % 2 == 0) {
                                setState((byte) 9);
                            } else {
                                this.id = 0;
                            }
                            break;
                        }
                        break;
                    case 25:
                        this.type = (byte) 1;
                        this.id++;
                        if (this.id >= this.windUpFrames) {
                            setState((byte) 10);
                            break;
                        }
                        break;
                    case 27:
                        this.analog1 = new byte[]{(byte) 4, (byte) 4, (byte) 4, (byte) 4, (byte) 4, (byte) 4};
                        this.type = this.analog1[this.id];
                        if (!this.facingLeft) {
                            stepX= new short[]{ (short) -10, (short) -10, (short) -10, (short) -10, (short) 0, (short) 0};
                        } else {
                            stepX = new short[]{(short) 10, (short) 10, (short) 10, (short) 10, (short) 0, (short) 0};
                        }
                         heightStep = new byte[]{(byte) 0, (byte) -3, (byte) 3, (byte) 0, (byte) 0, (byte) 0};
                        this.jumpOffset +=heightStep[this.id];
                        moveWithCollision(this, stepX[this.id], 0);
                        this.id++;
                        if (this.id == this.analog1.length) {
                            setState((byte) 21);
                            break;
                        }
                        break;
                }
                break;
             default:
                break;
        }
    }

    // Turns toward the player, picks the vertical walking direction and
    // switches to the attack wind-up (state 25) once the player is within range.
    public void faceTarget(Sprite self, Sprite target, int range) {
        // Distances use body centres; for example, x 100 with bodyWidth 20 gives 110. The player
        // is read from engine.player, and self contributes only its x to the closeness test below.
        int enemyCenterX = this.x + (this.bodyWidth / 2);
        int playerCenterX = engine.player.x + (engine.player.bodyWidth / 2);
        // Left and right are decided only at frame 0 of the walk loop. An enemy more than 100
        // pixels beyond either edge of the view is turned back toward the view regardless of the
        // player's side.
        if (this.id == 0) {
            if (enemyCenterX > playerCenterX) {
                this.facingLeft = true;
            } else {
                this.facingLeft = false;
            }
            if (enemyCenterX < engine.stage.cameraX - 100) {
                this.facingLeft = false;
            } else if (enemyCenterX > (engine.stage.cameraX + engine.stage.viewWidth) + 100) {
                this.facingLeft = true;
            }
        }
        // When more than 3 pixels off the player's row, facing becomes 1 (down, toward larger y)
        // or 0 (up). This happens only within 30 pixels horizontally or on a 1-in-20 roll;
        // otherwise the previous vertical choice stands.
        if (Math.abs(engine.player.y - this.y) > 3) {
                  if (Math.abs(self.x - engine.player.x) < 30 || (engine.random.nextInt() >>> 1) % 20 == 0) {
                if (engine.player.y > this.y) {
                    this.facing = 1;
                } else {
                    this.facing = 0;
                }
            }
        } else {
            // On the player's row, vertical movement stops (facing -1). Within range it winds up:
            // for example, centres 150 and 110 with range 60 give a distance of 40. Otherwise, at
            // frame 6 a 1-in-3 roll halts movement and switches to idle when the enemy is on the
            // ground.
            this.facing = -1;
            if (Math.abs(enemyCenterX - playerCenterX) < range) {
                setState((byte) 25);
                this.facing = 5;
            } else if (this.id == 6) {
                if ((engine.random.nextInt() >>> 1) % 3 == 0) {
                    this.facing = 5;
                    if (this.jumpOffset == 0) {
                        setState((byte) 9);
                    }
                }
            }
        }
    }

    /**
     * Besides queuing the image, this method makes the switch to state 7 on zero health; in this
     * class that switch happens nowhere else.
     */
    public void draw() {
        // The bar is queued before the body, then the request is cleared.
        if (this.showHealthBar) {
            drawHealthBar(this);
            this.showHealthBar = false;
        }
        // States 7 and 5 are excluded so the defeat sequence starts once and is not restarted
        // every frame.
        if (this.health <= 0 && this.state != 7 && this.state != 5) {
            setState((byte) 7);
        }
        // State 5 ends state 7's sequence. The enemy is no longer drawn, and update has no state 5
        // case for any kind, so it stops changing.
        if (this.state == 5) {
            return;
        }
        // Overhangs are cleared each frame so kinds 0 to 2, which have no overhang table, report
        // zero.
        this.overhangLeft = 0;
        this.overhangRight = 0;
        switch (this.enemyType) {
            case 0:
                // bodyWidth and bodyHeight follow the frame being drawn, so the next update's
                // collision and distance checks use that size.
                this.bodyWidth = (short) spriteRectsA[this.type][2];
                this.bodyHeight = (short) spriteRectsA[this.type][3];
                SpriteRenderer.addImageBytesEntry((byte) 14, x, this.y + jumpOffset, spriteRectsA[this.type], (byte) 36, this.facingLeft ? (byte) 0 : (byte) 1, this.y);
                break;
            case 1:
            case 2:
                this.bodyWidth = spriteRectsB[this.type][2];
                this.bodyHeight = spriteRectsB[this.type][3];
                SpriteRenderer.addImageShortEntry((byte) 15, x, this.y + jumpOffset, spriteRectsB[this.type], (byte) 36, this.facingLeft ? (byte) 0 : (byte) 1, this.y);
                break;
            case 3: {
                // One {left, right} overhang pair per frame index, with one row for each row of
                // spriteRectsC. For example, frame 7 draws at x-6 facing right and at x-19 facing
                // left.
                int[][] offsets = {{0,3},{0,2},{0,2},{0,2},{-2,1},{0,7},{0,4},{19,6},{20,6},{20,6},{0,25},{0,25}};
                this.overhangLeft = offsets[this.type][0];
                this.overhangRight = offsets[this.type][1];
                this.drawX = this.x + (!this.facingLeft ? -this.overhangRight : -this.overhangLeft);
                this.bodyWidth = spriteRectsC[this.type][2];
                this.bodyHeight = spriteRectsC[this.type][3];
                SpriteRenderer.addImageShortEntry((byte) 16, this.drawX, this.y + jumpOffset, spriteRectsC[this.type], (byte) 36, this.facingLeft ? (byte) 0 : (byte) 1, this.y);
                break;
            }
            case 4: {
                // Same scheme for kind 4 against spriteRectsD; a negative overhang shifts the
                // image right, so frame 0 facing right draws at x+5.
                int[][] offsets = {{0,-5},{0,0},{0,0},{11,-6},{0,3},{11,-6},{0,-3},{0,18},{0,21}};
                this.overhangLeft = offsets[this.type][0];
                this.overhangRight = offsets[this.type][1];
                this.drawX = this.x + (!this.facingLeft ? -this.overhangRight : -this.overhangLeft);
                this.bodyWidth = spriteRectsD[this.type][2];
                this.bodyHeight = spriteRectsD[this.type][3];
                SpriteRenderer.addImageShortEntry((byte) 17, this.drawX, this.y + jumpOffset, spriteRectsD[this.type], (byte) 36, this.facingLeft ? (byte) 0 : (byte) 1, this.y);
                break;
            }
            default:
        }

        // The shadow is placed at x, not drawX, one pixel below the body's y plus jumpOffset, and
        // jumpOffset is passed along as well.
        SpriteRenderer.drawShadow(x, this.y + jumpOffset + 1, (int) this.bodyWidth, this.depth, this.jumpOffset);

    }

    static {
        // Columns 2 and 3 of each row are read as width and height. Kind 0's table is a byte
        // array, so its values must stay within -128 to 127.
        spriteRectsA = new byte[][]{{0, 1, 23, 42}, {23, 1, 21, 42}, {44, 0, 18, 43}, {62, 1, 21, 42}, {83, 1, 23, 42}, {106, 1, 25, 42}, {0, 43, 38, 35}, {38, 44, 25, 34}, {63, 44, 23, 33}, {86, 46, 30, 29}, {116, 46, 22, 21}};
        spriteRectsB = new short[][]{{1, 0, 19, 35}, {20, 0, 24, 35}, {44, 1, 23, 34}, {67, 1, 19, 34}, {87, 0, 29, 52}, {116, 0, 28, 52}, {144, 5, 19, 47}, {0, 35, 33, 34}, {33, 35, 28, 34}, {61, 36, 26, 33}, {87, 53, 38, 19}, {125, 55, 43, 12}};
        spriteRectsC = new short[][]{{0, 1, 17, 35}, {17, 0, 16, 36}, {33, 0, 16, 36}, {49, 0, 16, 36}, {65, 0, 13, 36}, {78, 2, 21, 34}, {99, 2, 18, 34}, {0, 36, 39, 36}, {39, 36, 40, 36}, {79, 36, 40, 36}, {0, 72, 39, 14}, {39, 72, 49, 11}};
        spriteRectsD = new short[][]{{0, 0, 17, 35}, {17, 1, 22, 34}, {39, 1, 22, 34}, {61, 1, 27, 34}, {88, 2, 25, 34}, {0, 36, 27, 37}, {27, 35, 19, 39}, {46, 36, 40, 22}, {46, 59, 43, 11}};
    }
}
