/*
 * Runs the game's single 128×128 canvas as a state machine keyed on screenState. render draws and
 * advances the current state every frame, while keyPressed, keyReleased and commandAction change
 * that state in response to input. At startup the code shows splash images and loads the shared
 * graphics pack. After that, runLoadStep tears down the previous scene one step per frame and
 * builds either the main menu or a level from the level pack. During play, render moves every
 * actor list, steers the camera and checks trigger boxes, and renderWorld draws the layers,
 * actors, scenery and HUD. Settings and high scores persist in the record "hrrcfg" and level
 * progress in "hrrsv", and nearly all state is static and shared by these methods.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Relies on GameScreen2 for lastFrameTime, sound and key mapping, and handles its own Ok and Back
 * commands.
 */
class GameScreen extends GameScreen2 implements CommandListener {

    /**
     * Actor the camera centres on while cameraMode is 0 during the cutscene in state 11; set back
     * to null when the cutscene ends.
     */
    static Enemy currentActor;
    /**
     * Seven actor lists indexed by role. Each list keeps unitCounts[i] live entries at the front,
     * with spare slots after them. render updates each list with its own method, and renderWorld
     * draws lists 6 down to 0.
     */
    static Enemy[][] actorLists;
    /**
     * HUD and menu sprites. During play, slot 0 is the HUD bar, slot 1 the stage icon, and slots
     * 2–6 the five pendingMask icons. In the menu, slot 0 is the background, slot 1 the overlay
     * and slot 2 the cursor.
     */
    static Sprite[] layers;
    /**
     * True only when the "hrrsv" record reads back with a positive stage byte. When false, the
     * main menu omits its first entry and menu indices are shifted by one.
     */
    static boolean hasSaveData;
    /**
     * While true, camera mode 1 leaves cameraY where it is; every level load resets it to false.
     */
    static boolean lockCamera;
    /**
     * Set by keyPressed and cleared by keyReleased in the main menu; commandAction passes OK to
     * the settings menu only while it is clear.
     */
    static boolean keyHeld;
    /**
     * When true, the next load frees and reloads level frames, scenery and enemy tables; when
     * false those are reused and only actors and layers are read again.
     */
    static boolean needReload;
    /**
     * Chooses which build branch runLoadStep runs from step 100: the main menu when true, a level
     * when false.
     */
    static boolean menuMode;
    static boolean musicOn;
    /**
     * renderWorld redraws the HUD strip below the play area only on frames where this is set, then
     * clears it; a level load sets it.
     */
    static boolean flashPending;
    /**
     * False while the main menu shows only its background; in that case the first key or command
     * just opens the menu.
     */
    static boolean menuOpen;
    static boolean soundOn;
    /**
     * Set once cheatCode has been typed in the main menu; it lets key 35 toggle damageOn and key
     * 42 jump to the level result.
     */
    static boolean cheatUnlocked;
    static boolean vibrationOn;
    static boolean damageOn;
    /**
     * Step of the state-11 cutscene. Even steps perform one action and advance at once; odd steps
     * wait until one second has passed since stateTimer.
     */
    static byte animStep;
    /**
     * Number of cheatCode entries matched in a row so far.
     */
    static byte cheatIndex;
    /**
     * Number of the last splash image that loaded; the main menu reuses "/sp<spriteSet>.bin" as
     * its background.
     */
    static byte spriteSet;
    /**
     * 0 centres the view on currentActor; 1 follows the player at no more than 16 pixels per frame
     * on each axis.
     */
    static byte cameraMode;
    /**
     * Number of the next splash image that state 0 tries to load.
     */
    static byte spriteIndex;
    /**
     * Stage value written by saveProgress; loadProgress stores the byte read minus one.
     * renderWorld shows the stage icon frame savedStage + 1.
     */
    static byte savedStage;
    static Menu[] menus;
    /**
     * Stream held open across several frames while a pack is read one piece per frame; it is
     * closed and nulled once reading finishes.
     */
    static DataInputStream resourceStream;
    /**
     * Loaded sprite sheets, parallel to frameIds. The first frameCount entries are the shared
     * graphics and level frames follow them.
     */
    static SpriteSheet frames[];
    /**
     * Frame time of the last checkpoint save; the same checkpoint saves again only after 60 000 ms
     * have passed.
     */
    static long lastSaveTime;
    /**
     * Scenery animation advances at most once every 50 ms; this holds the time of the last
     * advance.
     */
    static long lastSceneryTime;
    /**
     * Frame time when the current play session started; total play time is elapsedTime +
     * lastFrameTime − sessionStart.
     */
    static long sessionStart;
    static long elapsedTime;
    /**
     * Timestamp for the splash delay and the cutscene waits; in state 0 a value of zero means the
     * delay has not started yet.
     */
    static long stateTimer;
    /**
     * Sequence of mapped key codes that unlocks the cheats when typed in the open main menu.
     */
    static int[] cheatCode = {49, 51, 48, 49, 51, 48};
    /**
     * Number of shared frames from gr.pak; level frames occupy indices from here up to
     * frameIds.length − 1.
     */
    static int frameCount;
    static int[] highScores;
    /**
     * 1-based number of the last checkpoint saved. It is set to −1 after a level load so the first
     * checkpoint reached always saves.
     */
    static int lastCheckpoint;
    /**
     * The value 0xffffff means no fill, so the play area is left to the layers.
     */
    static int backgroundColor;
    /**
     * Right end x of the progress line in pixels, from 0 to 126, not a percentage.
     */
    static int progressPercent;
    /**
     * Frame index during startup, then the runLoadStep stage: 0–8 tear down, 100 and up build, and
     * 1024 means done.
     */
    static int loadStep;
    /**
     * Bit i set means menus[i] is active, and bit 0x40 shows the overlay. The same field is also a
     * frame counter while loading, the score during name entry, and the state that state 12
     * switches to.
     */
    static int openMenus;
    /**
     * 0 splash, 1 shared pack, 2 main menu, 3 play, 4 pause menu, 5 load from save, 6 name entry,
     * 7 menu without resume, 8 level result, 9 final result, 10 loading, 11 cutscene, 12 one world
     * frame, then the state held in openMenus.
     */
    static int screenState;
    /**
     * Number of scenery sprites in objects.
     */
    static short layerCount;
    /**
     * Top-left corner of the 128×112 play view in map pixels; viewRight and viewBottom are the
     * opposite edges and are used for culling.
     */
    static int cameraX;
    static int viewRight;
    static int cameraY;
    static int viewBottom;
    /**
     * The player actor, read first from the level data and kept outside actorLists.
     */
    static Enemy player2;
    /**
     * Pause-menu labels from gm.bin; entry 0 is the menu title and entry 1 the name-entry title.
     */
    static String[] menuLabels;
    static String highScoreNames[];
    /**
     * Texts from gm.bin: entries 0–3 for the level result, 5–8 for the final result, and 9 for the
     * final prompt.
     */
    static String hudLabels[];
    /**
     * Trigger boxes stored as left, top, right, bottom quadruples. The last box ends the level and
     * every earlier one is a checkpoint.
     */
    static short triggerData[];
    /**
     * Live entry count for each of the seven actor lists.
     */
    static short unitCounts[];
    static short frameIds[];
    static short currentLevel;
    /**
     * Highest level reached; the level menu offers levels 0 to maxLevel.
     */
    static short maxLevel;
    /**
     * Scenery sprites, drawn and animated only when they overlap the view.
     */
    static Sprite[] objects;
    /**
     * Drawn behind all actors.
     */
    static Sprite2 backLayer;
    static Sprite2 frontLayer;
    /**
     * Its mapWidth and mapHeight set the camera limits, and it is drawn over the actors and
     * scenery.
     */
    static Sprite2 mapLayer;
    /**
     * Far layer, scrolled in proportion to the camera for parallax.
     */
    static Sprite2 scrollLayer;

