/*
 * Holds the state and behaviour of the game's actors in one class, with the group `kind >> 5`
 * choosing the branch that runs in load, save, collision and draw code. The groups cover a
 * key-driven actor (group 2) with gravity, tile and platform collision and special attacks,
 * patrolling attackers (3), shots (1), scattered pieces that fall or trail a leader, moving and
 * crumbling platforms (4, 5, 6, 10, 11), collectables, spawners and toggles. loadAll fills the
 * static per-type tables (typeIds, frameData, frameDelays, frameTiles) from a pak stream, and
 * these must exist before create, readEnemy or spawnChild build actors; clearTables drops them.
 * The per-tick methods wait until 100 ms or moveDelay has passed since lastUpdateTick, then
 * advance the sprite and a small state machine. Actors affect each other through shared statics
 * such as target, lockedEnemy, pendingMask and attackDamage, and through GameScreen's actor lists.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

class Enemy {
    Sprite sprite;
    byte typeId;
    /**
     * Type id as read from level or save data; its top bits (`kind >> 5`) are the group that every
     * switch in this class branches on.
     */
    short kind;
    int x, y;
    /**
     * Meaning depends on the group: a per-step velocity for shots, pieces and the key-driven
     * actor; the pickup effect in dy for collectables; the step size (dx) and the top inset of the
     * collision box (dy) for platforms; for patrollers the sign of dx picks the axis and dy is the
     * step size.
     */
    byte dx, dy;
    byte state;
    byte prevState;
    /**
     * For the key-driven actor and shots, true means moving toward smaller x, because
     * moveHorizontal subtracts dx. On a shot it also decides whether the shot hits list-5 actors
     * or player2. On platforms it gates movement, as moveBounded shows.
     */
    boolean reversed;
    boolean onScreen = true;
    /**
     * Current coordinate along the patrol or platform axis, copied into x or y after each step. On
     * a shot it is instead the y from which tile hits start to count.
     */
    short position;
    short rangeMin;
    /**
     * Patrol or travel limits for position. On a group-9 toggle, rangeMax is an index into
     * GameScreen.actorLists[6].
     */
    short rangeMax;
    short chaseDelay;
    short moveDelay;
    byte hp;
    /**
     * Shared link whose meaning depends on the group: the actor a scattered piece steers toward,
     * the list-6 actor the key-driven actor overlaps, or the child a spawner has prepared but not
     * yet added.
     */
    Enemy leader;
    int frameCounter;
    /**
     * Taken from the sprite in the constructor. For groups 8 and 9, loadState adds x and y, so
     * these then hold the right and bottom edges.
     */
    short width;
    short height;
    byte savedHp;
    int[][] animations;
    long lastUpdateTick;
    /**
     * Start time of the current timed phase. On a group-4 platform it instead accumulates the
     * milliseconds the platform has been ridden.
     */
    long stateStartTick;
    
    // per group: length of the type's data record, number of delay values
    static byte[] dataLengths = new byte[] {0, 0, 7, 1, 8, 1, 10, 2, 6, 1, 6, 0, 6, 0, 4, 0, 7, 2, 3, 0, 5, 0, 6, 0, 3, 0};
    /**
     * The list-6 actor the key-driven actor is standing on; moveBounded carries it along only
     * while this matches.
     */
    static Enemy target;
    /**
     * Target chosen for the current special attack. A patroller that is locked stops walking and
     * attacking until it is released.
     */
    static Enemy lockedEnemy;
    static boolean alerted;
    static boolean hasCharged;
    static boolean rightHeld;
    static boolean leftHeld;
    static boolean actionHeld;
    /**
     * Bits set by scanCollisions: 0x1 any tile overlap, 0x2 a list-6 actor overlapped, 0x4 that
     * actor acts as a wall, 0x8 contact with it is deadly, 0x10 feet on a platform, 0x20 ceiling
     * tile, 0x40 floor tile, 0x80 and 0x100 a side tile while reversed or not reversed.
     */
    static int collisionFlags;
    static int targetY;
    static int barrierY;
    static int prevY;
    static Random random = new Random();
    static short bonus;
    static short chargeCount;
    static short attackCount;
    /**
     * Bits 0 to 4 mark earned special attacks; they are set by collectables whose dy is negative
     * (bit mask -dy) and cleared one at a time when used.
     */
    static short pendingMask;
    static byte attackCounter;
    /**
     * Special attack now being drawn by renderAttack, or -1 when none is running; attackCounter is
     * its step counter or the type index it spawns from.
     */
    static byte attackPhase;
    /**
     * Copied by create into a new shot's position. Callers set it to 32000 just before spawning so
     * the shot ignores tiles, and then to -32000.
     */
    static short attackDamage;
    static long lastSpawnTick;
    /**
     * Per type index: frameData holds the type's byte record, frameDelays its millisecond delays,
     * frameTiles its animation frame lists, and typeIds maps the index back to the type id.
     */
    static byte[][] frameData;
    static short[] typeIds;
    static short[][] frameDelays;
    static short baseY;
    static int[][][] frameTiles;
    static int exitTile;
    static int targetTile;
    
    Enemy(SpriteSheet sheet) {
        sprite = sheet.createSprite();
        // Width is read from the sprite's anchorY and height from its anchorX. Bounds and view
        // tests elsewhere use these two fields.
        width = sprite.anchorY;
        height = sprite.anchorX;
    }
    
    /**
     * Collectable: on overlap with player2 it applies its effect, counts a bonus and removes
     * itself from list 3. If the effect cannot apply, the early returns leave it in place so it
     * can be taken later.
     */
    void pickup() {
        onScreen = Game.intersects(GameScreen.cameraX, GameScreen.cameraY, GameScreen.viewRight, GameScreen.viewBottom, x, y, x + width, y + height);
        if (GameScreen2.lastFrameTime - lastUpdateTick < 100L) {
            return;
        }
        lastUpdateTick = GameScreen2.lastFrameTime;
        if (!onScreen) {
            return;
        }
        sprite.nextFrame();
        if (!sprite.collidesWith(GameScreen.player2.sprite, false)) {
            return;
        }
        // A dy of zero only bumps GameScreen.savedStage.
        if (dy == 0) {
            GameScreen.savedStage++;
        } else if (dy < 0) {
            // Negative dy names a pendingMask bit. For example, dy -4 sets bit 2 (value 4); if
            // that bit is already pending, the item is left alone.
            if ((pendingMask & -dy) != 0) {
                return;
            }
            pendingMask |= -dy;
        } else {
            // Positive dy heals, capped at 35. For example, hp 32 with dy 5 gives 37, which is cut
            // back to 35. At full hp the item is not taken.
            if (GameScreen.player2.hp == 35) {
                return;
            }
            if ((GameScreen.player2.hp += dy) > 35) {
                GameScreen.player2.hp = 35;
            }
        }
        // These steps run only when the item was actually used, because every refusal above
        // returns first.
        GameScreen.flashPending = true;
        bonus++;
        GameScreen.removeUnit((byte) 3, this);
        if (GameScreen.soundOn) {
            GameScreen.playEffect(3);
        }
    }
    
    /**
     * Phase 0 sets up flight; phase 1 marks a hit, and updateMove removes the shot on its next
     * step.
     */
    void setPhase(int phase) {
        switch (phase) {
            case 0: {
                sprite.setFrames(animations[dx < 0 ? 1 : 0]);
                // The box is stretched back along the direction of travel by one step, so it also
                // covers the span crossed since the last step. For example, dx 6 gives bounds from
                // -6 with width width+6.
                if (dx >= 0) {
                    sprite.setBounds(-dx, 0, width + dx, height);
                } else {
                    sprite.setBounds(0, 0, width - dx, height);
                }
                state = 0;
                break;
            }
            case 1: {
                state = 1;
                byte child;
                // data[3] names a group-0 list of frame indices; when it is -1, the shot vanishes
                // without scattering pieces.
                if ((child = frameData[typeId][3]) >= 0) {
                    spawnGroup(this, frameData[child], false, false);
                }
                break;
            }
        }
    }
    
    /**
     * Shot step: it is removed as soon as it leaves the view, and it moves only once moveDelay ms
     * have passed.
     */
    void updateMove() {
        if (!Game.intersects(GameScreen.cameraX, GameScreen.cameraY, GameScreen.viewRight, GameScreen.viewBottom, x, y, x + width, y + height)) {
            GameScreen.removeUnit((byte) 0, this);
            return;
        }
        if (GameScreen2.lastFrameTime - lastUpdateTick < moveDelay) {
            return;
        }
        lastUpdateTick = GameScreen2.lastFrameTime;
        sprite.nextFrame();
        ++frameCounter;
        switch (state) {
            case 0: {
                sprite.setPosition(x += dx, y += dy);
                // Tile hits count only at or below position. With position 32000 the shot flies
                // through walls; with -32000 tiles always stop it; renderAttack passes the
                // target's bottom so drops pass through tiles above it.
                if (y >= position && sprite.collidesWithTile(GameScreen.mapLayer, false)) {
                    setPhase(1);
                    return;
                }
                // A reversed shot damages the first on-screen list-5 actor it overlaps by data[6].
                // Otherwise it damages player2, but only while GameScreen.damageOn is set.
                if (reversed) {
                    Enemy[] enemies = GameScreen.actorLists[5];
                    int index = GameScreen.unitCounts[5];
                    Enemy other;
                    while (--index >= 0) {
                        if ((other = enemies[index]).onScreen && sprite.collidesWith(other.sprite, false)) {
                            other.hp -= frameData[typeId][6];
                            if (other.hp <= 0) {
                                GameScreen2.stopSound(0);
                                other.setAction(3);
                            } else if (kind >= 56) {
                                other.setAction(10);
                            }
                            setPhase(1);
                            return;
                        }
                    }
                } else if (sprite.collidesWith(GameScreen.player2.sprite, false) && GameScreen.damageOn) {
                    GameScreen.player2.hp -= frameData[typeId][6];
                    if (GameScreen.player2.hp <= 0) {
                        GameScreen.player2.transition(3);
                    }
                    GameScreen.flashPending = true;
                    setPhase(1);
                    return;
                }
                // free-falling shot: stops at a wall actor, otherwise accelerates
                if (position == -32000) {
                    int index = GameScreen.unitCounts[6];
                    Enemy other;
                    while (--index >= 0) {
                        other = GameScreen.actorLists[6][index];
                        if (other.onScreen && other.kind >> 5 == 10 && sprite.collidesWith(other.sprite, false)) {
                            // Snaps against the wall actor's face, right side when reversed and
                            // left side otherwise, before ending the shot.
                            sprite.x = x = other.x + (reversed ? other.width : -width);
                            setPhase(1);
                            return;
                        }
                    }
                    // No wall hit: dy grows by one per step, so the shot curves downward faster
                    // and faster.
                    ++dy;
                    return;
                }
                break;
            }
            case 1: {
                GameScreen.removeUnit((byte) 0, this);
                return;
            }
        }
    }
    
    /**
     * Scattered piece: it falls under growing dy when it has no leader and steers toward the
     * leader's centre when it has one. It is removed from list 1 after 3000 ms.
     */
    void followLeader() {
        if (GameScreen2.lastFrameTime - lastUpdateTick < 100L) {
            return;
        }
        lastUpdateTick = GameScreen2.lastFrameTime;
        sprite.nextFrame();
        if (leader == null) {
            sprite.setPosition(x += dx, y += ++dy);
        } else {
            // Velocity is reset toward the offset to the leader's centre, with jitter of -2 to 2.
            // For example, x 100, leader centre 110, dx 0 and jitter 1 give dx = 0 - (100 - 110 +
            // 1) = 9, so x becomes 109.
            sprite.setPosition(x += dx -= x - (leader.x + (leader.width >> 1)) + random.nextInt() % 3, y += dy -= y - (leader.y + (leader.height >> 1)) + random.nextInt() % 3);
        }
        if (GameScreen2.lastFrameTime - stateStartTick > 3000L) {
            leader = null;
            GameScreen.removeUnit((byte) 1, this);
        }
    }
    
    /**
     * Platform control: 0 stops and stores the direction, 4 turns at a limit, 5 resumes the stored
     * state, 6 makes the platform crumble.
     */
    void changeState(int mode) {
        switch (mode) {
            case 0: {
                prevState = state;
                state = 0;
                return;
            }
            case 4: {
                // Turning flips 2 to 1 and any other state to 2.
                state = state == 2 ? (byte) 1 : 2;
                if (kind >> 5 == 10) {
                    // Group 10 stops at each end; it keeps the new direction in prevState until
                    // changeState(5) restores it.
                    changeState(0);
                    return;
                }
                // Other platforms pause at the end: moving lastUpdateTick 3000 ms ahead makes the
                // elapsed value in moveBounded stay below 100 for about 3.1 s.
                lastUpdateTick += 3000L;
                return;
            }
            case 5: {
                state = prevState;
                return;
            }
            case 6: {
                // Crumble: scatters the still pieces named by data[3], moves below the map, stops,
                // and drops the rider by clearing target.
                spawnGroup(this, frameData[frameData[typeId][3]], true, false);
                y = GameScreen.mapLayer.mapHeight;
                state = 0;
                onScreen = false;
                target = null;
                return;
            }
        }
    }
    
    void moveBounded() {
        final int group = kind >> 5;
        // When dy is 1 on groups 10 and 11, the view test starts at rangeMin, so the chain drawn
        // by render from rangeMin down also counts as visible.
        onScreen = Game.intersects(GameScreen.cameraX, GameScreen.cameraY, GameScreen.viewRight, GameScreen.viewBottom, x, dy == 1 && group >= 10 ? rangeMin : y, x + width, y + height);
        if (group == 11 && !onScreen) {
            return;
        }
        final int elapsed = (int) (GameScreen2.lastFrameTime - lastUpdateTick);
        if (elapsed < 100) {
            return;
        }
        lastUpdateTick = GameScreen2.lastFrameTime;
        // A group-4 platform animates only as it is ridden. Its frameCounter starts at chaseDelay
        // / frameCount and steps by that much, so with chaseDelay 1500 and 5 frames a frame
        // advances at 300, 600 and so on ms of riding, and it crumbles after 1500.
        if (group != 4 || stateStartTick > frameCounter) {
            frameCounter += moveDelay;
            sprite.nextFrame();
        }
        // Reversed platforms, except group 11, move only while they carry the rider.
        if (!reversed || target == this || group == 11) {
            switch (state) {
                case 0: {
                    return;
                }
                case 1: {
                    // State 1 travels toward rangeMin and state 2 toward rangeMax. Each clamps to
                    // the limit and then turns through changeState(4); state 3 never moves.
                    if ((position -= dx) <= rangeMin) {
                        position = rangeMin;
                        changeState(4);
                        break;
                    }
                    break;
                }
                case 2: {
                    if ((position += dx) >= rangeMax) {
                        position = rangeMax;
                        changeState(4);
                        break;
                    }
                    break;
                }
            }
            // carry the player along while standing on this platform
            switch (group) {
                case 5:
                case 10:
                case 11: {
                    if (target == this) {
                        // The rider is shifted by the same delta before y is overwritten, so the
                        // rider keeps its place on the surface.
                        GameScreen.player2.sprite.y = (GameScreen.player2.y += position - y);
                        GameScreen.player2.dy = 0;
                    }
                    sprite.y = (y = position);
                    break;
                }
                default: {
                    if (target == this) {
                        GameScreen.player2.sprite.x = (GameScreen.player2.x += position - x);
                        GameScreen.player2.dy = 0;
                        // Only ridden time adds to stateStartTick, so a group-4 platform that is
                        // left alone never crumbles.
                        if (group == 4 && (stateStartTick += elapsed) > chaseDelay) {
                            changeState(6);
                        }
                    }
                    sprite.x = (x = position);
                    break;
                }
            }
        }
    }
    
    /**
     * Returns -1 unless this actor's vertical centre lies within player2's vertical span.
     * Otherwise it returns the offset between their horizontal centres, positive when player2 is
     * ahead in the facing direction. For example, player2 at x 120 with width 20 and this actor at
     * x 100 with width 30 give 20 + (-10 >> 1) = 15.
     */
    int measureAlign() {
        final int cy = y + (height >> 1);
        int dist;
        if (GameScreen.player2.y > cy || cy > GameScreen.player2.y + GameScreen.player2.height) {
            dist = -1;
        } else {
            dist = GameScreen.player2.x - x + (GameScreen.player2.width - width >> 1);
            if (reversed) {
                dist = -dist;
            }
        }
        return dist;
    }
    
    /**
     * Patroller actions. State numbers 0 and 1 match action numbers 0 and 1, which lets updateAi
     * pass prevState straight back in.
     */
    void setAction(int action) {
        switch (action) {
            case 0: {
                sprite.setFrames(animations[reversed ? 11 : 1]);
                state = 0;
                break;
            }
            case 1: {
                sprite.setFrames(animations[reversed ? 10 : 0]);
                state = 1;
                break;
            }
            case 2: {
                sprite.setFrames(animations[reversed ? 18 : 8]);
                state = 2;
                frameCounter = 0;
                break;
            }
            case 3: {
                // Death runs once: it counts the kill, scatters the pieces from the data[4] list,
                // and plays sound and vibration. State 3 then makes updateAi treat the actor as
                // off screen.
                if (state != 3) {
                    ++chargeCount;
                    ++attackCount;
                    state = 3;
                    spawnGroup(this, frameData[frameData[typeId][4]], false, false);
                    if (GameScreen.soundOn) {
                        GameScreen.playEffect(2);
                    }
                    GameScreen2.vibrate();
                    break;
                }
                break;
            }
            case 4: {
                sprite.setFrames(animations[reversed ? 12 : 2]);
                prevState = state;
                state = 4;
                frameCounter = 0;
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9:
            case 10: {
                // Reactions 6 to 10 map to animations 3 to 7 (13 to 17 when reversed). They park
                // the real hp and set hp to 1 for the 5000 ms stun.
                sprite.setFrames(animations[(reversed ? 13 : 3) + action - 6]);
                prevState = state;
                savedHp = hp;
                state = 5;
                hp = 1;
                stateStartTick = GameScreen2.lastFrameTime;
                break;
            }
        }
    }
    
    void updateAi() {
        // A dead patroller counts as off screen, so shots and target searches skip it.
        onScreen = Game.intersects(GameScreen.cameraX, GameScreen.cameraY, GameScreen.viewRight, GameScreen.viewBottom, x, y, x + width, y + height) && state != 3;
        if (GameScreen2.lastFrameTime - lastUpdateTick < moveDelay) {
            return;
        }
        lastUpdateTick = GameScreen2.lastFrameTime;
        if (onScreen) {
            sprite.nextFrame();
            ++frameCounter;
            switch (state) {
                case 1: {
                    // A locked patroller stands still while a special attack plays out.
                    if (lockedEnemy != this) {
                        position += (reversed ? (-dy) : dy);
                        // Walks by dy toward rangeMin when reversed or rangeMax otherwise. For
                        // example, position 50, dy 3 and rangeMin 48 give 47, which is clamped to
                        // 48 and starts a turn.
                        if (reversed & position <= rangeMin | !reversed & position >= rangeMax) {
                            position = reversed ? rangeMin : rangeMax;
                            setAction(2);
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                case 2: {
                    // setAction(2) reset frameCounter, so the first frameCount steps play one turn
                    // animation. Facing then flips and the second animation plays for frameCount
                    // more steps before walking resumes.
                    if (frameCounter == sprite.getFrameCount()) {
                        reversed = !reversed;
                        sprite.setFrames(animations[reversed ? 19 : 9]);
                    }
                    if (frameCounter == sprite.getFrameCount() << 1) {
                        setAction(1);
                        break;
                    }
                    break;
                }
                case 4: {
                    if (frameCounter >= sprite.getFrameCount()) {
                        int dist;
                        // With the player level and in front within 20 px, the attack hits the
                        // player directly for 5, only while damageOn is set and not while the player is
                        // dying. Otherwise it fires the data[3] type, if there is one.
                        if ((dist = measureAlign()) >= 0 && dist <= 20) {
                            if (GameScreen.damageOn && GameScreen.player2.state != 3) {
                                GameScreen.player2.hp -= 5;
                                if (GameScreen.player2.hp <= 0) {
                                    GameScreen.player2.transition(3);
                                }
                            }
                            GameScreen.flashPending = true;
                            if (GameScreen.soundOn) {
                                GameScreen.playEffect(1);
                            }
                        } else if (frameData[typeId][3] >= 0) {
                            // When player2 is not close in front, it fires its data[3] shot type.
                            // The 32000 position lets that shot pass through tiles.
                            attackDamage = 32000;
                            GameScreen.addUnit((byte) 0, spawnChild());
                            attackDamage = -32000;
                            if (GameScreen.soundOn) {
                                GameScreen.playEffect(1);
                            }
                        }
                        // prevState is 0 or 1 here, because attacks start only from those states,
                        // so this returns to idle or walking.
                        setAction(prevState);
                        stateStartTick = GameScreen2.lastFrameTime;
                        break;
                    }
                    break;
                }
                case 5: {
                    // After 5000 ms the parked hp returns. An empty range means idle, otherwise
                    // walking.
                    if (GameScreen2.lastFrameTime - stateStartTick >= 5000L) {
                        hp = savedHp;
                        setAction(rangeMin == rangeMax ? 0 : 1);
                        if (attackPhase < 0 && GameScreen.player2.state != 9) {
                            lockedEnemy = null;
                        }
                        break;
                    }
                    break;
                }
            }
            // Starts an attack when player2 is in front and either within 20 px or chaseDelay ms
            // have passed. A patroller with a shot type first starts its timer on the first
            // visible step; one without keeps the timer at 0 until its first attack.
            if ((state == 1 || state == 0) && lockedEnemy != this) {
                boolean hasChild = frameData[typeId][3] >= 0;
                if (stateStartTick == 0L && hasChild) {
                    stateStartTick = GameScreen2.lastFrameTime;
                } else {
                    int dist;
                    if ((dist = measureAlign()) >= 0 && (GameScreen2.lastFrameTime - stateStartTick >= chaseDelay || dist <= 20)) {
                        setAction(4);
                    }
                }
            }
            // A non-negative dx patrols along x; a negative dx patrols along y.
            if (dx >= 0) {
                sprite.x = (x = position);
            } else {
                sprite.y = (y = position);
            }
        } else {
            // Leaving the view resets the attack timer, so it restarts on return.
            stateStartTick = 0L;
        }
    }
    
    /**
     * Key-driven actor states. Entry always resets dx to 4, so any callers that need another speed
     * set it afterwards.
     */
    void transition(int action) {
        dx = 4;
        switch (action) {
            case 0: {
                sprite.setFrames(animations[reversed ? 15 : 1]);
                state = 0;
                return;
            }
            case 1: {
                sprite.setFrames(animations[reversed ? 14 : 0]);
                state = 1;
                return;
            }
            case 2: {
                sprite.setFrames(animations[reversed ? 22 : 8]);
                state = 2;
                frameCounter = 0;
                return;
            }
            case 3: {
                sprite.setFrames(animations[reversed ? 26 : 12]);
                state = 3;
                frameCounter = 0;
                if (GameScreen.soundOn) {
                    GameScreen.playEffect(5);
                }
                GameScreen2.vibrate();
                return;
            }
            // The action key first looks for an overlapping list-4 actor. If it finds one, it
            // hands that actor to GameScreen as currentActor and switches the screen to state 11
            // instead of attacking.
            case 4: {
                sprite.setBounds(10, 0, 11, 30);
                final Enemy[] enemies = GameScreen.actorLists[4];
                int index = GameScreen.unitCounts[4];
                while (--index >= 0) {
                    if (sprite.collidesWith(enemies[index].sprite, false)) {
                        GameScreen.currentActor = enemies[index];
                        GameScreen.stateTimer = GameScreen2.lastFrameTime;
                        GameScreen.screenState = 11;
                        GameScreen.animStep = 0;
                        return;
                    }
                }
                if (state != 9) {
                    sprite.setFrames(animations[reversed ? 16 : 2]);
                    state = 4;
                    frameCounter = 0;
                    return;
                }
                return;
            }
            case 5: {
                // Facing follows the held flags: rightHeld gives reversed true and leftHeld gives
                // false, with leftHeld winning when both are held.
                if (rightHeld) {
                    reversed = true;
                }
                if (leftHeld) {
                    reversed = false;
                }
                sprite.setFrames(animations[reversed ? 24 : 10]);
                state = 5;
                frameCounter = 0;
                return;
            }
            case 6: {
                sprite.setFrames(animations[reversed ? 27 : 13]);
                // Records the height at which the airborne state began; tick releases the camera
                // lock when the actor is back at or below it, or above the view.
                GameScreen.lockCamera = true;
                barrierY = y;
                state = 6;
                return;
            }
            case 7: {
                sprite.setFrames(animations[reversed ? 25 : 11]);
                state = 7;
                frameCounter = 0;
                GameScreen.lockCamera = false;
                return;
            }
            // Walks on until x is grid-aligned; tick returns to idle once x % 8 is at most 3.
            case 8: {
                if (state != 1) {
                    transition(1);
                }
                state = 8;
                return;
            }
            // Direction keys: a key matching the current facing walks, and the other one turns.
            case 11: {
                transition(reversed ? 2 : 1);
                return;
            }
            case 12: {
                transition(reversed ? 1 : 2);
                return;
            }
            // Special attack: only from idle with a bit pending. Bit 4 needs no target; the others
            // need the nearest visible list-5 actor ahead.
            case 13: {
                if (state == 0) {
                    if (pendingMask != 0) {
                        // highest pending bit selects the special attack
                        byte bit = 5;
                        // Finds the highest set bit from 4 down. For example, pendingMask 5 (bits
                        // 0 and 2) gives bit 2.
                        do {
                            --bit;
                        } while (bit >= 0 && (pendingMask & 1 << bit) == 0);
                        if (bit != 4) {
                            lockedEnemy = null;
                            int dist;
                            int bestDist = Integer.MAX_VALUE;
                            final Enemy[] enemies = GameScreen.actorLists[5];
                            int index = GameScreen.unitCounts[5];
                            while (--index >= 0) {
                                Enemy other;
                                // Distance is measured in the facing direction, so only actors
                                // strictly ahead qualify, and the smallest distance wins.
                                if ((other = enemies[index]).onScreen && Game.intersects(GameScreen.cameraX, GameScreen.cameraY, GameScreen.viewRight, GameScreen.viewBottom, other.x, other.y, other.x + other.width, other.y + other.height) && (dist = reversed ? (x - other.x) : (other.x - x)) > 0 && dist < bestDist) {
                                    lockedEnemy = other;
                                    bestDist = dist;
                                }
                            }
                            // Bit 2 needs ground under the target. It walks the tile column down
                            // from the row at the target's bottom until it finds a non-zero tile,
                            // and it drops the target when the column runs past the last row or
                            // when the target's bottom lies at least anchorX * frameCount of
                            // layers[9] below that ground.
                            if (lockedEnemy != null && bit == 2) {
                                int row = (lockedEnemy.y + lockedEnemy.height) / GameScreen.mapLayer.tileHeight;
                                int col = row * GameScreen.mapLayer.columns + lockedEnemy.x / GameScreen.mapLayer.tileWidth;
                                while (row < GameScreen.mapLayer.rows && GameScreen.mapLayer.map[col] == 0) {
                                    col += GameScreen.mapLayer.columns;
                                    ++row;
                                }
                                if (row >= GameScreen.mapLayer.rows) {
                                    lockedEnemy = null;
                                } else {
                                    baseY = (short) (GameScreen.layers[9].y = row * GameScreen.mapLayer.tileHeight);
                                    if (lockedEnemy.y + lockedEnemy.height - baseY >= GameScreen.layers[9].anchorX * GameScreen.layers[9].frameCount) {
                                        lockedEnemy = null;
                                    }
                                }
                            }
                        }
                        if (bit == 4 || lockedEnemy != null) {
                            // Uses the charge animation for the bit and consumes the bit from
                            // pendingMask. The bit is kept in attackCounter until tick starts the
                            // phase.
                            sprite.setFrames(animations[bit + (reversed ? 17 : 3)]);
                            state = 9;
                            final short mask = pendingMask;
                            attackCounter = bit;
                            pendingMask = (short)(mask & ~(1 << bit));
                            frameCounter = 0;
                            GameScreen.flashPending = true;
                            if (lockedEnemy != null) {
                                targetY = lockedEnemy.y;
                            }
                            if (GameScreen.soundOn) {
                                GameScreen.playEffect(4);
                            }
                        }
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
        }
    }
    
    /**
     * Rebuilds collisionFlags from scratch with several probe boxes on the same sprite. It returns
     * whether anything was hit, and it leaves the side or foot box set.
     */
    boolean scanCollisions() {
        collisionFlags = 0;
        // A dead actor only looks for floor while falling, so it comes to rest on the ground.
        if (hp <= 0) {
            if (dy > 0) {
                sprite.setBounds(12, 27, 7, 3);
                if (sprite.collidesWithTile(GameScreen.mapLayer, false)) {
                    collisionFlags |= 0x41;
                    targetTile = sprite.hitRow;
                }
            }
            return collisionFlags != 0;
        }
        leader = null;
        // The body box is x+10 to x+21 across the full 30 px height; the side and foot probes
        // below are cut from it.
        sprite.setBounds(10, 0, 11, 30);
        Enemy[] enemies = GameScreen.actorLists[6];
        int index = GameScreen.unitCounts[6];
        while (--index >= 0) {
            if (enemies[index].onScreen && sprite.collidesWith(enemies[index].sprite, false)) {
                leader = enemies[index];
                collisionFlags |= 0x2;
                break;
            }
        }
        if (sprite.collidesWithTile(GameScreen.mapLayer, false)) {
            collisionFlags |= 1;
        }
        if (leader != null) {
            Sprite other = leader.sprite;
            int abs;
            switch (leader.kind >> 5) {
                default: {
                    break;
                }
                case 4:
                case 5:
                case 6: {
                    // The foot probe is as tall as the fall speed, with at least 4 px, so a fast
                    // fall cannot skip over a platform top in one step.
                    if ((abs = Math.abs(dy)) < 4) {
                        abs = 4;
                    }
                    sprite.setBounds(12, 30 - abs, 7, abs);
                    if (sprite.collidesWith(other, false)) {
                        collisionFlags |= 0x10;
                        break;
                    }
                    break;
                }
                case 10: {
                    collisionFlags |= 0x4;
                    break;
                }
                case 11: {
                    // A reversed group-11 actor is deadly only on its inner part, 2 px in from
                    // each side, and acts as a wall elsewhere. Its box is then restored to the
                    // inset form loadState gave it.
                    if (leader.reversed) {
                        sprite.setBounds(12, 0, 7, 30);
                        other.setBounds(2, 0, leader.width - 4, leader.height);
                        collisionFlags |= (sprite.collidesWith(other, false) ? 8 : 4);
                        other.setBounds(0, leader.dy, leader.width, leader.height - leader.dy);
                        break;
                    }
                    collisionFlags |= 0x8;
                    break;
                }
            }
        }
        // Side and foot probes run only after a tile overlap. The side probe is on the leading
        // edge for the facing, and the foot probe is at the bottom when falling or at the top
        // otherwise.
        if ((collisionFlags & 0x1) != 0x0) {
            sprite.setBounds(10 + (reversed ? 0 : 9), 3, 2, 24);
            if (sprite.collidesWithTile(GameScreen.mapLayer, false)) {
                collisionFlags |= (reversed ? 128 : 256);
                exitTile = sprite.hitCol;
            }
            sprite.setBounds(12, 0 + ((dy > 0) ? 27 : 0), 7, 3);
            if (sprite.collidesWithTile(GameScreen.mapLayer, false)) {
                collisionFlags |= ((dy > 0) ? 64 : 32);
                targetTile = sprite.hitRow;
            }
        }
        return collisionFlags != 0;
    }
    
    /**
     * Advances the state machine of the key-driven actor, then applies gravity and resolves tile
     * and platform contacts.
     */
    void tick() throws Exception {
        if (GameScreen2.lastFrameTime - lastUpdateTick < moveDelay) {
            return;
        }
        lastUpdateTick = GameScreen2.lastFrameTime;
        sprite.nextFrame();
        ++frameCounter;
        switch (state) {
            case 1: {
                moveHorizontal();
                break;
            }
            case 2: {
                // As with patrollers, facing flips halfway through the doubled turn. A direction
                // key still held toward the new facing makes it walk on; otherwise it goes idle.
                if (frameCounter == sprite.getFrameCount()) {
                    reversed = !reversed;
                    sprite.setFrames(animations[reversed ? 23 : 9]);
                }
                if (frameCounter == sprite.getFrameCount() << 1) {
                    transition((reversed && rightHeld) || (!reversed && leftHeld) ? 1 : 0);
                    break;
                }
                break;
            }
            case 3: {
                // One frame before the death animation ends, it either reloads the level from save
                // data or returns to the title menu.
                if (frameCounter == sprite.getFrameCount() - 1) {
                    onScreen = false;
                    GameScreen.loadSaveFlag();
                    if (GameScreen.hasSaveData) {
                        GameScreen.reloadLevel();
                        break;
                    }
                    GameScreen.screenState = 7;
                    GameScreen.showTitleMenu();
                    break;
                }
                break;
            }
            case 4: {
                if (frameCounter == sprite.getFrameCount()) {
                    // The shot is fired on the attack's last frame with position 32000, so it
                    // ignores tiles.
                    attackDamage = 32000;
                    GameScreen.addUnit((byte) 0, spawnChild());
                    attackDamage = -32000;
                    if (GameScreen.soundOn) {
                        GameScreen.playEffect(1);
                    }
                    transition(0);
                    break;
                }
                break;
            }
            case 5: {
                if (frameCounter == sprite.getFrameCount()) {
                    // transition(6) resets dx to 4, so the jump speeds must be set after it.
                    transition(6);
                    dx = 8;
                    dy = -11;
                    break;
                }
                break;
            }
            case 6: {
                if (rightHeld || leftHeld) {
                    moveHorizontal();
                }
                // Frame 0 while rising fast, frame 1 near the apex (|dy| at most 2), frame 2 while
                // falling.
                sprite.setFrame((Math.abs(dy) <= 2) ? 1 : ((dy > 2) ? 2 : 0));
                break;
            }
            case 7: {
                if (frameCounter == sprite.getFrameCount()) {
                    if (actionHeld) {
                        transition(5);
                        break;
                    }
                    if (rightHeld) {
                        transition(12);
                        break;
                    }
                    if (leftHeld) {
                        transition(11);
                        break;
                    }
                    // With no key held it snaps to the 8-px grid. For example, x 13 gives 13 % 8 =
                    // 5, so it walks one more step of 4 to 9 or 17, both with remainder 1.
                    transition((x % 8 <= 3) ? 0 : 8);
                    break;
                }
                break;
            }
            case 8: {
                moveHorizontal();
                if (x % 8 <= 3) {
                    transition(0);
                    break;
                }
                break;
            }
            case 9: {
                // State 10 blocks another special attack, because transition(13) needs state 0,
                // until renderAttack finishes and calls transition(0).
                if (frameCounter == sprite.getFrameCount()) {
                    transition(0);
                    state = 10;
                    // Sets up renderAttack: beam (0) counts segments from 0; swarm (1) sends
                    // pieces from type 29 to trail the target; column (2) starts its 50 ms clock;
                    // drops (3) and burst (4) store type indices of 55 and 56.
                    switch (attackPhase = attackCounter) {
                        case 0: {
                            attackCounter = 0;
                            break;
                        }
                        case 1: {
                            spawnGroup(lockedEnemy, frameData[indexOfType(29)], false, true);
                            stateStartTick = GameScreen2.lastFrameTime;
                            break;
                        }
                        case 2: {
                            attackCounter = 0;
                            stateStartTick = GameScreen2.lastFrameTime;
                            break;
                        }
                        case 3: {
                            attackCounter = indexOfType(55);
                            stateStartTick = GameScreen2.lastFrameTime;
                            break;
                        }
                        case 4: {
                            attackCounter = indexOfType(56);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
        }
        // gravity, capped at 8 per step
        dy += (((collisionFlags & 0x40) != 0x0) ? 2 : 3);
        if (dy > 8) {
            dy = 8;
        }
        prevY = y;
        sprite.y = (y += dy);
        // The flags from the previous step are kept to tell a new landing from standing still.
        final int prevFlags = collisionFlags;
        if (scanCollisions()) {
            if ((collisionFlags & 0x1) != 0x0) {
                boolean moveOk = true;
                // Head hit: stop rising and place the top just under the ceiling tile's row.
                if ((collisionFlags & 0x20) != 0x0) {
                    dy = 0;
                    y = (targetTile + 1) * GameScreen.mapLayer.tileHeight;
                    moveOk = false;
                } else if ((collisionFlags & 0x40) != 0x0) {
                    // The state changes only on a real landing (dy of 3 or more, or no floor last
                    // step). Standing still adds only 2 to dy and leaves the state alone.
                    if (dy >= 3 || (prevFlags & 0x40) == 0x0) {
                        if (leftHeld) {
                            transition(11);
                        } else if (rightHeld) {
                            transition(12);
                        } else if (state != 3) {
                            transition(0);
                        }
                    }
                    dy = 0;
                    y = targetTile * GameScreen.mapLayer.tileHeight - height;
                    // The landing animation plays only if the snap left the actor lower than
                    // before, which means it really fell. On steady ground y gains 2 and is then
                    // snapped back to prevY.
                    if (hp > 0 && y > prevY && (collisionFlags & 0x10) == 0x0) {
                        transition(7);
                    }
                }
                // The wall push is skipped when the tile hit lies exactly at the top of the
                // platform being stood on.
                if (moveOk && (state == 1 || state == 8 || state == 0 || state == 6) && ((collisionFlags & 0x10) == 0x0 || leader.y + leader.dy != sprite.hitRow * GameScreen.mapLayer.tileHeight)) {
                    if ((collisionFlags & 0x80) != 0x0 && reversed) {
                        // Places the body box's left edge (offset 10) flush with the right side of
                        // the tile it hit.
                        x = (exitTile + 1) * GameScreen.mapLayer.tileWidth - 10;
                        // If the floor snap lifted the actor, one tile of that lift is undone.
                        if ((collisionFlags & 0x40) != 0x0 && y < prevY && (collisionFlags & 0x10) == 0x0) {
                            y += GameScreen.mapLayer.tileHeight;
                        }
                        transition(0);
                    } else if ((collisionFlags & 0x100) != 0x0 && !reversed) {
                        x = exitTile * GameScreen.mapLayer.tileWidth - 22;
                        if ((collisionFlags & 0x40) != 0x0 && y < prevY && (collisionFlags & 0x10) == 0x0) {
                            y += GameScreen.mapLayer.tileHeight;
                        }
                        transition(0);
                    }
                }
            }
            if ((collisionFlags & 0x2) != 0x0) {
                // Stands on a platform only when no tile floor was hit, with feet on leader.y +
                // leader.dy, the top of the platform's inset box. Stepping onto a new one lands
                // harder when falling faster than 4.
                if ((collisionFlags & 0x10) != 0x0 && (collisionFlags & 0x40) == 0x0) {
                    y = leader.y + leader.dy - height;
                    if (target != leader) {
                        if (state != 1) {
                            transition(0);
                        }
                        if (dy > 4) {
                            transition(7);
                        }
                    }
                    GameScreen.lockCamera = false;
                    target = leader;
                    dy = 0;
                }
                if ((collisionFlags & 0x4) != 0x0) {
                    // Compares centres, taking 31 as this actor's width, and pushes it back to the
                    // side it came from.
                    int offset = leader.x - x + (leader.width - 31 >> 1);
                    if (reversed && offset < 0) {
                        x = leader.x + leader.width - 10;
                        transition(0);
                    }
                    if (!reversed && offset > 0) {
                        x = leader.x - 22;
                        transition(0);
                    }
                }
                if ((collisionFlags & 0x8) != 0x0 && state != 3 && GameScreen.damageOn) {
                    transition(3);
                }
            } else {
                leader = null;
                target = null;
            }
        } else {
            target = null;
            // Walking off a floor or platform while alive turns into falling.
            if ((prevFlags & 0x50) != 0x0 && dy > 0 && hp > 0) {
                transition(6);
            }
        }
        // Releases the camera lock once the actor is back down to its jump start height or has
        // risen above the view.
        if (GameScreen.lockCamera && (barrierY <= y || y + 0 < GameScreen.cameraY)) {
            GameScreen.lockCamera = false;
        }
        sprite.setPosition(x, y);
        if (y > GameScreen.mapLayer.mapHeight && state != 3) {
            transition(3);
        }
    }
    
    /**
     * Clamps x to 0 through mapWidth - width and goes idle at either edge.
     */
    void moveHorizontal() {
        x += (reversed ? (-dx) : dx);
        if (reversed) {
            if (x < 0) {
                x = 0;
                dx = 0;
                transition(0);
            }
        } else if (x > GameScreen.mapLayer.mapWidth - width) {
            x = GameScreen.mapLayer.mapWidth - width;
            dx = 0;
            transition(0);
        }
        sprite.x = x;
    }
    
    /**
     * Spawner: width and height already hold the right and bottom edges here. It alternates
     * between preparing a child after chaseDelay ms and releasing it into list 0 after moveDelay
     * ms.
     */
    void updateSpawner() {
        onScreen = Game.intersects(GameScreen.cameraX, GameScreen.cameraY, GameScreen.viewRight, GameScreen.viewBottom, x, y, width, height);
        if (GameScreen2.lastFrameTime - lastUpdateTick < 100L) {
            return;
        }
        lastUpdateTick = GameScreen2.lastFrameTime;
        sprite.nextFrame();
        if (onScreen) {
            switch (state) {
                case 0: {
                    if (GameScreen2.lastFrameTime - stateStartTick >= chaseDelay) {
                        leader = spawnChild();
                        // Positions the child's sprite so render can draw it in state 1 before it
                        // is released.
                        leader.sprite.setPosition(leader.x, leader.y);
                        stateStartTick = GameScreen2.lastFrameTime;
                        state = 1;
                        break;
                    }
                    break;
                }
                case 1: {
                    if (GameScreen2.lastFrameTime - stateStartTick >= moveDelay) {
                        GameScreen.addUnit((byte) 0, leader);
                        stateStartTick = GameScreen2.lastFrameTime;
                        state = 0;
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    void toggleActive() {
        sprite.setFrame(state = (byte) (state == 0 ? 1 : 0));
    }
    
    void updateVisibility() {
        onScreen = Game.intersects(GameScreen.cameraX, GameScreen.cameraY, GameScreen.viewRight, GameScreen.viewBottom, x, y, width, height);
    }
    
    /**
     * Builds the data[3] type at this actor's offset: data[6], or data[7] when reversed, across
     * and data[5] down, less the child's dx. The child is reversed only when fired by a group-2
     * actor, and dx is negated only for non-spawner reversed owners.
     */
    Enemy spawnChild() {
        Enemy child = create(frameData[typeId][3], kind >> 5 == 2, kind >> 5 != 8 && reversed);
        child.x = x + frameData[typeId][reversed ? 7 : 6] - child.dx;
        child.y = y + frameData[typeId][5];
        return child;
    }
    
    /**
     * ids are frame indices. Pieces land within spread - 1 px of the owner's centre, and still
     * pieces get no velocity.
     */
    static void spawnGroup(Enemy owner, byte[] ids, boolean still, boolean withLeader) {
        final int cx = owner.x + (owner.width >> 1);
        final int cy = owner.y + (owner.height >> 1);
        final int spread = withLeader ? 16 : 8;
        int index = ids.length;
        // scatter the pieces around the owner's centre
        while (--index >= 0) {
            final SpriteSheet sheet = GameScreen.frames[ids[index]];
            int offset;
            Enemy child = new Enemy(sheet);
            // Java's % keeps the sign, so offsets run from -(spread - 1) to spread - 1.
            child.x = cx + random.nextInt() % spread;
            child.y = cy + random.nextInt() % spread;
            child.dx = still ? 0 : ((byte)(random.nextInt() % spread));
            offset = random.nextInt() % spread;
            // Vertical velocity is never downward.
            child.dy = still ? 0 : ((byte)((offset > 0) ? (-offset) : offset));
            if (withLeader) {
                child.leader = owner;
            }
            child.lastUpdateTick = (child.stateStartTick = GameScreen2.lastFrameTime);
            GameScreen.addUnit((byte) 1, child);
        }
    }
    
    /**
     * Reads one type's record. Group 0 is only a list of frame indices; other groups read
     * animations, a fixed header, delays and raw bytes, with sizes taken from dataLengths.
     */
    static void loadData(short id, int typeId, DataInputStream stream) throws Exception {
        final int group = id >> 5;
        if (group == 0) {
            short count;
            byte[] data;
            data = (frameData[typeId] = new byte[count = stream.readByte()]);
            int pos = 0;
            while (pos < count) {
                data[pos++] = GameScreen.findFrameIndex(stream.readShort());
            }
            return;
        }
        short entries;
        if ((entries = stream.readShort()) != 0) {
            final int[][] tiles = new int[entries][];
            int pos = 0;
            while (pos < entries) {
                tiles[pos++] = Game.readIntArray(stream);
            }
            frameTiles[typeId] = tiles;
        }
        byte[] data;
        // The record length comes from dataLengths[group * 2] and the delay count from the next
        // entry. For example, group 3 gets 10 bytes and 2 delays.
        data = (frameData[typeId] = new byte[dataLengths[group << 1]]);
        int pos = 0;
        short typeRef;
        data[pos++] = GameScreen.findFrameIndex(typeRef = stream.readShort());
        data[pos++] = (byte) stream.readShort();
        data[pos++] = (byte) stream.readShort();
        if (group == 1 || group == 3 || group == 2 || group == 8 || group == 4) {
            // data[3] and, for group 3, data[4] are type references. indexOfType matches only ids
            // already stored in typeIds, so a reference to a type later in the list gives -1,
            // which callers read as none.
            data[pos++] = indexOfType(stream.readShort());
            if (group == 3) {
                data[pos++] = indexOfType(stream.readShort());
            }
        }
        short delayCount;
        if ((delayCount = dataLengths[1 + (group << 1)]) > 0) {
            short[] delays;
            delays = (frameDelays[typeId] = new short[delayCount]);
            int delayIndex = 0;
            while (delayIndex < delayCount) {
                delays[delayIndex++] = stream.readShort();
            }
        }
        // Whatever header slots are left are filled straight from the stream.
        if (pos < data.length) {
            Game.readFully(stream, data, pos, data.length - pos);
        }
        // A group-1 type with typeRef below 1024 reuses its first animation for slot 1, the
        // left-moving one in setPhase.
        if (group == 1 && typeRef < 1024) {
            frameTiles[typeId][1] = frameTiles[typeId][0];
        }
    }
    
    /**
     * Builds a shot-style actor from the tables. moveDelay comes from the first delay, dx and dy
     * from data[4] and data[5], and position from attackDamage, so callers set attackDamage before
     * calling.
     */
    static Enemy create(byte typeId, boolean reversed, boolean flip) {
        short[] delays;
        delays = frameDelays[typeId];
        final byte[] data;
        data = frameData[typeId];
        final Enemy child;
        child = new Enemy(GameScreen.frames[data[0]]);
        child.typeId = typeId;
        child.animations = frameTiles[typeId];
        child.moveDelay = delays[0];
        child.kind = typeIds[typeId];
        child.reversed = reversed;
        child.dy = data[5];
        child.dx = data[4];
        if (flip) {
            child.dx *= -1;
        }
        child.onScreen = true;
        child.position = attackDamage;
        child.setPhase(0);
        return child;
    }
    
    void release() {
        if (sprite != null) {
            sprite.release();
        }
        if (leader != null) {
            leader.release();
        }
        leader = null;
        animations = null;
        sprite = null;
    }
    
    static void clearTables() {
        if (typeIds != null) {
            int count = typeIds.length;
            while (--count >= 0) {
                frameData[count] = null;
                frameDelays[count] = null;
                int[][] tiles;
                tiles = frameTiles[count];
                frameTiles[count] = null;
                if (tiles != null) {
                    int length1 = tiles.length;
                    while (--length1 >= 0) {
                        tiles[length1] = null;
                    }
                }
            }
        }
        Enemy.typeIds = null;
        Enemy.frameData = null;
        Enemy.frameDelays = null;
        frameTiles = null;
    }
    
    static Enemy readEnemy(DataInputStream stream) throws Exception {
        final short typeValue = stream.readShort();
        byte tid = indexOfType(typeValue);
        final byte[] data = frameData[tid];
        final Enemy enemy = new Enemy(GameScreen.frames[data[0]]);
        enemy.animations = frameTiles[tid];
        enemy.kind = typeValue;
        enemy.loadState(stream, tid);
        return enemy;
    }
    
    /**
     * Linear search from the end. It returns -1 when the id is absent, and the byte result limits
     * usable indices to 0 through 127.
     */
    static byte indexOfType(final int id) {
        byte index = (byte) typeIds.length;
        do {
            --index;
        } while (index >= 0 && id != typeIds[index]);
        return index;
    }
    
    /**
     * Initialises an actor from level data for its group. This layout differs from the one
     * saveState writes.
     */
    void loadState(DataInputStream stream, byte tid) throws Exception {
        typeId = tid;
        sprite.setPosition(x = stream.readShort(), y = stream.readShort());
        sprite.setBounds(0, 0, width, height);
        short[] delays;
        delays = frameDelays[tid];
        final byte[] data;
        data = frameData[tid];
        switch (kind >> 5) {
            // Resets the shared input and special-attack statics; hp comes from data[4].
            case 2: {
                reversed = stream.readBoolean();
                hasCharged = false;
                leftHeld = (rightHeld = (actionHeld = false));
                hp = data[4];
                moveDelay = delays[0];
                chargeCount = 0;
                attackPhase = -1;
                transition(0);
                break;
            }
            case 3: {
                rangeMin = stream.readShort();
                rangeMax = stream.readShort();
                position = stream.readShort();
                reversed = stream.readBoolean();
                // The sign of dx picks the patrol axis and its magnitude becomes dy, the walking
                // step.
                dy = (byte)Math.abs(dx = data[8]);
                moveDelay = delays[0];
                chaseDelay = delays[1];
                hp = data[9];
                stateStartTick = 0L;
                setAction(rangeMin == rangeMax ? 0 : 1);
                break;
            }
            case 4:
            case 5:
            case 6:
            case 10:
            case 11: {
                rangeMin = stream.readShort();
                rangeMax = stream.readShort();
                position = stream.readShort();
                if (kind >> 5 != 11) {
                    // The starting direction comes from the start point. For groups 4 to 6, it
                    // starts in state 1 (toward rangeMin) only when placed at rangeMax but not
                    // rangeMin; for group 10, whenever it is not at rangeMin. For example, range 0
                    // to 100 with position 100 gives state 1.
                    reversed = (rangeMin - position != 0);
                    if (kind >> 5 != 10) {
                        reversed &= (rangeMax - position == 0);
                    }
                }
                else {
                    reversed = (data[5] != 0);
                }
                // Equal limits give state 3, a platform that never moves.
                state = (byte)((rangeMin == rangeMax) ? 3 : (reversed ? 1 : 2));
                final boolean chase = kind >> 5 == 4;
                dx = data[chase ? 4 : 3];
                dy = data[chase ? 5 : 4];
                if (kind >> 5 != 10) {
                    // After the state is chosen, reversed is replaced by data[5] except on group
                    // 10, where it keeps meaning the platform did not start at rangeMin.
                    reversed = (data[5] != 0);
                }
                if (chase) {
                    chaseDelay = delays[0];
                    hp = data[3];
                    stateStartTick = 0L;
                    // Ridden platforms step their frames by chaseDelay / frameCount ms, as
                    // moveBounded uses.
                    frameCounter = (moveDelay = (short)(chaseDelay / sprite.frameCount));
                }
                // The collision box starts dy px below the sprite top; tick puts riders' feet at y
                // + dy.
                sprite.setBounds(0, dy, width, height - dy);
                break;
            }
            case 7: {
                dy = data[3];
                break;
            }
            case 8: {
                chaseDelay = delays[0];
                moveDelay = delays[1];
                state = 0;
                // Turns width and height into edges, to match the view tests that pass them as
                // right and bottom.
                width += x;
                height += y;
                break;
            }
            case 9: {
                sprite.setFrame(state = stream.readByte());
                rangeMax = stream.readShort();
                if (state == 0) {
                    // A toggle loaded off stops the list-6 actor it points to.
                    GameScreen.actorLists[6][rangeMax].changeState(0);
                }
                width += x;
                height += y;
                break;
            }
        }
        lastUpdateTick = GameScreen2.lastFrameTime;
    }
    
    /**
     * Reads back what saveState wrote, field for field. The leading kind is discarded because the
     * actor already has its type from loadState.
     */
    void restoreState(DataInputStream stream) throws Exception {
        stream.readShort();
        sprite.setPosition(x = stream.readShort(), y = stream.readShort());
        switch (kind >> 5) {
            case 2: {
                reversed = stream.readBoolean();
                pendingMask = stream.readShort();
                chargeCount = stream.readShort();
                attackCount = stream.readShort();
                bonus = stream.readShort();
                break;
            }
            case 3: {
                reversed = stream.readBoolean();
                setAction((rangeMin == rangeMax) ? 0 : 1);
                if (stream.readBoolean()) {
                    state = 3;
                }
                onScreen = (state != 3);
                position = stream.readShort();
                break;
            }
            case 5:
            case 6:
            case 10:
            case 11: {
                state = stream.readByte();
                prevState = stream.readByte();
                position = stream.readShort();
                if (kind >> 5 == 10) {
                    // A group-10 platform counts as reversed when saved at rangeMax.
                    reversed = (y == rangeMax);
                    break;
                }
                break;
            }
            case 9: {
                sprite.setFrame(state = stream.readByte());
                break;
            }
        }
    }
    
    /**
     * Extras for a group are drawn first, so the actor's own sprite is drawn over them.
     */
    void render(Graphics graphics) {
        switch (kind >> 5) {
            case 2: {
                if (attackPhase >= 0) {
                    renderAttack(graphics);
                    break;
                }
                break;
            }
            case 3: {
                // A vertical patroller draws a line from rangeMin to its centre.
                if (dx < 0) {
                    graphics.setColor(1727848);
                    final int cx = x + (width >> 1);
                    graphics.drawLine(cx, rangeMin, cx, y + (height >> 1));
                    break;
                }
                break;
            }
            case 8: {
                if (state == 1) {
                    leader.sprite.draw(graphics);
                    break;
                }
                break;
            }
            case 10:
            case 11: {
                // Tiles layers[7] downward from rangeMin to this actor's top, one anchorX step at
                // a time.
                if (dy == 1) {
                    final Sprite layer;
                    layer = GameScreen.layers[7];
                    layer.setPosition(x + (width - layer.anchorY >> 1), rangeMin);
                    while (layer.y < y) {
                        layer.draw(graphics);
                        layer.y += layer.anchorX;
                    }
                    break;
                }
                break;
            }
        }
        sprite.draw(graphics);
    }
    
    /**
     * Runs the special attack chosen by tick once per draw call, so its pace follows the render
     * rate.
     */
    void renderAttack(Graphics graphics) {
        Sprite layer;
        int count;
        int count2;
        switch (attackPhase) {
            case 0: {
                layer = GameScreen.layers[8];
                // The beam grows by one segment per call from the view top. For example, with
                // anchorX 16 and the target 40 px down, the third call draws at 0, 16 and 32,
                // reaches 48, and hits for 20.
                layer.setPosition(lockedEnemy.x + (lockedEnemy.width - layer.anchorY >> 1), GameScreen.cameraY);
                count = ++attackCounter;
                do {
                    if (--count < 0) {
                        return;
                    }
                    layer.draw(graphics);
                } while ((layer.y += layer.anchorX) < lockedEnemy.y);
                transition(0);
                if ((lockedEnemy.hp -= 20) <= 0) {
                    lockedEnemy.setAction(3);
                }
                else {
                    lockedEnemy.setAction(6);
                }
                lockedEnemy = null;
                attackPhase = -1;
                return;
            }
            // Burst: eight shots from the type indices that follow type 56's index, all from the
            // actor's centre, reversed so they hit list-5 actors, with position 32000 so they pass
            // through tiles.
            case 4: {
                final int cx = x + (width >> 1);
                final int cy = y + (height >> 1);
                attackDamage = 32000;
                count2 = 8;
                while (--count2 >= 0) {
                    Enemy child;
                    child = create(attackCounter++, true, false);
                    child.x = cx;
                    child.y = cy;
                    GameScreen.addUnit((byte) 0, child);
                }
                attackDamage = -32000;
                transition(0);
                lockedEnemy = null;
                attackPhase = -1;
                return;
            }
            case 1: {
                // After 3000 ms of the swarm, the target takes 20 damage or reaction 7.
                if (GameScreen2.lastFrameTime - stateStartTick > 3000L) {
                    transition(0);
                    if ((lockedEnemy.hp -= 20) <= 0) {
                        lockedEnemy.setAction(3);
                    }
                    else {
                        lockedEnemy.setAction(7);
                    }
                    lockedEnemy = null;
                    attackPhase = -1;
                    return;
                }
                return;
            }
            case 2: {
                layer = GameScreen.layers[9];
                // The counter rises once per 50 ms, so with frameCount 4 the column finishes after
                // about 400 ms and then puts the target back at targetY.
                if (attackCounter >= layer.frameCount << 1) {
                    transition(0);
                    if ((lockedEnemy.hp -= 20) <= 0) {
                        lockedEnemy.setAction(3);
                    }
                    else {
                        lockedEnemy.setAction(8);
                    }
                    lockedEnemy.sprite.y = lockedEnemy.y = targetY;
                    lockedEnemy = null;
                    attackPhase = -1;
                    return;
                }
                if (GameScreen2.lastFrameTime - stateStartTick > 50L) {
                    stateStartTick = GameScreen2.lastFrameTime;
                    ++attackCounter;
                }
                // the column grows for frameCount steps, then shrinks again
                count = ((attackCounter <= layer.frameCount) ? attackCounter : ((layer.frameCount << 1) - attackCounter));
                // Example: frameCount 4 and counter 6 give count 2, so the column top is baseY - 2
                // * anchorX and frames 0 and 1 are drawn.
                layer.y = baseY - count * layer.anchorX;
                layer.x = (short)(lockedEnemy.x + (lockedEnemy.width - layer.anchorY >> 1));
                // The target rides the column up 1 px per draw call while it grows and drops back
                // while it shrinks.
                lockedEnemy.sprite.y = (lockedEnemy.y -= ((attackCounter <= layer.frameCount) ? 1 : (-1)));
                int idx = 0;
                while (idx < count) {
                    layer.frame = (byte)idx;
                    layer.draw(graphics);
                    layer.y += layer.anchorX;
                    ++idx;
                }
                return;
            }
            case 3: {
                // For 3000 ms it drops at most one shot of type 55's index per 100 ms. Each starts
                // at the top of the view, near the midpoint of cameraX and viewRight with up to 63
                // px of jitter, and passes through tiles until it reaches the target's bottom.
                if (GameScreen2.lastFrameTime - stateStartTick < 3000L) {
                    if (GameScreen2.lastFrameTime - lastSpawnTick > 100L) {
                        attackDamage = (short)(lockedEnemy.y + lockedEnemy.height);
                        final Enemy zombie;
                        zombie = create(attackCounter, true, false);
                        attackDamage = -32000;
                        zombie.x = (GameScreen.cameraX + GameScreen.viewRight >> 1) + random.nextInt() % 64;
                        zombie.y = GameScreen.cameraY;
                        GameScreen.addUnit((byte) 0, zombie);
                        lastSpawnTick = GameScreen2.lastFrameTime;
                    }
                    return;
                }
                transition(0);
                // This phase deals no direct damage; only the dropped shots hurt the target.
                if (lockedEnemy.hp > 0) {
                    lockedEnemy.setAction(9);
                }
                lockedEnemy = null;
                attackPhase = -1;
            }
            default: {}
        }
    }
    
    static void loadAll(DataInputStream stream) throws Exception {
        if (!GameScreen.needReload) {
            // Without a reload it skips the id list: a count followed by that many 2-byte ids.
            stream.skipBytes(stream.readShort() << 1);
            return;
        }
        Enemy.typeIds = new short[stream.readShort()];
        frameDelays = new short[typeIds.length][];
        frameData = new byte[typeIds.length][];
        frameTiles = new int[typeIds.length][][];
        int count = typeIds.length;
        // Unread slots hold 32767, so indexOfType cannot match them while later types are still
        // loading.
        while (--count >= 0) {
            typeIds[count] = 32767;
        }
        int index = 0;
        Game.openPak("/obj.pak");
        while (index < typeIds.length) {
            short id;
            typeIds[index] = (id = stream.readShort());
            // Steps the pak forward until its current entry is this type's id, then parses that
            // entry.
            while (id != Game.currentId) {
                Game.advance();
            }
            loadData(id, index, Game.nextEntry());
            ++index;
        }
        Game.closePak();
    }
    
    /**
     * Writes kind and position, then only the fields restoreState reads for the group. Other
     * groups store nothing more.
     */
    void saveState(DataOutputStream stream) throws Exception {
        stream.writeShort(kind);
        stream.writeShort(x);
        stream.writeShort(y);
        switch (kind >> 5) {
            case 2: {
                stream.writeBoolean(reversed);
                stream.writeShort(pendingMask);
                stream.writeShort(chargeCount);
                stream.writeShort(attackCount);
                stream.writeShort(bonus);
                break;
            }
            case 3: {
                stream.writeBoolean(reversed);
                stream.writeBoolean(state == 3);
                stream.writeShort(position);
                break;
            }
            case 5:
            case 6:
            case 10:
            case 11: {
                stream.writeByte(state);
                stream.writeByte(prevState);
                stream.writeShort(position);
                break;
            }
            case 9: {
                stream.writeByte(state);
                break;
            }
        }
    }
}
