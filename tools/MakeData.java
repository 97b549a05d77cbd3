/*
 * Generates every resource file the game loads, writing numbers big-endian through
 * DataOutputStream. main writes the sprite sheets and menu art first, then menus, sounds, level
 * graphics, object types and levels. writeObjects has to run before writeLevels, because level
 * copies the type ids that writeObjects collects in the shared typeIds list. Most archives go
 * through pak, which prefixes a count and an id, size and offset per record; gr.pak instead has
 * eight zero bytes per record. Every image is a solid box whose pixels all hold one palette index.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game's data files (placeholder art, plain text, short MIDI sounds) in the formats
 * that Game, GameScreen, Enemy and SpriteSheet read. Run: java tools/MakeData.java
 * src/main/resources
 */
public class MakeData {

    /**
     * Output folder; every name passed to write starts with a slash and is appended to it.
     */
    static String dir;

    public static void main(String[] args) throws IOException {
        dir = args.length > 0 ? args[0] : "src/main/resources";
        // mkdirs creates the folder and any missing parents, since FileOutputStream in write
        // cannot create folders.
        new java.io.File(dir).mkdirs();
        // sp0.bin is a bare sheet, one opaque 128 by 128 box, not an archive.
        write("/sp0.bin", sheet(false, box(128, 128, 0x203050)));
        writeGr();
        // menu.pak has one record, id 0, made of two transparent sheets back to back: a 48 by 48
        // box and an 8 by 8 box.
        write("/menu.pak", pak(new int[] {0}, cat(sheet(true, box(48, 48, 0xc02020)), sheet(true, box(8, 8, 0xffd040)))));
        writeMenus();
        writeSounds();
        writeLevelGraphics();
        writeObjects();
        writeLevels();
    }

    // ---- sprite sheets: every frame a filled box ----

    static int[] box(int w, int h, int color) {
        // The colour is 0xRRGGBB; sheet writes its three low bytes as the frame's palette entry.
        return new int[] {w, h, color};
    }

    /**
     * Frames are boxes {w, h, colour}. originX is the height and originY the width of frame 0,
     * as Enemy reads them.
     */
    static byte[] sheet(boolean transparent, int[]... frames) throws IOException {
        // Layout: an int with the largest frame area, a short palette size, three zero bytes for
        // entry 0, an RGB triple per frame, a transparency flag, frame 0's height and width, and
        // the frame count. Then come width, height and two zero shorts per frame, and last the
        // pixel bytes of every frame.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // For the lives sheet the widest frame, 41 by 6, gives 246; for menu.pak's first sheet 48
        // by 48 gives 2304.
        int most = 0;
        for (int[] f : frames) {
            most = Math.max(most, f[0] * f[1]);
        }
        out.writeInt(most);
        // One entry more than there are frames, because entry 0 is the three zero bytes written
        // next and frame i uses entry i + 1.
        out.writeShort(frames.length + 1);
        out.write(new byte[3]);
        for (int[] f : frames) {
            // write keeps only the low eight bits, so the shifts give red, green and blue;
            // 0xc02020 becomes c0, 20, 20.
            out.write(f[2] >> 16);
            out.write(f[2] >> 8);
            out.write(f[2]);
        }
        out.writeBoolean(transparent);
        out.writeShort(frames[0][1]);
        out.writeShort(frames[0][0]);
        out.writeShort(frames.length);
        // Frame descriptors run from the last frame to the first, while the pixel blocks below run
        // first to last.
        for (int i = frames.length; --i >= 0;) {
            out.writeShort(frames[i][0]);
            out.writeShort(frames[i][1]);
            out.writeShort(0);
            out.writeShort(0);
        }
        for (int i = 0; i < frames.length; i++) {
            byte[] pixels = new byte[frames[i][0] * frames[i][1]];
            // Every pixel of frame i holds palette index i + 1, so each frame is a solid box of
            // its own colour; with at most eleven frames here the index fits a byte.
            java.util.Arrays.fill(pixels, (byte) (i + 1));
            out.write(pixels);
        }
        return bytes.toByteArray();
    }

    /** count frames of one size in colours stepping from base */
    static int[][] boxes(int count, int w, int h, int base, int step) {
        // boxes(2, 4, 4, 0xa08060, 0x202020) gives colours 0xa08060 and 0xc0a080; a negative step
        // darkens instead.
        int[][] frames = new int[count][];
        for (int i = 0; i < count; i++) {
            frames[i] = box(w, h, base + i * step);
        }
        return frames;
    }