    static {
        // The four-entry arrays hold the high-score table and the seven-entry ones the actor
        // lists; a reload is pending from the start.
        damageOn = true;
        highScoreNames = new String[4];
        highScores = new int[4];
        unitCounts = new short[7];
        actorLists = new Enemy[7][];
        layers = new Sprite[4];
        needReload = true;
    }

    /**
     * Reads the menu string table only for its default high-score names, loads the settings, and
     * starts in state 0.
     */
    GameScreen()
            throws Exception {
        super(false);
        DataInputStream stream = new DataInputStream(Game.instance.getClass().getResourceAsStream("/mn.bin"));
        String strings[] = Game.readStringArray(stream);
        stream.close();
        loadSettings(strings);
        addCommand(Menu.ok);
        addCommand(Menu.back);
        setCommandListener(this);
        screenState = 0;
        // Seeds the shared random source so each run differs.
        Enemy.random.setSeed(System.currentTimeMillis());
    }

    /**
     * Inserts at the first rank whose score is strictly lower, shifts lower ranks down and drops
     * the fourth. Example: with 80, 68, 55, 32, a score of 60 gives 80, 68, 60, 55. A tie goes
     * below the existing entry, and a score not above the current fourth-place score is not
     * inserted.
     */
    static void insertHighScore(String name, int score) {
        for (int j = 0; j < 4; j++) {
            if (score > highScores[j]) {
                // Moves 3 − j entries down one slot so the old fourth entry falls off the end.
                System.arraycopy(highScores, j, highScores, j + 1, 3 - j);
                System.arraycopy(highScoreNames, j, highScoreNames, j + 1, 3 - j);
                highScoreNames[j] = name;
                highScores[j] = score;
                break;
            }
        }

    }

    /**
     * Appends unit to the list. unitCounts is incremented first, so count is the old size and also
     * the index of the new slot. When the array is full it grows by four slots; for example, 24
     * used of 24 becomes 25 of 28.
     */
    static void addUnit(byte list, Enemy unit) {
        Enemy units[] = actorLists[list];
        short count = unitCounts[list]++;
        if (count == units.length) {
            Enemy grown[] = new Enemy[count + 4];
            System.arraycopy(units, 0, grown, 0, count);
            actorLists[list] = units = grown;
        }
        units[count] = unit;
    }

    /**
     * Reads the level short and then the stage byte. Any failure, including a missing record,
     * counts as no save.
     */
    static void loadSaveFlag() {
        hasSaveData = false;
        try {
            DataInputStream rms = Game.readRecord("hrrsv");
            rms.readShort();
            hasSaveData = rms.readByte() > 0;
            rms.close();
        } catch (Exception e) {
            hasSaveData = false;
        }
    }