    // ---- archives ----

    /** Game.loadIndex's format: count, then id, size, offset per record, then the records. */
    static byte[] pak(int[] ids, byte[]... records) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(ids.length);
        // The first record starts after the count and the 12-byte id, size and offset of each
        // record, so with one record it is at 16. Offsets count from the file start and grow by
        // each record's length; ids and records are taken as parallel.
        int offset = 4 + 12 * ids.length;
        for (int i = 0; i < ids.length; i++) {
            out.writeInt(ids[i]);
            out.writeInt(records[i].length);
            out.writeInt(offset);
            offset += records[i].length;
        }
        for (byte[] record : records) {
            out.write(record);
        }
        return bytes.toByteArray();
    }

    static byte[] cat(byte[]... parts) throws IOException {
        // Joins the parts with no separator or length between them.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            bytes.write(part);
        }
        return bytes.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        // try-with-resources closes the file even when write fails; an existing file is
        // overwritten.
        try (FileOutputStream out = new FileOutputStream(dir + name)) {
            out.write(data);
        }
    }

    // ---- graphics ----

    // shared frames of /gr.pak
    static final int DEBRIS = 10, SPARK = 11, PLAYER_SHOT = 12, ENEMY_SHOT = 13, DROP = 14, RAIN = 15, STAR = 16;
    // level frames: gr0 tiles and HUD, gr1 the mirrored actors, gr2 the rest
    static final int TILES = 20, PLAYER = 1100, WALKER = 1101, FLYER = 1102;
    static final int BREAKING = 30, LIFT = 31, FERRY = 32, GATE = 33, SPIKES = 34, SWITCH = 35, HEALTH = 36, LIFE = 37, SPAWNER = 43, TREE = 44;
    /**
     * Every level lists these 24 sheet ids, in the order the gr0, gr1 and gr2 archives hold them.
     */
    static final int[] LEVEL_FRAMES = {TILES, 800, 801, 802, 803, 804, 805, 806, 807, 808, 809, PLAYER, WALKER, FLYER,
        BREAKING, LIFT, FERRY, GATE, SPIKES, SWITCH, HEALTH, LIFE, SPAWNER, TREE};

    static void writeGr() throws IOException {
        // gr.pak does not use pak: each index entry is an id plus eight zero bytes, and the seven
        // sheets follow back to back in the order of ids.
        int[] ids = {DEBRIS, SPARK, PLAYER_SHOT, ENEMY_SHOT, DROP, RAIN, STAR};
        // Sheets must stay in step with ids. The second spark frame is 0xffff80 minus 0x002040,
        // giving 0xffdf40.
        byte[][] sheets = {
            sheet(true, boxes(2, 4, 4, 0xa08060, 0x202020)),
            sheet(true, boxes(2, 6, 6, 0xffff80, -0x002040)),
            sheet(true, box(8, 4, 0xffff00)),
            sheet(true, box(6, 4, 0xff4000)),
            sheet(true, box(6, 6, 0x80ff80)),
            sheet(true, box(6, 10, 0x40c0ff)),
            sheet(true, box(6, 6, 0xff80ff))};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(ids.length);
        for (int id : ids) {
            out.writeInt(id);
            out.write(new byte[8]);
        }
        for (byte[] s : sheets) {
            out.write(s);
        }
        write("/gr.pak", bytes.toByteArray());
    }

    static void writeLevelGraphics() throws IOException {
        // lives holds eleven frames 6 pixels high whose widths run 1, 5, 9 up to 41; it becomes
        // sheet 801.
        int[][] lives = new int[11][];
        for (int i = 0; i < 11; i++) {
            lives[i] = box(1 + 4 * i, 6, 0xffffff);
        }
        // Ids map in order to the sheets below: TILES gets the five tiles, 800 the opaque 128 by
        // 16 strip, 801 the lives frames, and 802 to 806 the boxes the five special pickups show.
        write("/gr0.pak", pak(new int[] {TILES, 800, 801, 802, 803, 804, 805, 806, 807, 808, 809},
            // tiles: 1 ground, 2 brick, 3 far hill, 4 grass, 5 window
            sheet(true, box(16, 16, 0x806040), box(16, 16, 0x909090), box(16, 16, 0x305030), box(16, 16, 0x30c030), box(16, 16, 0x404060)),
            sheet(false, box(128, 16, 0x303030)),
            sheet(true, lives),
            sheet(true, box(12, 12, 0xff2020)),
            sheet(true, box(12, 12, 0xff9020)),
            sheet(true, box(12, 12, 0xffff20)),
            sheet(true, box(12, 12, 0x20ffff)),
            sheet(true, box(12, 12, 0xff20ff)),
            sheet(true, box(4, 8, 0xc0c0c0)),
            sheet(true, box(8, 16, 0xffffa0)),
            sheet(true, boxes(4, 16, 16, 0x8040ff, 0x101000))));
        // player: 0 stand, 1 step, 2 shoot, 3 jump, 4 turn, 5 dying, 6 special
        write("/gr1.pak", pak(new int[] {PLAYER, WALKER, FLYER},
            sheet(true, box(31, 30, 0x2040ff), box(31, 30, 0x4060ff), box(31, 30, 0x00c0ff), box(31, 30, 0x20ff60), box(31, 30, 0x8040c0), box(31, 30, 0xff0000), box(31, 30, 0xffff00)),
            // enemies: 0 walk, 1 step, 2 strike, 3 hit, 4 turn
            sheet(true, box(24, 30, 0xa02020), box(24, 30, 0xc04040), box(24, 30, 0xff8000), box(24, 30, 0xffffff), box(24, 30, 0x802060)),
            sheet(true, box(16, 16, 0x20a0a0), box(16, 16, 0x40c0c0), box(16, 16, 0xff8000), box(16, 16, 0xffffff), box(16, 16, 0x206080))));
        // The gr2 sheets follow the id order BREAKING to TREE. gr1 above holds only 7 player and 5
        // enemy frames, while the type data also refers to frames 7-13 and 5-9 for mirrored
        // copies.
        write("/gr2.pak", pak(new int[] {BREAKING, LIFT, FERRY, GATE, SPIKES, SWITCH, HEALTH, LIFE, SPAWNER, TREE},
            sheet(true, boxes(2, 32, 8, 0xc08040, -0x202000)),
            sheet(true, box(32, 8, 0x4080c0)),
            sheet(true, box(32, 8, 0x40c080)),
            sheet(true, box(16, 48, 0x606060)),
            sheet(true, boxes(2, 16, 8, 0xe0e0e0, -0x202020)),
            sheet(true, box(12, 16, 0xc00000), box(12, 16, 0x00c000)),
            sheet(true, boxes(2, 12, 12, 0xff6060, 0x002020)),
            sheet(true, boxes(2, 12, 12, 0x6060ff, 0x202000)),
            sheet(true, boxes(2, 16, 16, 0x605030, 0x101010)),
            sheet(true, box(16, 32, 0x207020))));
    }

    // ---- text ----

    static void strings(DataOutputStream out, String... s) throws IOException {
        // A short count, then each string by writeUTF, which adds its own two-byte length;
        // strings(out) with no strings writes only a count of 0.
        out.writeShort(s.length);
        for (String t : s) {
            out.writeUTF(t);
        }
    }

    // back, highlight, border, text, then Font.getFont(face, style, size)
    static void look(DataOutputStream out) throws IOException {
        // In MIDP's Font constants the last three values 0, 0 and 8 mean system face, plain style
        // and small size.
        for (int i : new int[] {0x202040, 0xffd040, 0xffffff, 0xffffff, 0, 0, 8}) {
            out.writeInt(i);
        }
    }

    static void writeMenus() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Four names follow two empty strings.
        strings(out, "", "", "Ann", "Bob", "Cid", "Dee");
        look(out);
        // menus: entries, type (0 list, 1 checkboxes, 4 view), width
        strings(out, "Continue", "New game", "Settings", "Help", "High scores", "About", "Exit");
        // Each menu is its strings, then the type int and the width int; this main menu is a list
        // 90 wide.
        out.writeInt(0);
        out.writeInt(90);
        // Twelve entries: Level 1 to Level 11 and a final toggle.
        String[] levels = new String[12];
        for (int i = 0; i < 11; i++) {
            levels[i] = "Level " + (i + 1);
        }
        levels[11] = "Show level 1 only";
        strings(out, levels);
        out.writeInt(0);
        out.writeInt(100);
        // Type 1 makes the settings entries checkboxes.
        strings(out, "Music", "Sound effects", "Vibration");
        out.writeInt(1);
        out.writeInt(110);
        // Help, scores and about are views, written as menus 3, 4 and 5, the indexes ViewsTest
        // opens. Help has six lines, about three, and scores is written empty.
        strings(out, "4/6 walk", "2/1/3 jump", "8 look down", "5/fire shoot", "7 special", "left soft: menu");
        out.writeInt(4);
        out.writeInt(128);
        strings(out);
        out.writeInt(4);
        out.writeInt(110);
        strings(out, "A side-scrolling", "action game.", "Version 1.0");
        out.writeInt(4);
        out.writeInt(128);
        write("/mn.bin", bytes.toByteArray());

        // gm.bin has no menu types or widths: the look, then five pause and name-entry texts, then
        // ten texts for level end and game end.
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        look(out);
        strings(out, "Paused", "Enter your name", "Quit", "Resume", "Restart");
        strings(out, "Level", "complete!", "Kills: ", "Time: ", "", "Well done!", "All levels", "are cleared.", "The end", "Press a key");
        write("/gm.bin", bytes.toByteArray());
    }

    // ---- sounds: a type 0 MIDI file of a few notes each ----

    static byte[] midi(int... notes) throws IOException {
        // Each note is eight bytes: at delta 0 a note-on on channel 0 with velocity 100, then
        // after 48 ticks a note-off with velocity 0.
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int note : notes) {
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 48, (byte) 0x80, (byte) note, 0});
        }
        // A standard MIDI track has to end with the end-of-track meta event FF 2F 00.
        track.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter note, so each 48-tick
        // note lasts half a beat.
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        // The track length is the byte count of the note events plus the four end bytes; midi(72)
        // gives 12.
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return bytes.toByteArray();
    }

    static void writeSounds() throws IOException {
        // Eight records with ids 0 to 7, the count StartTest expects in soundData.
        write("/snd.pak", pak(new int[] {0, 1, 2, 3, 4, 5, 6, 7},
            midi(60, 64, 67, 72, 67, 64, 60, 55),
            midi(72), midi(48, 43), midi(76, 79), midi(60, 72, 84), midi(55, 50, 45),
            midi(60, 64, 67, 72), midi(72, 67, 72, 79)));
    }

    // ---- types of obj.pak: a group per 32 ids ----

    static final int IMPACT = 1, DEATH = 2, BREAK = 3, SCENERY = 4, SWARM = 29;
    /**
     * In groups of 32, BURST ids 56 to 63 stay with SHOT in group 1, PATROL 96 and HOVER 97 share
     * group 3, and DROPPER 256 is group 8.
     */
    static final int SHOT = 40, ENEMY_FIRE = 41, DROPPING = 42, FALL = 55, BURST = 56;
    static final int HERO = 64, PATROL = 96, HOVER = 97, CRUMBLE = 128, ELEVATOR = 160, CARRIER = 192;
    static final int HEAL = 224, EXTRA = 225, SPECIAL = 226, DROPPER = 256, LEVER = 288, DOOR = 320, HAZARD = 352;
    /**
     * typeIds and types are parallel lists that list and type fill in call order; writeObjects
     * packs them and level reuses typeIds.
     */
    static final List<Integer> typeIds = new ArrayList<>();
    static final List<byte[]> types = new ArrayList<>();

    static void list(int id, int... frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A count byte, then a short sheet id per piece; SWARM gets six SPARK pieces.
        out.writeByte(frames.length);
        for (int f : frames) {
            out.writeShort(f);
        }
        typeIds.add(id);
        types.add(bytes.toByteArray());
    }

    /**
     * animations, then the frame, two unused shorts, the type references, the delays and the raw
     * bytes, as Enemy.loadData reads them
     */
    static void type(int id, int[][] animations, int frame, int[] refs, int[] delays, int... raw) throws IOException {
        // No counts are written for refs, delays or raw bytes, so their lengths follow from the
        // type alone and each call has to match them.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(animations.length);
        for (int[] a : animations) {
            out.writeShort(a.length);
            for (int f : a) {
                out.writeInt(f);
            }
        }
        out.writeShort(frame);
        out.writeShort(0);
        out.writeShort(0);
        for (int r : refs) {
            out.writeShort(r);
        }
        for (int d : delays) {
            out.writeShort(d);
        }
        for (int b : raw) {
            // writeByte keeps the low eight bits, so -8 is stored as 0xF8 and -(1 << 4) as 0xF0.
            out.writeByte(b);
        }
        typeIds.add(id);
        types.add(bytes.toByteArray());
    }

    /** the same animations again on the mirrored frames, which follow the frameCount frames */
    static int[][] mirrored(int frameCount, int[]... animations) {
        // mirrored(7, {0, 1}, {0}) returns {0, 1}, {0}, {7, 8}, {7}: the originals first, then
        // each one shifted by frameCount.
        int[][] all = new int[animations.length * 2][];
        for (int i = 0; i < animations.length; i++) {
            all[i] = animations[i];
            all[i + animations.length] = new int[animations[i].length];
            for (int j = 0; j < animations[i].length; j++) {
                all[i + animations.length][j] = animations[i][j] + frameCount;
            }
        }
        return all;
    }

    static final int[] ONE = {0};
    /**
     * Two single-frame animations, both frame 0, shared by every shot type.
     */
    static final int[][] SHOT_ANIMATIONS = {ONE, ONE};

    static void writeObjects() throws IOException {
        list(IMPACT, DEBRIS, DEBRIS);
        list(DEATH, DEBRIS, DEBRIS, DEBRIS, SPARK);
        list(BREAK, DEBRIS, DEBRIS, DEBRIS);
        list(SCENERY, TREE);
        list(SWARM, SPARK, SPARK, SPARK, SPARK, SPARK, SPARK);
        // shots: impact type, delay, then dx, dy, damage
        type(SHOT, SHOT_ANIMATIONS, PLAYER_SHOT, new int[] {IMPACT}, new int[] {40}, 8, 0, 10);
        type(ENEMY_FIRE, SHOT_ANIMATIONS, ENEMY_SHOT, new int[] {IMPACT}, new int[] {50}, 6, 0, 5);
        type(DROPPING, SHOT_ANIMATIONS, DROP, new int[] {IMPACT}, new int[] {60}, 0, 1, 5);
        type(FALL, SHOT_ANIMATIONS, RAIN, new int[] {IMPACT}, new int[] {40}, 0, 6, 10);
        // Eight directions clockwise from the right; diagonals use 4 and 4, close to the speed 6
        // of the straight ones, and BURST + i gives ids 56 to 63.
        int[][] directions = {{6, 0}, {4, 4}, {0, 6}, {-4, 4}, {-6, 0}, {-4, -4}, {0, -6}, {4, -4}};
        for (int i = 0; i < 8; i++) {
            type(BURST + i, SHOT_ANIMATIONS, STAR, new int[] {IMPACT}, new int[] {40}, directions[i][0], directions[i][1], 10);
        }
        // player: walk, stand, shoot, specials 0-4, turn, turn back, jump, land, dying, in the air
        int[] special = {6, 6, 6};
        // Fourteen animations mirrored over 7 frames make 28; the player's shot is SHOT with delay
        // 60.
        type(HERO, mirrored(7, new int[] {0, 1}, ONE, new int[] {2, 2}, special, special, special, special, special,
            new int[] {4}, new int[] {4}, new int[] {3}, new int[] {3}, new int[] {5, 5, 5, 5, 5, 5, 5, 5}, new int[] {3, 3, 3}),
            PLAYER, new int[] {SHOT}, new int[] {60}, 35, 12, 31, -8);
        // enemies: walk, stand, strike, hit 6-10, turn, turn back; shot and death debris, delays
        // move and chase, then muzzle y, x, x reversed, speed (negative: along y), hp
        int[] hit = {3};
        // Ten animations mirrored over the 5 enemy frames make 20, shared by both enemy types.
        int[][] enemy = mirrored(5, new int[] {0, 1}, ONE, new int[] {2, 2, 2}, hit, hit, hit, hit, hit, new int[] {4}, new int[] {4});
        type(PATROL, enemy, WALKER, new int[] {ENEMY_FIRE, DEATH}, new int[] {80, 2000}, 12, 24, -6, 2, 20);
        // Speed -2 moves HOVER along y, matching its level entry's y range of 20 to 66.
        type(HOVER, enemy, FLYER, new int[] {0, DEATH}, new int[] {100, 3000}, 4, 16, -6, -2, 10);
        // platforms: breaking (debris, break time, dx, dy), moving (speed, top inset, moves only
        // while stood on)
        type(CRUMBLE, new int[0][], BREAKING, new int[] {BREAK}, new int[] {1500}, 0, 0);
        // Both moving platforms have speed 2, top inset 0 and the moves-only-while-stood-on flag
        // 0.
        type(ELEVATOR, new int[0][], LIFT, new int[0], new int[0], 2, 0, 0);
        type(CARRIER, new int[0][], FERRY, new int[0], new int[0], 2, 0, 0);
        // pickups: health, a life, the five specials
        type(HEAL, new int[0][], HEALTH, new int[0], new int[0], 10);
        type(EXTRA, new int[0][], LIFE, new int[0], new int[0], 0);
        for (int i = 0; i < 5; i++) {
            // Specials 0 to 4 store -1, -2, -4, -8 and -16, the negated bit 1 << i, and show
            // frames 802 to 806; bits 0 to 3 are the ones SpecialsTest sets in pendingMask.
            type(SPECIAL + i, new int[0][], 802 + i, new int[0], new int[0], -(1 << i));
        }
        // spawner: shot, delays to build and to release, then unused, muzzle y, muzzle x
        type(DROPPER, new int[0][], SPAWNER, new int[] {DROPPING}, new int[] {2000, 500}, 0, 16, 5);
        // LEVER has no animations, references, delays or raw bytes.
        type(LEVER, new int[0][], SWITCH, new int[0], new int[0]);
        // gate: speed, chain; hazard: speed, inset, edges block
        type(DOOR, new int[0][], GATE, new int[0], new int[0], 4, 1);
        type(HAZARD, new int[0][], SPIKES, new int[0], new int[0], 0, 0, 0);
        // Unboxes typeIds for pak; the records keep the order of the list and type calls.
        int[] ids = new int[typeIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = typeIds.get(i);
        }
        write("/obj.pak", pak(ids, types.toArray(new byte[0][])));
    }

    // ---- levels ----

    static final int COLUMNS = 80, ROWS = 8;

    static void layer(DataOutputStream out, int columns, int rows, byte[] cells) throws IOException {
        // Columns, rows, the TILES sheet id, tile width and height as bytes, the cells row by row,
        // then two zero shorts; cells must hold columns times rows bytes.
        out.writeShort(columns);
        out.writeShort(rows);
        out.writeShort(TILES);
        out.writeByte(16);
        out.writeByte(16);
        out.write(cells);
        out.writeShort(0);
        out.writeShort(0);
    }

    static void fill(byte[] cells, int columns, int col0, int col1, int row0, int row1, int value) {
        // Bounds are inclusive; fill(map, 80, 48, 49, 6, 7, 0) clears cells 528, 529, 608 and 609.
        for (int r = row0; r <= row1; r++) {
            for (int c = col0; c <= col1; c++) {
                cells[r * columns + c] = (byte) value;
            }
        }
    }

    static void actor(DataOutputStream out, int kind, int x, int y, int... shorts) throws IOException {
        // Kind, x and y, then any extra shorts the kind takes.
        out.writeShort(kind);
        out.writeShort(x);
        out.writeShort(y);
        for (int s : shorts) {
            out.writeShort(s);
        }
    }

    static byte[] level(int index) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 24 sheet ids, then the object type ids.
        out.writeShort(LEVEL_FRAMES.length);
        for (int f : LEVEL_FRAMES) {
            out.writeShort(f);
        }
        // Writes a count of 0 if writeObjects has not run yet.
        out.writeShort(typeIds.size());
        for (int id : typeIds) {
            out.writeShort(id);
        }
        // layers: scroll, back, map, front
        out.writeByte(4);
        // The scroll layer is only 16 by 7 cells, with far hill tiles filling rows 4 to 6.
        byte[] far = new byte[16 * 7];
        fill(far, 16, 0, 15, 4, 6, 3);
        layer(out, 16, 7, far);
        byte[] back = new byte[COLUMNS * ROWS];
        // Window tiles go in row 2 at columns 4, 12 and so on up to 76.
        for (int c = 4; c < COLUMNS; c += 8) {
            fill(back, COLUMNS, c, c, 2, 2, 5);
        }
        layer(out, COLUMNS, ROWS, back);
        byte[] map = new byte[COLUMNS * ROWS];
        // Ground fills rows 6 and 7, so its top is at y 96; the player at y 66 with 30-pixel
        // frames ends exactly there.
        fill(map, COLUMNS, 0, COLUMNS - 1, 6, 7, 1);
        // pits under the breaking, vertical and horizontal platforms
        fill(map, COLUMNS, 48, 49, 6, 7, 0);
        fill(map, COLUMNS, 54, 55, 6, 7, 0);
        fill(map, COLUMNS, 60, 63, 6, 7, 0);
        // a wall and a ceiling
        fill(map, COLUMNS, 28, 28, 5, 5, 2);
        fill(map, COLUMNS, 32, 35, 3, 3, 2);
        layer(out, COLUMNS, ROWS, map);
        byte[] front = new byte[COLUMNS * ROWS];
        // Grass tiles go in the front layer at columns 2, 12 and so on up to 72, in row 5.
        for (int c = 2; c < COLUMNS; c += 10) {
            fill(front, COLUMNS, c, c, 5, 5, 4);
        }
        layer(out, COLUMNS, ROWS, front);
        // the player, facing right
        actor(out, HERO, 16, 66);
        out.writeBoolean(false);
        // list 5: range min, max, position, reversed
        out.writeShort(2);
        // PATROL's range and position are x values, 160 to 260 starting at 160; HOVER's are y
        // values, 20 to 66 starting at 40.
        actor(out, PATROL, 160, 66, 160, 260, 160);
        out.writeBoolean(false);
        actor(out, HOVER, 300, 40, 20, 66, 40);
        out.writeBoolean(false);
        // list 6: range min, max, position; the gate is entry 3
        out.writeShort(5);
        actor(out, CRUMBLE, 768, 96, 768, 768, 768);
        actor(out, ELEVATOR, 864, 96, 96, 112, 96);
        actor(out, CARRIER, 960, 96, 960, 992, 960);
        // The 48-high gate starts at y 48 over x 704 and can move down to 96, the value SwitchTest
        // expects after the switch.
        actor(out, DOOR, 704, 48, 48, 96, 48);
        // The 8-pixel spikes at y 88 reach the ground at 96; min, max and position are all 88.
        actor(out, HAZARD, 1056, 88, 88, 88, 88);
        // list 4: the switch, off, for entry 3 of list 6
        out.writeShort(1);
        actor(out, LEVER, 664, 66);
        // Off, then index 3, which points at the DOOR entry; if list 6 is reordered, this index
        // has to change with it.
        out.writeByte(0);
        out.writeShort(3);
        // list 3: pickups
        out.writeShort(7);
        // Pickups at x 200 and 232, then the specials at 352, 368, 384, 400 and 416, all at y 80.
        actor(out, HEAL, 200, 80);
        actor(out, EXTRA, 232, 80);
        for (int i = 0; i < 5; i++) {
            actor(out, SPECIAL + i, 352 + 16 * i, 80);
        }
        // list 2: the spawner
        out.writeShort(1);
        // The spawner sits at x 600, y 0; ShotTest stands the player at 540.
        actor(out, DROPPER, 600, 0);
        // scenery
        int[] trees = {48, 272, 592, 848, 1136};
        out.writeShort(trees.length);
        for (int x : trees) {
            out.writeShort(SCENERY);
            out.writeShort(x);
            out.writeShort(64);
        }
        // checkpoints, then the end box
        int[] boxes = {96, 480, 736, 1088, 1200};
        out.writeShort(boxes.length);
        for (int i = 0; i < boxes.length; i++) {
            out.writeShort(boxes[i]);
            out.writeShort(40);
            out.writeShort(boxes[i] + (i == boxes.length - 1 ? 64 : 16));
            out.writeShort(96);
        }
        // Only this colour differs between levels: level 0 gets 0x4070b0 and level 10 gets
        // 0x7cd4b0.
        out.writeInt(0x4070b0 + index * 0x060a00);
        return bytes.toByteArray();
    }

    static void writeLevels() throws IOException {
        // Eleven levels with ids 0 to 10, matching the eleven Level entries of the levels menu.
        int[] ids = new int[11];
        byte[][] records = new byte[11][];
        for (int i = 0; i < 11; i++) {
            ids[i] = i;
            records[i] = level(i);
        }
        write("/lev.pak", pak(ids, records));
    }
}