    /**
     * Soft-key handler dispatched by state. Any exception is swallowed, which leaves the state as
     * it was at the failing point.
     */
    public void commandAction(Command command, Displayable displayable) {
        try {
            switch (screenState) {
                case 0:
                    // Backdates stateTimer past the 100 ms splash delay so the next frame loads
                    // the next image at once.
                    stateTimer = GameScreen2.lastFrameTime - 100L - 1L;
                    break;

                case 2:
                    // Bit 0 means the main menu is in front.
                    if ((openMenus & 1) != 0) {
                        if (!menuOpen) {
                            menuOpen = true;
                            break;
                        }
                        if (command.getCommandType() == Command.BACK) {
                            menuOpen = false;
                            break;
                        }
                        if (command.getCommandType() == Command.OK) {
                            // without a save the "continue" entry is missing, so shift the index
                            int i = menus[0].selected + (hasSaveData ? 0 : 1);
                            // Index 0 continues from the save, 1–5 open the submenu whose bit is 1
                            // << i, and 6 exits. Example: without a save, picking the first
                            // visible entry gives i = 1 and opens the level menu.
                            switch (i) {
                                default:
                                    break;

                                case 0:
                                    screenState = 5;
                                    // Goes through state 5 so that the level build ends with
                                    // loadProgress restoring the save.
                                    currentLevel = Game.readRecord("hrrsv").readShort();
                                    needReload = true;
                                    GameScreen2.stopSound(0);
                                    Game.startLoading(false);
                                    break;

                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    openMenus = 1 << i;
                                    break;

                                case 6:
                                    Game.exitGame();
                                    break;
                            }
                        }
                        break;
                    }
                    // Bit 1 means the level menu, menus[1], is in front.
                    if ((openMenus & 2) != 0) {
                        if (command.getCommandType() == Command.BACK) {
                            openMenus = 1;
                            break;
                        }
                        if (command.getCommandType() == Command.OK) {
                            int j = menus[1].selected;
                            // Every entry but the last starts that level. Choosing the last copies
                            // its text into slot 1 and cuts the list to two items.
                            if (j < menus[1].itemCount - 1) {
                                currentLevel = (short) menus[1].selected;
                                // A fresh start uses stage 3 and clears the score counters and the
                                // icon mask.
                                savedStage = 3;
                                Enemy.bonus = 0;
                                Enemy.attackCount = 0;
                                Enemy.pendingMask = 0;
                                GameScreen2.stopSound(0);
                                screenState = 10;
                                needReload = true;
                                Game.startLoading(false);
                            } else {
                                menus[1].items[1] = menus[1].items[j];
                                menus[1].itemCount = 2;
                                menus[1].selected = 1;
                                menus[1].scroll = 0;
                            }
                            break;
                        }
                    }
                    // Menus 3–5 (bits 3, 4 and 5) have no actions, so any command returns to the
                    // main menu.
                    if ((openMenus & 0x38) != 0) {
                        openMenus = 1;
                        break;
                    }
                    // Settings menu. Back copies its toggles into the settings and applies them to
                    // the sound; OK toggles the current item through handleKey(1).
                    if ((openMenus & 4) != 0) {
                        if (command.getCommandType() == Command.BACK) {
                            musicOn = menus[2].flags[0];
                            soundOn = menus[2].flags[1];
                            if (menus[2].flags.length > 2) {
                                vibrationOn = menus[2].flags[2];
                            }
                            openMenus = 1;
                            GameScreen2.syncSound();
                            break;
                        }
                        if (command.getCommandType() == Command.OK && !keyHeld) {
                            keyHeld = true;
                            menus[2].handleKey(1);
                            keyHeld = false;
                        }
                    }
                    break;

                // During play, any command opens the pause menu.
                case 3:
                    showTitleMenu();
                    screenState = 4;
                    break;

                // Back resumes play; the case then falls through so that OK is handled the same
                // way as in state 7.
                case 4:
                    if (command.getCommandType() == Command.BACK) {
                        screenState = 3;
                    }
                    // fall through

                case 7:
                    if (command.getCommandType() == Command.OK) {
                        handleMenuCommand();
                    }
                    break;

                // Name entry. Back sends key 2 to the name menu; OK records the typed name with
                // the score held in openMenus. Then state 12 draws one frame and switches to state
                // 10.
                case 6:
                    if (command.getCommandType() == Command.BACK) {
                        menus[1].handleKey(2);
                    }
                    if (command.getCommandType() == Command.OK) {
                        insertHighScore(menus[1].items[0], openMenus);
                        screenState = 12;
                        openMenus = 10;
                        Game.startLoading(true);
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Turns menus[0] into a four-line text panel. With hasChanged, it shows two fixed labels, the
     * charge count over the size of list 5, and the play time as h:m:s without zero padding.
     * Otherwise it shows the four final texts. Example: 3 725 000 ms is 3725 s, which gives
     * "1:2:5".
     */
    static void showResult(boolean hasChanged) {
        Menu menu = menus[0];
        menu.setType(4);
        menu.itemCount = 0;
        menu.title = "";
        menu.align = 2;
        menu.width = 90;
        if (hasChanged) {
            int time = (int) (elapsedTime / 1000L);
            int fastest = time / 3600;
            time -= fastest * 3600;
            int fastest2 = time / 60;
            time -= fastest2 * 60;

            String s = hudLabels[3] + fastest + ":" + fastest2 + ":" + time;
            menu.addItem(hudLabels[0]);
            menu.addItem(hudLabels[1]);
            menu.addItem(hudLabels[2] + Enemy.chargeCount + "/" + unitCounts[5]);
            menu.addItem(s);
        } else {
            menu.addItem(hudLabels[5]);
            menu.addItem(hudLabels[6]);
            menu.addItem(hudLabels[7]);
            menu.addItem(hudLabels[8]);
        }
        menu.layout();
    }

    /**
     * Fills menus[0] as the pause menu with two entries, plus a third unless in state 7. The
     * second entry is preselected and the width is capped at the screen width.
     */
    static void showTitleMenu() {
        loadSaveFlag();
        Menu menu = menus[0];
        menu.itemCount = 0;
        menu.selected = 1;
        menu.addItem(menuLabels[2]);
        menu.addItem(menuLabels[4]);
        if (screenState != 7) {
            menu.addItem(menuLabels[3]);
        }
        menu.layout();
        if (menu.maxWidth > 128) {
            menu.maxWidth = 128;
        }
    }

    /**
     * Per-frame driver that draws and advances the current state. Any Throwable is swallowed, so a
     * failing frame is simply skipped.
     */
    void render(Graphics graphics) {
        try {
            // Resets the clip, because renderWorld narrows it and the previous frame may have left
            // it narrowed.
            graphics.setClip(0, 0, 128, 128);
            switch (screenState) {
                case 0:
                    // The first frame in state 0 only starts the timer; each image then stays up
                    // for at least 100 ms unless skipped.
                    if (stateTimer == 0L) {
                        stateTimer = GameScreen2.lastFrameTime;
                        break;
                    }
                    if (GameScreen2.lastFrameTime - stateTimer <= 100L) {
                        break;
                    }
                    try {
                        // Loads splash image number spriteIndex, centres it, and restarts the
                        // delay. When the image cannot be opened, the catch block moves on to the
                        // graphics pack.
                        DataInputStream stream = new DataInputStream("L".getClass().getResourceAsStream("/sp" + spriteIndex + ".bin"));
                        SpriteSheet frame = SpriteSheet.load((short) 0, stream);
                        stream.close();
                        (layers[0] = new Sprite(frame, frame.originX, frame.originY)).setPosition(128 - frame.originX >> 1, 128 - frame.originY >> 1);

                        spriteSet = spriteIndex;
                        spriteIndex++;
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 128, 128);
                        drawProgress(graphics);
                        stateTimer = System.currentTimeMillis();
                    } catch (Exception ignored) {
                        // no further splash image: start reading the shared graphics pack
                        resourceStream = new DataInputStream("L".getClass().getResourceAsStream("/gr.pak"));
                        // The pack starts with a frame count and a directory of ids, each followed
                        // by eight skipped bytes. The frames themselves are read one per frame in
                        // state 1.
                        frameIds = new short[frameCount = resourceStream.readInt()];
                        frames = new SpriteSheet[frameCount];
                        for (loadStep = 0; loadStep < frameCount; loadStep++) {
                            frameIds[loadStep] = (short) resourceStream.readInt();
                            resourceStream.skipBytes(8);
                        }

                        screenState = 1;
                        loadStep = 0;
                    }
                    break;

                case 1:
                    if (loadStep < frameCount) {
                        frames[loadStep] = SpriteSheet.load(frameIds[loadStep], resourceStream);
                        // Example: with 63 frames, after the 21st the line reaches 126 × 21 / 63 =
                        // 42 pixels.
                        progressPercent = 126 * ++loadStep / frameCount;
                        drawProgress(graphics);
                    } else {
                        resourceStream.close();
                        resourceStream = null;
                        // Shared graphics are ready, so loading continues through runLoadStep in
                        // state 10.
                        screenState = 10;
                        Game.startLoading(true);
                    }
                    break;

                // One runLoadStep stage per frame keeps the progress line moving between stages.
                case 10:
                case 5:
                    runLoadStep(graphics);
                    drawProgress(graphics);
                    break;

                // Main menu: the background, then only the open menu with the highest bit, then
                // the overlay while bit 0x40 is set.
                case 2:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 128);
                    layers[0].draw(graphics);
                    if (menuOpen) {
                        for (int i = 6; --i >= 0; ) {
                            if ((openMenus & 1 << i) != 0) {
                                menus[i].render(graphics);
                                break;
                            }
                        }
                    }

                    if ((openMenus & 0x40) != 0) {
                        layers[1].draw(graphics);
                    }
                    break;

                // Menu and result states draw the world without updating it, with menus[0] on top;
                // state 9 also prints hudLabels[9] at the bottom edge.
                case 4:
                case 9:
                case 8:
                case 7:
                    renderWorld(graphics);
                    menus[0].render(graphics);
                    if (screenState == 9) {
                        graphics.setColor(menus[0].highlightColor);
                        graphics.setClip(0, 0, 128, 128);
                        graphics.drawString(hudLabels[9], 64, 128 - graphics.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
                    }
                    break;

                case 6:
                    menus[1].render(graphics);
                    break;

                // Shows the world for one frame before switching to the state stored in openMenus,
                // such as 10 or 5.
                case 12:
                    renderWorld(graphics);
                    screenState = openMenus;
                    break;

                // Cutscene. Step 0 toggles the actor, step 2 moves the camera to the list-6 actor
                // indexed by rangeMax, step 4 flips its state between 0 and 5, and step 6 ends the
                // cutscene. Each odd step waits one second, and the world keeps updating by
                // falling through into state 3.
                case 11:
                    if (GameScreen2.lastFrameTime - stateTimer > 1000L && (animStep & 1) == 1) {
                        animStep = (byte) (animStep + 1);
                    }
                    switch (animStep) {
                        case 0:
                            currentActor.toggleActive();
                            animStep = (byte) (animStep + 1);
                            stateTimer = GameScreen2.lastFrameTime;
                            break;

                        case 2:
                            currentActor = actorLists[6][currentActor.rangeMax];
                            cameraMode = 0;
                            animStep = (byte) (animStep + 1);
                            stateTimer = GameScreen2.lastFrameTime;
                            break;

                        case 4:
                            currentActor.changeState(currentActor.state != 0 ? 0 : 5);
                            animStep = (byte) (animStep + 1);
                            stateTimer = GameScreen2.lastFrameTime;
                            break;

                        case 5:
                            // While an actor with kind >> 5 equal to 10 is not in state 0, the
                            // timer is pinned 333 ms back, so step 5 never reaches its one-second
                            // wait and holds.
                            if (currentActor.kind >> 5 == 10 && currentActor.state != 0) {
                                stateTimer = GameScreen2.lastFrameTime - 333L;
                            }
                            break;

                        case 6:
                            // Returns to play with the player-following camera, snapping x at
                            // once.
                            screenState = 3;
                            currentActor = null;
                            cameraMode = 1;
                            cameraX = computePlayerX();
                            break;

                        default:
                            break;
                    }
                    // fall through

                case 3:
                    // Gameplay tick, which also runs under the cutscene. Walking each list from
                    // the end means a removeUnit during the walk only shifts entries that were
                    // already updated.
                    Enemy actors[] = actorLists[6];
                    for (int k = unitCounts[6]; --k >= 0; ) {
                        actors[k].moveBounded();
                    }
                    player2.tick();
                    switch (cameraMode) {
                        case 0:
                            // Centres the actor and clamps the view to the map. Example: actor x
                            // 40 gives −24, which clamps to 0.
                            cameraX = currentActor.x - 64;
                            cameraX = cameraX <= 0 ? 0 : cameraX;
                            cameraX = cameraX + 128 <= mapLayer.mapWidth ? cameraX : mapLayer.mapWidth - 128;
                            cameraY = computeCameraY(currentActor.y);
                            break;

                        case 1:
                            // Moves at most 16 pixels per frame toward the target, so a 40-pixel
                            // jump takes three frames: 16, 16, then 8.
                            int oldX = cameraX;
                            cameraX = computePlayerX();
                            if (Math.abs(cameraX - oldX) > 16) {
                                cameraX = oldX < cameraX ? oldX + 16 : oldX - 16;
                            }
                            if (!lockCamera) {
                                int oldY = cameraY;
                                cameraY = computeCameraY(player2.y);
                                if (Math.abs(cameraY - oldY) > 16) {
                                    cameraY = oldY < cameraY ? oldY + 16 : oldY - 16;
                                }
                            }
                            break;
                    }
                    viewRight = cameraX + 128;
                    // The view is 112 rows high because the bottom 16 rows of the 128 belong to
                    // the HUD.
                    viewBottom = cameraY + 112;
                    // The player hitbox is 11 × 30, starting 10 pixels right of x; the trigger
                    // test below uses the same box.
                    player2.sprite.setBounds(10, 0, 11, 30);
                    // Each list gets its own update method, always in this order: 5, 2, 0, 3, 4,
                    // 1.
                    actors = actorLists[5];
                    for (int i1 = unitCounts[5]; --i1 >= 0; ) {
                        actors[i1].updateAi();
                    }
                    actors = actorLists[2];
                    for (int j1 = unitCounts[2]; --j1 >= 0; ) {
                        actors[j1].updateSpawner();
                    }
                    actors = actorLists[0];
                    for (int k1 = unitCounts[0]; --k1 >= 0; ) {
                        actors[k1].updateMove();
                    }
                    actors = actorLists[3];
                    for (int l1 = unitCounts[3]; --l1 >= 0; ) {
                        actors[l1].pickup();
                    }
                    actors = actorLists[4];
                    for (int i2 = unitCounts[4]; --i2 >= 0; ) {
                        actors[i2].updateVisibility();
                    }
                    actors = actorLists[1];
                    for (int j2 = unitCounts[1]; --j2 >= 0; ) {
                        actors[j2].followLeader();
                    }
                    int left = player2.x + 10;
                    int top = player2.y;
                    int right = left + 11;
                    int bottom = top + 30;
                    // The trigger scan stops at the first box the player overlaps, leaving i just
                    // past that box's four values.
                    int i = 0;
                    while (i < triggerData.length) {
                        int left2 = triggerData[i++];
                        int top2 = triggerData[i++];
                        int right2 = triggerData[i++];
                        int bottom2 = triggerData[i++];
                        if (!Game.intersects(left, top, right, bottom, left2, top2, right2, bottom2)) {
                            continue;
                        }
                        // the last trigger ends the level, the others are checkpoints
                        if (i == triggerData.length) {
                            // Adds this session's time first, because the result panel reads
                            // elapsedTime.
                            elapsedTime = elapsedTime + GameScreen2.lastFrameTime - sessionStart;
                            showResult(true);
                            screenState = 8;
                            if (soundOn) {
                                GameScreen2.stopSound(0);
                                GameScreen2.playSound(7);
                            }
                        } else {
                            // Gives the box's 1-based number; for example, the second box leaves i
                            // at 8, so index is 2.
                            int index = i >> 2;
                            // Saves on reaching a different checkpoint, or when standing in the
                            // same one more than 60 s after the last save.
                            if (lastCheckpoint != index || GameScreen2.lastFrameTime - lastSaveTime > 60000L) {
                                lastCheckpoint = index;
                                lastSaveTime = GameScreen2.lastFrameTime;
                                saveProgress();
                            }
                        }
                        break;
                    }
                    renderWorld(graphics);
                    break;

                default:
                    break;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Draws the world into the 128×112 view, back to front: optional fill, far layer, back layer,
     * actor lists, visible scenery, map layer, player, then front layer. Every translate is undone
     * by the end.
     */
    static void renderWorld(Graphics graphics) {
        if (flashPending) {
            flashPending = false;
            layers[0].draw(graphics);
            Sprite stageIcon = layers[1];
            stageIcon.frame = savedStage + 1;
            stageIcon.draw(graphics);
            // Draws an icon for each of bits 0–4 set in Enemy.pendingMask.
            for (int i = 5; --i >= 0; ) {
                if ((Enemy.pendingMask & 1 << i) != 0) {
                    layers[2 + i].draw(graphics);
                }
            }

            graphics.setColor(0xff0000);
            // The health bar width in pixels equals the player's hp.
            graphics.fillRect(20, 121, player2.hp, 5);
        }
        if (backgroundColor != 0xffffff) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, 128, 112);
        }
        // parallax offset of the far layer
        int scrollX = mapLayer.mapWidth - 128 == 0 ? 0 : (cameraX * (scrollLayer.mapWidth - 128)) / (mapLayer.mapWidth - 128);
        // Example: camera x 100 on a 528-wide map with a 228-wide far layer gives 100 × 100 / 400
        // = 25. A map exactly one screen wide or high uses 0, which avoids dividing by zero.
        int scrollY = mapLayer.mapHeight - 112 == 0 ? 0 : (cameraY * (scrollLayer.mapHeight - 112)) / (mapLayer.mapHeight - 112);
        graphics.translate(-scrollX, -scrollY);
        // Clips to the view in the far layer's coordinates, before that offset is undone and the
        // camera offset applied.
        graphics.clipRect(scrollX, scrollY, 128, 112);
        scrollLayer.draw(graphics);
        graphics.translate(scrollX, scrollY);
        graphics.translate(-cameraX, -cameraY);
        graphics.clipRect(cameraX, cameraY, 128, 112);
        backLayer.draw(graphics);
        for (int j = 7; --j >= 0; ) {
            Enemy actors[] = actorLists[j];
            for (int k = unitCounts[j]; --k >= 0;) {
                // Only actors flagged onScreen are drawn.
                if (actors[k].onScreen) {
                    actors[k].render(graphics);
                }
            }
        }

        int l = layerCount;
        // Scenery frames advance together at most once every 50 ms.
        boolean animate = GameScreen2.lastFrameTime - lastSceneryTime > 50L;
        if (animate) {
            lastSceneryTime = GameScreen2.lastFrameTime;
        }
        while (--l >= 0) {
            Sprite object = objects[l];
            // Culls by a box reaching anchorY to the right and anchorX down from the object's
            // position.
            if (Game.intersects(cameraX, cameraY, viewRight, viewBottom, object.x, object.y, object.x + object.anchorY, object.y + object.anchorX)) {
                if (animate)
                    object.nextFrame();
                object.draw(graphics);
            }
        }

        mapLayer.draw(graphics);
        if (player2.onScreen) {
            player2.render(graphics);
        }
        frontLayer.draw(graphics);
        // Undoes the camera translation so callers draw in screen coordinates again.
        graphics.translate(cameraX, cameraY);
    }

    /**
     * Redraws the background image if there is one, then the progress line at y 126 from x 1 to
     * progressPercent. layers is null between tear-down and rebuild, hence the check.
     */
    static void drawProgress(Graphics graphics) {
        if (layers != null && layers[0] != null) {
            layers[0].draw(graphics);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 125, 128, 3);
        graphics.setColor(0xff0000);
        graphics.drawLine(1, 126, progressPercent, 126);
    }

    /**
     * Searches from the end and returns −1 when id is absent. Example: ids {5, 9, 9} with id 9
     * gives 2, the last match.
     */
    static byte findFrameIndex(int id) {
        byte index = (byte) frameIds.length;
        do {
            index--;
        } while (index >= 0 && id != frameIds[index]);
        return index;
    }

    /**
     * Camera x that keeps the player k pixels from the left edge, clamped to the map. The pair (k,
     * l) depends on Enemy.alerted and on facing, and k + l is 128 in every case, so both clamps
     * meet the unclamped value. Example: on a 528-wide map, not alerted or reversed, x 300 gives
     * 295, and x 410 ≥ 405 gives 400.
     */
    static int computePlayerX() {
        int k;
        int l;
        if (Enemy.alerted) {
            if (player2.reversed) {
                k = 97;
                l = 31;
            } else {
                k = 0;
                l = 128;
            }
        } else if (player2.reversed) {
            k = 92;
            l = 36;
        } else {
            k = 5;
            l = 123;
        }
        if (player2.x <= k) {
            return 0;
        }
        if (player2.x >= mapLayer.mapWidth - l) {
            return mapLayer.mapWidth - 128;
        } else {
            return player2.x - k;
        }
    }

    /**
     * Works out to y − 56, keeping the point mid-view in the 112-row view, clamped to 0 through
     * mapHeight − 112. Alerted shifts the point 56 pixels down. Example: on a map 240 high, y 100
     * gives 44, and y 200 ≥ 184 gives 128.
     */
    static int computeCameraY(int i) {
        if (Enemy.alerted && i > 0) {
            i += 56;
        }
        int j = i <= 56 ? 0 : i > 0 ? -(i - 56) : 0;
        if (mapLayer.mapHeight - 56 <= i) {
            return mapLayer.mapHeight - 112;
        } else {
            return -j;
        }
    }

    /**
     * Maps the raw key code, then dispatches by state; exceptions are swallowed.
     */
    protected void keyPressed(int key) {
        try {
            key = GameScreen2.mapKey(key);
            switch (screenState) {
                default:
                    break;

                case 0:
                    stateTimer = GameScreen2.lastFrameTime - 100L - 1L;
                    break;

                case 2:
                    // Stays set until keyReleased, which holds back OK commands in the settings
                    // menu.
                    keyHeld = true;
                    if (!menuOpen) {
                        menuOpen = true;
                        break;
                    }
                    if (menuOpen) {
                        // A wrong key resets the match to 0 without testing that key against the
                        // first entry. The key that completes the sequence only shows the overlay.
                        if (!cheatUnlocked) {
                            if (cheatCode[cheatIndex] == key) {
                                cheatIndex++;
                            } else {
                                cheatIndex = 0;
                            }
                            if (cheatIndex == cheatCode.length) {
                                openMenus |= 0x40;
                                cheatUnlocked = true;
                                break;
                            }
                        }
                        // While the overlay shows, the next key only hides it.
                        if ((openMenus & 0x40) != 0) {
                            openMenus &= ~0x40;
                            break;
                        }
                        // The key goes to the open menu with the highest bit.
                        for (int l = 6; --l >= 0; ) {
                            if ((openMenus & 1 << l) != 0) {
                                menus[l].handleKey(key);
                                break;
                            }
                        }
                    }
                    break;

                case 3:
                    // Input is ignored while the player has no hp or is in state 8.
                    if (player2.hp > 0 && player2.state != 8 && screenState != 11) {
                        // Menu and cheat keys: 1 pauses, 4 and 56 set alerted, which moves the
                        // camera offsets until release, 35 toggles damage, and 42 jumps to the
                        // level result.
                        switch (key) {
                            default:
                                break;

                            case 1:
                                showTitleMenu();
                                screenState = 4;
                                break;

                            case 4:
                            case 56:
                                Enemy.alerted = true;
                                break;

                            case 35:
                                if (cheatUnlocked) {
                                    damageOn = !damageOn;
                                }
                                break;

                            case 42:
                                if (cheatUnlocked && key == 42) {
                                    elapsedTime = elapsedTime + GameScreen2.lastFrameTime - sessionStart;
                                    showResult(true);
                                    screenState = 8;
                                }
                                break;
                        }
                        // Player states 6 and 3 block movement keys. Each key sets its held flags
                        // and requests a transition, and keyReleased clears every flag.
                        if (player2.state == 6 || player2.state == 3) {
                            break;
                        }
                        switch (key) {
                            default:
                                break;

                            case 3:
                            case 50:
                                Enemy.actionHeld = true;
                                player2.transition(5);
                                break;

                            case 5:
                            case 52:
                                Enemy.rightHeld = true;
                                player2.transition(12);
                                break;

                            case 6:
                            case 54:
                                Enemy.leftHeld = true;
                                player2.transition(11);
                                break;

                            case 7:
                            case 53:
                                Enemy.hasCharged = true;
                                player2.transition(4);
                                break;

                            case 49:
                                Enemy.rightHeld = true;
                                Enemy.actionHeld = true;
                                player2.transition(5);
                                break;

                            case 51:
                                Enemy.leftHeld = true;
                                Enemy.actionHeld = true;
                                player2.transition(5);
                                break;

                            case 55:
                                player2.transition(13);
                                break;
                        }
                    }
                    break;

                case 7:
                case 4:
                    menus[0].handleKey(key);
                    break;

                case 6:
                    menus[1].handleKey(key);
                    break;

                case 8:
                    // Any key on the level result moves on. Levels run from 0 to 10, and after the
                    // last one the final panel shows in state 9.
                    currentLevel++;
                    if (currentLevel < 11) {
                        screenState = 10;
                        needReload = true;
                        layers[1].setPosition(0, 128);
                        Game.startLoading(false);
                    } else {
                        showResult(false);
                        screenState = 9;
                    }
                    break;

                case 9:
                    needReload = true;
                    // The score is 7 per attack plus 3 per bonus; for example, 5 and 4 give 47. It
                    // is kept in openMenus for name entry, which happens only when it beats the
                    // fourth high score.
                    openMenus = (7 * Enemy.attackCount + 3 * Enemy.bonus);
                    if (openMenus > highScores[3]) {
                        screenState = 6;
                    } else {
                        screenState = 10;
                        Game.startLoading(true);
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    protected void keyReleased(int key) {
        try {
            // The key value is not used here; every flag is cleared on any release.
            GameScreen2.mapKey(key);
            switch (screenState) {
                case 2:
                    keyHeld = false;
                    break;

                case 3:
                    if (player2.hp > 0 && player2.state != 8 && screenState != 11) {
                        // Releasing a direction while the player is in state 1 requests transition
                        // 8.
                        if ((Enemy.rightHeld || Enemy.leftHeld) && player2.state == 1) {
                            player2.transition(8);
                        }
                        Enemy.leftHeld = false;
                        Enemy.rightHeld = false;
                        Enemy.alerted = false;
                        Enemy.actionHeld = false;
                        Enemy.hasCharged = false;
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads "hrrcfg" in the order saveSettings writes it, with the score ranks from 3 down to 0.
     * On any failure, even partway through, every field is reset to the defaults: level 0, all
     * options on, and four default names with scores 80, 68, 55 and 32.
     */
    static void loadSettings(String[] defaults) {
        try {
            DataInputStream record = Game.readRecord("hrrcfg");
            maxLevel = record.readShort();
            soundOn = record.readBoolean();
            vibrationOn = record.readBoolean();
            musicOn = record.readBoolean();
            for (int i = 4; --i >= 0; ) {
                highScoreNames[i] = record.readUTF();
                highScores[i] = record.readInt();
            }

            return;
        } catch (Exception ignored) {
        }
        maxLevel = 0;
        soundOn = true;
        vibrationOn = true;
        musicOn = true;
        highScoreNames[0] = defaults[2];
        highScoreNames[1] = defaults[3];
        highScoreNames[2] = defaults[4];
        highScoreNames[3] = defaults[5];
        highScores[0] = 80;
        highScores[1] = 68;
        highScores[2] = 55;
        highScores[3] = 32;
    }

    /**
     * Applies a save on top of freshly loaded level data and must read exactly what saveProgress
     * wrote. Lists 6–4 are restored into their existing entries, so the saved counts must not
     * exceed those loaded for the level. List 3 is rebuilt from the stream.
     */
    static void loadProgress()
            throws Exception {
        DataInputStream rms = Game.readRecord("hrrsv");
        rms.readShort();
        // saveProgress wrote savedStage, so after a load the stage is one lower.
        savedStage = (byte) (rms.readByte() - 1);
        for (int k = 6; k > 3; k--) {
            Enemy actors[] = actorLists[k];
            short count = rms.readShort();
            while (--count >= 0) {
                actors[count].restoreState(rms);
            }
        }

        // Frees the old entries of list 3 before replacing them; the array grows only when the
        // saved count exceeds it.
        Game.releaseArray(actorLists[3], 2);
        short count3 = unitCounts[3] = rms.readShort();
        if (count3 > actorLists[3].length) {
            actorLists[3] = new Enemy[count3];
        }
        for (Enemy actors[] = actorLists[3]; --count3 >= 0; ) {
            actors[count3] = Enemy.readEnemy(rms);
        }

        player2.restoreState(rms);
        elapsedTime = rms.readLong();
        // The session restarts now, with elapsedTime carrying the saved time.
        sessionStart = GameScreen2.lastFrameTime;
        rms.close();
    }

    /**
     * Incremental loader, called once per frame in states 10 and 5. Steps 0–8 free the previous
     * scene, and steps from 100 build the menu or a level according to menuMode. Most calls end
     * with a garbage collection and a 20 ms sleep; steps 8 and 2 without a player return before
     * that.
     */
    static void runLoadStep(Graphics gr)
            throws Exception {
        progressPercent = 0;
        switch (loadStep) {
            case 0:
                drawProgress(gr);
                SpriteSheet.resetBuffers();
                triggerData = null;
                Game.releaseArray(menus, 3);
                menus = null;
                Game.releaseArray(layers, 1);
                layers = null;
                progressPercent = 1;
                loadStep++;
                break;

            case 1:
                Game.releaseArray(hudLabels, 0);
                hudLabels = null;
                Game.releaseArray(menuLabels, 0);
                menuLabels = null;
                progressPercent = 2;
                loadStep++;
                break;

            case 2:
                // With no player there is no level to free, so steps 2–5 are skipped.
                if (player2 == null) {
                    progressPercent = 7;
                    loadStep = 6;
                    return;
                }
                // Drops the leader link before release.
                player2.leader = null;
                player2.release();
                player2 = null;
                mapLayer.release();
                backLayer.release();
                scrollLayer.release();
                if (frontLayer != null) {
                    frontLayer.release();
                }
                frontLayer = null;
                scrollLayer = null;
                backLayer = null;
                mapLayer = null;
                progressPercent = 3;
                loadStep++;
                break;

            case 3:
                for (int k = 7; --k >= 0; ) {
                    Game.releaseArray(actorLists[k], 2);
                    actorLists[k] = null;
                }

                progressPercent = 5;
                loadStep++;
                break;

            case 4:
                // Scenery is freed only when it will be reloaded.
                if (needReload) {
                    Game.releaseArray(objects, 1);
                    objects = null;
                }
                progressPercent = 6;
                loadStep++;
                break;

            case 5:
                Enemy.lockedEnemy = null;
                Enemy.target = null;
                progressPercent = 7;
                loadStep++;
                break;

            case 6:
                if (needReload) {
                    Enemy.clearTables();
                }
                progressPercent = 10;
                loadStep++;
                break;

            case 7:
                // With a reload pending, step 8 frees level frames from index frameCount upward,
                // counting in openMenus. Otherwise loadStep jumps to 100, and that build step runs
                // later in this same call.
                if (needReload && frames != null) {
                    openMenus = frameCount;
                    loadStep++;
                    break;
                }
                progressPercent = 25;
                loadStep = 100;
                break;

            case 8:
                // unload the level frames that follow the shared ones
                if (openMenus < frameIds.length) {
                    if (frames[openMenus] != null) {
                        frames[openMenus].unload();
                    }
                    frames[openMenus] = null;
                    openMenus++;
                    // Moves the line from 8% to 20% of 126. Example: with 10 level frames, after 5
                    // it is 126 × (8 + 6) / 100 = 17.
                    progressPercent = 126 * (8 + 12 * (openMenus - frameCount) / (frameIds.length - frameCount)) / 100;
                } else {
                    progressPercent = 25;
                    loadStep = 100;
                }
                return;

            default:
                break;
        }
        if (menuMode) {
            switch (loadStep) {
                case 100: {
                    loadSaveFlag();
                    menuOpen = false;
                    // The menu background is the last splash image shown at startup.
                    DataInputStream in = new DataInputStream(Game.instance.getClass().getResourceAsStream("/sp" + spriteSet + ".bin"));
                    layers = new Sprite[3];
                    SpriteSheet frame;
                    (layers[0] = (frame = SpriteSheet.load((short) 0, in)).createSprite()).setPosition(128 - frame.originX >> 1, 128 - frame.originY >> 1);
                    in.close();
                    progressPercent = 45;
                    loadStep++;
                    break;
                }

                case 101: {
                    // Entry 0 of menu.pak holds the overlay frame and then the cursor frame.
                    DataInputStream in = Game.seekEntry("/menu.pak", 0);
                    SpriteSheet frame;
                    (layers[1] = (frame = SpriteSheet.load((short) 0, in)).createSprite()).setPosition(128 - frame.originX >> 1, 128 - frame.originY >> 1);
                    layers[2] = SpriteSheet.load((short) 1024, in).createSprite();
                    in.close();
                    progressPercent = 65;
                    loadStep++;
                    break;
                }

                case 102: {
                    DataInputStream in = new DataInputStream(Game.instance.getClass().getResourceAsStream("/mn.bin"));
                    // The leading string table is read only to get past it to the colours and
                    // font.
                    Game.releaseArray(Game.readStringArray(in), 0);
                    int backColor = in.readInt();
                    int highlightColor = in.readInt();
                    int borderColor = in.readInt();
                    int textColor = in.readInt();
                    Font font = Font.getFont(in.readInt(), in.readInt(), in.readInt());
                    menus = new Menu[6];
                    for (int i3 = 0; i3 < 6; i3++) {
                        String entries[] = Game.readStringArray(in);
                        // Each submenu takes as its title the main-menu entry that opens it;
                        // without a save those entries sit one index lower.
                        menus[i3] = new Menu(in.readInt(), entries.length, i3 == 0 ? "" : menus[0].items[hasSaveData ? i3 : i3 - 1], in.readInt(), font, backColor, textColor, highlightColor, borderColor);
                        if (i3 == 1) {
                            // only the levels reached so far, then the last entry
                            int i = 0;
                            // The level menu gets entries 0 to maxLevel that exist, then the last
                            // entry. Example: maxLevel 2 with 12 entries gives three levels plus
                            // the last entry.
                            while ((i < entries.length) & (i <= maxLevel)) {
                                menus[i3].addItem(entries[i++]);
                            }
                            menus[i3].addItem(entries[entries.length - 1]);
                        } else {
                            // Without a save, the main menu skips entry 0.
                            int j = i3 == 0 && !hasSaveData ? 1 : 0;
                            while (j < entries.length) {
                                menus[i3].addItem(entries[j++]);
                            }
                        }
                        if (i3 == 0) {
                            menus[0].spacing = 4;
                            menus[0].top = 98;
                            menus[0].cursor = layers[2];
                        }
                        menus[i3].layout();
                        menus[i3].screen = Game.screen;
                        if (menus[i3].maxWidth > 128) {
                            menus[i3].maxWidth = 128;
                        }
                    }

                    in.close();
                    menus[3].left = 128;
                    menus[1].left = 128;
                    // The settings toggles start from the current values, and Back in state 2
                    // copies them back.
                    menus[2].flags[0] = musicOn;
                    menus[2].flags[1] = soundOn;
                    if (menus[2].flags.length > 2) {
                        menus[2].flags[2] = vibrationOn;
                    }
                    progressPercent = 85;
                    loadStep++;
                    break;
                }

                case 103: {
                    DataInputStream in = new DataInputStream(Game.instance.getClass().getResourceAsStream("/gm.bin"));
                    // Skips the seven ints of colours and font, 28 bytes, then the pause labels,
                    // and keeps the HUD texts.
                    in.skipBytes(28);
                    Game.readStringArray(in);
                    hudLabels = Game.readStringArray(in);
                    in.close();
                    menus[4].setType(4);
                    // The high-score menu lists each entry as "name - score", best first.
                    for (int i = 0; i < 4; i++) {
                        menus[4].addItem(highScoreNames[i] + " - " + highScores[i]);
                    }
                    menus[4].layout();
                    progressPercent = 105;
                    loadStep++;
                    break;
                }

                case 104:
                    openMenus = 1;
                    menuOpen = true;
                    // State 0 is kept as it is; every other state enters the main menu.
                    if (screenState != 0) {
                        screenState = 2;
                    }
                    // 1024 matches no step, so later calls only collect garbage and sleep.
                    loadStep = 1024;
                    progressPercent = 126;
                    break;

                default:
                    break;
            }
        } else {
            switch (loadStep) {
                case 100: {
                    // Reaching a level unlocks it in the level menu.
                    if (currentLevel > maxLevel) {
                        maxLevel = currentLevel;
                    }
                    DataInputStream in = new DataInputStream(Game.instance.getClass().getResourceAsStream("/gm.bin"));
                    int backColor = in.readInt();
                    int highlightColor = in.readInt();
                    int borderColor = in.readInt();
                    int textColor = in.readInt();
                    Font font = Font.getFont(in.readInt(), in.readInt(), in.readInt());
                    menuLabels = Game.readStringArray(in);
                    hudLabels = Game.readStringArray(in);
                    in.close();
                    menus = new Menu[2];
                    menus[0] = new Menu(0, menuLabels.length - 2, menuLabels[0], 90, font, backColor, textColor, highlightColor, borderColor);
                    menus[0].screen = Game.screen;
                    // menus[1] is the name-entry menu for state 6, and its name starts empty.
                    menus[1] = new Menu(3, 1, menuLabels[1], 410, font, backColor, textColor, highlightColor, borderColor);
                    menus[1].addItem(menuLabels[1]);
                    // Ten strings indexed 0–9, each ending in its own digit.
                    menus[1].labels = new String[]{" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
                    menus[1].layout();
                    menus[1].items[0] = "";
                    menus[1].left = 120;
                    menus[1].screen = Game.screen;
                    progressPercent = 30;
                    loadStep++;
                    break;
                }

                case 101:
                    // Opens the level pack at entry currentLevel.
                    resourceStream = Game.seekEntry("/lev.pak", currentLevel);
                    if (needReload) {
                        // grow the frame tables to hold the level frames after the shared ones
                        int frameCounts = GameScreen.frameCount + resourceStream.readShort();
                        short frameIds[] = new short[frameCounts];
                        SpriteSheet frames[] = new SpriteSheet[frameCounts];
                        // Copies the shared entries into the larger arrays and clears the old
                        // references.
                        for (int k = GameScreen.frameCount; --k >= 0; ) {
                            frameIds[k] = GameScreen.frameIds[k];
                            frames[k] = GameScreen.frames[k];
                            GameScreen.frames[k] = null;
                        }

                        GameScreen.frameIds = frameIds;
                        GameScreen.frames = frames;
                        // Level frames are loaded by id from this pack.
                        Game.openPak("/gr0.pak");
                        openMenus = GameScreen.frameCount;
                        progressPercent = 31;
                        loadStep++;
                        break;
                    }
                    // For the same level, the id list of one short per frame is skipped, and
                    // loading jumps past frame and HUD setup to step 104.
                    resourceStream.skipBytes(resourceStream.readShort() << 1);
                    progressPercent = 93;
                    loadStep = 104;
                    break;

                case 102:
                    if (openMenus < frameIds.length) {
                        // Advances the open pack until its current id matches, then loads that
                        // entry.
                        short id = frameIds[openMenus] = resourceStream.readShort();
                        while (id != Game.currentId) {
                            Game.advance();
                        }
                        frames[openMenus] = SpriteSheet.load(id, Game.nextEntry());
                        openMenus++;
                        // Moves the line from 25% to 73% of 126 as level frames load.
                        progressPercent = 126 * (25 + 48 * (openMenus - frameCount) / (frameIds.length - frameCount)) / 100;
                        break;
                    }
                    loadStep++;
                    break;

                case 103:
                    Game.closePak();
                    SpriteSheet.resetBuffers();
                    progressPercent = 93;
                    loadStep++;
                    break;

                case 104:
                    openMenus = 10;
                    layers = new Sprite[10];
                    while (--openMenus >= 0) {
                        // HUD sprites come from frame ids 800–809, where present.
                        byte index = findFrameIndex(800 + openMenus);
                        if (index >= 0) {
                            layers[openMenus] = frames[index].createSprite();
                        }
                    }
                    layers[0].setPosition(0, 112);
                    layers[1].setPosition(20, 113);
                    // Places the five icons at x 58, 72, 86, 100 and 114 for layers[2] to
                    // layers[6], at y 112.
                    for (int k1 = 128, l2 = 5; --l2 >= 0; ) {
                        layers[2 + l2].setPosition(k1 -= 14, 112);
                    }
                    progressPercent = 95;
                    loadStep++;
                    break;

                case 105:
                    Enemy.loadAll(resourceStream);
                    progressPercent = 98;
                    loadStep++;
                    break;

                case 106: {
                    byte count = resourceStream.readByte();
                    for (int i = 0; i < count; i++) {
                        // Each layer record holds two shorts, a frame id, two bytes, the map data,
                        // then its left and top.
                        Sprite2 layer = new Sprite2(resourceStream.readShort(), resourceStream.readShort(), frames[findFrameIndex(resourceStream.readShort())], resourceStream.readByte(), resourceStream.readByte());
                        Game.readFully(resourceStream, layer.map, 0, layer.map.length);
                        layer.left = resourceStream.readShort();
                        layer.top = resourceStream.readShort();
                        // By order: 0 far, 1 back, 2 map, 3 front; any layers after the fourth are
                        // read and discarded.
                        switch (i) {
                            case 0:
                                scrollLayer = layer;
                                break;

                            case 1:
                                backLayer = layer;
                                break;

                            case 2:
                                mapLayer = layer;
                                break;

                            case 3:
                                frontLayer = layer;
                                break;

                            default:
                                break;
                        }
                    }

                    progressPercent = 107;
                    loadStep++;
                    break;
                }

                case 107: {
                    player2 = Enemy.readEnemy(resourceStream);
                    // n counts down, so lists are read in the order 5, 6, 4, 3, 2, each as a count
                    // followed by its actors.
                    for (int lists[] = new int[]{2, 3, 4, 6, 5}, n = lists.length; --n >= 0; ) {
                        Enemy[] actors = actorLists[lists[n]] = new Enemy[unitCounts[lists[n]] = resourceStream.readShort()];
                        for (int i = 0; i < actors.length; i++) {
                            actors[i] = Enemy.readEnemy(resourceStream);
                        }
                    }
                    // Lists 0 and 1 start empty with 24 slots and are filled later through
                    // addUnit.
                    unitCounts[1] = 0;
                    unitCounts[0] = 0;
                    actorLists[0] = new Enemy[24];
                    actorLists[1] = new Enemy[24];
                    progressPercent = 110;
                    loadStep++;
                    break;
                }

                case 108:
                    if (needReload) {
                        layerCount = resourceStream.readShort();
                        objects = new Sprite[layerCount];
                        for (int i = 0; i < layerCount; i++) {
                            // Each scenery record is six bytes: a type, mapped through frameData
                            // to its frame, then x and y. This matches the skip below.
                            byte data[] = Enemy.frameData[Enemy.indexOfType(resourceStream.readShort())];
                            (objects[i] = frames[data[0]].createSprite()).setPosition(resourceStream.readShort(), resourceStream.readShort());
                        }
                    } else {
                        resourceStream.skipBytes(resourceStream.readShort() * 6);
                    }
                    progressPercent = 114;
                    loadStep++;
                    break;

                case 109: {
                    int count;
                    // Reads four shorts per box.
                    triggerData = new short[count = resourceStream.readShort() << 2];
                    int i = 0;
                    while (i < count) {
                        triggerData[i++] = resourceStream.readShort();
                    }
                    backgroundColor = resourceStream.readInt();
                    resourceStream.close();
                    resourceStream = null;
                    elapsedTime = 0L;
                    // State 5 applies the save on top of the level just loaded.
                    if (screenState == 5) {
                        loadProgress();
                    }
                    // −1 makes the first checkpoint reached always save.
                    lastCheckpoint = -1;
                    sessionStart = GameScreen2.lastFrameTime;
                    lockCamera = false;
                    flashPending = true;
                    // Writes a save right at the level start.
                    saveProgress();
                    cameraMode = 1;
                    cameraX = computePlayerX();
                    cameraY = computeCameraY(player2.y);
                    viewRight = cameraX + 128;
                    viewBottom = cameraY + 112;
                    Enemy.attackDamage = -32000;
                    // Play begins in state 3, with the camera already in place.
                    screenState = 3;
                    loadStep = 1024;
                    progressPercent = 126;
                    if (soundOn) {
                        GameScreen2.stopSound(0);
                        GameScreen2.playSound(6);
                    }
                    break;
                }

                default:
                    break;
            }
        }
        System.gc();
        Thread.sleep(20L);
    }

    /**
     * Reloads the saved level. State 12 shows one frame, then openMenus 5 selects state 5, whose
     * load ends with loadProgress. Frames and scenery are reloaded only if the saved level differs
     * from the current one.
     */
    static void reloadLevel()
            throws Exception {
        screenState = 12;
        openMenus = 5;
        short levelIdx = Game.readRecord("hrrsv").readShort();
        needReload = levelIdx != currentLevel;
        currentLevel = levelIdx;
        Game.startLoading(false);
    }

    /**
     * Pause-menu actions. Entry 0 ends the game with the computed score, going to name entry if it
     * makes the table. Entry 1 restarts the current level with scores reset and no reload. Any
     * other entry resumes play unless in state 7.
     */
    void handleMenuCommand()
            throws Exception {
        int selection = menus[0].selected;
        if (selection == 0) {
            openMenus = 7 * Enemy.attackCount + 3 * Enemy.bonus;
            if (openMenus > highScores[3]) {
                screenState = 6;
            } else {
                screenState = 12;
                openMenus = 10;
                needReload = true;
                Game.startLoading(true);
            }
        } else if (selection == 1) {
            screenState = 12;
            openMenus = 10;
            needReload = false;
            savedStage = 3;
            Enemy.bonus = 0;
            Enemy.attackCount = 0;
            Enemy.pendingMask = 0;
            Game.startLoading(false);
        } else if (screenState != 7) {
            screenState = 3;
        }
    }

    /**
     * Finds unit by identity from the end, releases it, closes the gap and clears the freed tail
     * slot. Nothing happens if the unit is absent.
     */
    static void removeUnit(byte list, Enemy unit) {
        Enemy units[] = actorLists[list];
        short count = unitCounts[list];
        for (int i = count; --i >= 0; ) {
            if (units[i] == unit) {
                units[i].release();
                System.arraycopy(units, i + 1, units, i, count - i - 1);
                units[--unitCounts[list]] = null;
                break;
            }
        }

    }

    /**
     * Plays sound effect id like the level start and end do: whatever is playing stops first.
     */
    static void playEffect(int id) {
        GameScreen2.stopSound(0);
        GameScreen2.playSound(id);
    }

    /**
     * Writes fields in the exact order loadSettings reads them, with score ranks from 3 down to 0.
     */
    static void saveSettings()
            throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeShort(maxLevel);
        out.writeBoolean(soundOn);
        out.writeBoolean(vibrationOn);
        out.writeBoolean(musicOn);
        for (int i = 4; --i >= 0; ) {
            out.writeUTF(highScoreNames[i]);
            out.writeInt(highScores[i]);
        }
        Game.writeRecord("hrrcfg", stream);
    }

    /**
     * Writes the level, the stage, lists 6 down to 3 (each as a count then every actor's state),
     * the player, and the total play time. The total includes the current session, but elapsedTime
     * itself is left unchanged.
     */
    static void saveProgress()
            throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeShort(currentLevel);
        out.writeByte(savedStage);
        for (int i = 6; i >= 3; i--) {
            short count = unitCounts[i];
            Enemy actors[] = actorLists[i];
            out.writeShort(count);
            while (--count >= 0) {
                actors[count].saveState(out);
            }
        }
        player2.saveState(out);
        out.writeLong(elapsedTime + GameScreen2.lastFrameTime - sessionStart);
        Game.writeRecord("hrrsv", stream);
    }
}
