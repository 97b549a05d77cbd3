/*
 * Loads the index tables of packed resource files into hashtables keyed by resource name, then
 * reads entries either in order through one shared stream (openPak, nextEntry, advance, closePak)
 * or by id through a new stream (seekEntry). openPak needs a prior loadIndex for the same name,
 * because it looks up the arrays that loadIndex stores. The shared stream and cursor arrays stay
 * valid only until closePak. Helpers read arrays from these streams, save and read one record
 * store record, clear object arrays, test rectangle overlap and shut the app down.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet {

    //game canvas
    static GameScreen screen;
    /**
     * Set first in the constructor because loadIndex reads resources through it.
     */
    static Game instance;

    //pak vars
    static DataInputStream stream;
    /**
     * Cursor of the single open pak: recordIndex indexes currentIds and currentSizes, and
     * currentId holds the id at recordIndex.
     */
    static int recordIndex;
    static short currentId;
    static short[] currentIds;
    static int[] currentSizes;
    static String currentName;
    static Hashtable tables;
    /**
     * For each resource name, the three tables hold arrays of equal length that loadIndex fills
     * together and unloadPak removes together.
     */
    static Hashtable idTable = new Hashtable();
    static Hashtable offsetTable = new Hashtable();
    static Hashtable sizeTable = new Hashtable();

    //temp vars
    static byte[] byteBuffer;
    /**
     * Scratch values that every seekEntry call overwrites.
     */
    static int offset;
    static int index;
    static short[] ids;

    public Game() throws Exception {
        //create game
        instance = this;

        //load 
        Game.loadIndex("/lev.pak");
        Game.loadIndex("/obj.pak");
        Game.loadIndex("/menu.pak");

        // The graphics paks are optional. A failure ends the block at that pak, so gr1 and gr2 are
        // not tried if gr0 fails, and the game still starts. A failure in the three loads above
        // leaves the constructor with the exception.
        try {
            Game.loadIndex("/gr0.pak");
            Game.loadIndex("/gr1.pak");
            Game.loadIndex("/gr2.pak");
        } catch (Exception e) {
        }

        //create thread and run
        Game.screen = new GameScreen();
        Display.getDisplay(this).setCurrent(Game.screen);
        Game.screen.startThread();
    }

    public void destroyApp(boolean unconditional) {
        try {
            // If saving throws, screenState is not set to 10.
            GameScreen.saveSettings();
            GameScreen.screenState = 10;
        } catch (Exception e) {
        }
    }

    /**
     * arrayType picks the element class: 0 strings, 1 Sprite, 2 Enemy, 3 Menu; any other value
     * does nothing. Elements are released where they have a release method and then nulled, last
     * index first, and the array keeps its length.
     */
    static void releaseArray(Object arrayObj, int arrayType) {
        if (arrayObj == null) {
            return;
        }
        switch (arrayType) {
            case 0:
                String[] strings = (String[]) arrayObj;
                int len = strings.length;
                while (--len >= 0) {
                    strings[len] = null;
                }
                break;
            case 1:
                Sprite[] sprites = (Sprite[]) arrayObj;
                int len2 = sprites.length;
                while (--len2 >= 0) {
                    if (sprites[len2] != null) {
                        sprites[len2].release();
                    }
                    sprites[len2] = null;
                }
                break;
            case 2:
                Enemy[] arrEnemy = (Enemy[]) arrayObj;
                int len3 = arrEnemy.length;
                while (--len3 >= 0) {
                    if (arrEnemy[len3] != null) {
                        arrEnemy[len3].release();
                    }
                    arrEnemy[len3] = null;
                }
                break;
            case 3:
                Menu[] menus = (Menu[]) arrayObj;
                int len4 = menus.length;
                while (--len4 >= 0) {
                    if (menus[len4] != null) {
                        menus[len4].release();
                    }
                    menus[len4] = null;
                }
                break;
        }
    }

    /**
     * The comparisons are strict, so rectangles that only touch do not overlap. For example,
     * (0,0)-(10,10) and (10,0)-(20,10) give bx0 10 < ax1 10, which is false.
     */
    static boolean intersects(int ax0, int ay0, int ax1, int ay1, int bx0, int by0, int bx1, int by1) {
        // true if rectangle (bx0, by0)-(bx1, by1) overlaps rectangle (ax0, ay0)-(ax1, ay1)
        return bx0 < ax1 && by0 < ay1 && bx1 > ax0 && by1 > ay0;
    }

    /**
     * Places a new stream at the offset of entry 0 and points the cursor there. The name must
     * already be indexed, or the id lookup gives null and reading entry 0 throws.
     */
    static void openPak(String name) throws Exception {
        Game.currentName = name;
        Game.currentIds = (short[]) Game.idTable.get(name);
        Game.currentSizes = (int[]) Game.sizeTable.get(name);
        Game.recordIndex = 0;
        Game.currentId = Game.currentIds[Game.recordIndex];
        Game.stream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(name));
        Game.stream.skipBytes(((int[]) Game.offsetTable.get(name))[Game.recordIndex]);
    }

    /**
     * Drops the stream and cursor arrays, then requests collection and pauses 50 ms. The index
     * tables for the name stay, so the pak can be opened again.
     */
    static void closePak() throws Exception {
        Game.stream.close();
        Game.stream = null;
        Game.currentIds = null;
        Game.currentSizes = null;
        System.gc();
        Thread.sleep(50);
    }

    /**
     * Moves only the cursor, not the stream, so the caller reads from wherever the stream stands.
     * Past the last entry, currentId keeps its last value while recordIndex keeps growing.
     */
    static DataInputStream nextEntry() throws Exception {
        Game.recordIndex++;
        if (Game.recordIndex < Game.currentIds.length) {
            Game.currentId = Game.currentIds[Game.recordIndex];
        }
        return Game.stream;
    }

    /**
     * Finds the first index of id by linear search and returns a separate stream at that entry's
     * offset. The shared pak cursor is not touched, and the caller owns the returned stream.
     */
    static DataInputStream seekEntry(String name, int id) throws Exception {
        Game.ids = (short[]) idTable.get(name);
        Game.index = -1;
        offset = 0;
        while (offset < Game.ids.length) {
            if (id == Game.ids[offset]) {
                Game.index = offset;
                break;
            }
            offset++;
        }
        offset = ((int[]) Game.offsetTable.get(name))[Game.index];
        DataInputStream inputStream = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(name));
        inputStream.skipBytes(offset);
        return inputStream;
    }

    /**
     * Index layout: an int count, then for each entry an int id narrowed to short, an int size and
     * an int offset, in that order. Loading the same name again replaces its arrays.
     */
    static void loadIndex(String index) throws Exception {
        DataInputStream inputStream = new DataInputStream(instance.getClass().getResourceAsStream(index));
        int len = inputStream.readInt();
        short[] idsX = new short[len];
        int[] offsetsX = new int[len];
        int[] sizesX = new int[len];
        for (int i = 0; i < len; i++) {
            idsX[i] = (short) inputStream.readInt();
            sizesX[i] = inputStream.readInt();
            offsetsX[i] = inputStream.readInt();
        }
        Game.idTable.put(index, idsX);
        Game.offsetTable.put(index, offsetsX);
        Game.sizeTable.put(index, sizesX);
        inputStream.close();
    }

    static void advance() throws Exception {
        try {
            // Skips the whole size of the current entry, so the stream must still be at that
            // entry's start.
            Game.stream.skipBytes(Game.currentSizes[Game.recordIndex]);
            Game.recordIndex++;
            Game.currentId = Game.currentIds[Game.recordIndex];
        } catch (ArrayIndexOutOfBoundsException e) {
            Game.closePak();
            if (Game.currentName.equals("/gr0.pak")) {
                Game.openPak("/gr1.pak");
            } else if (Game.currentName.equals("/gr1.pak")) {
                Game.openPak("/gr2.pak");
            }
        }
    }

    static void unloadPak(String name) throws Exception {
        Game.idTable.remove(name);
        Game.offsetTable.remove(name);
        Game.sizeTable.remove(name);
        System.gc();
        Thread.sleep(50);
    }

    @Override
    public void startApp() {
    }

    @Override
    public void pauseApp() {
    }

    /**
     * Sound stops and settings are saved before the platform is told the MIDlet is gone.
     */
    static void exitGame() {
        GameScreen2.stopSound(0);
        instance.destroyApp(true);
        instance.notifyDestroyed();
        Game.instance = null;
    }

    static void readFully(DataInputStream din, byte[] buffer, int off, int len) throws Exception {
        din.readFully(buffer, off, len);
    }

    /**
     * The length is a signed short, so zero or a negative value gives null rather than an empty
     * array.
     */
    static int[] readIntArray(DataInputStream din) throws Exception {
        int[] arr = null;
        short len = din.readShort();
        if (len > 0) {
            arr = new int[len];
            for (int i = 0; i < len; i++) {
                arr[i] = din.readInt();
            }
        }
        return arr;
    }

    /**
     * Unlike readIntArray, a zero length gives an empty array.
     */
    static String[] readStringArray(DataInputStream din) throws Exception {
        String[] arr = null;
        int len = din.readShort();
        arr = new String[len];
        for (int i = 0; i < len; i++) {
            arr[i] = din.readUTF();
        }
        return arr;
    }

    /**
     * Opens only an existing store and reads just the first record the enumeration returns. The
     * store is closed before the caller reads, because the bytes are already in the stream's
     * array.
     */
    static DataInputStream readRecord(String recordName) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(recordName, false); //open
        RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordEnum.nextRecord());
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        recordStore.closeRecordStore(); //close
        return dataInputStream;
    }

    static void writeRecord(String recordName, ByteArrayOutputStream buffer) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(recordName, true); //open
        try {
            // Overwrites the first enumerated record. On an empty store nextRecordId throws, and
            // the catch adds a record instead, so the first write creates the record and later
            // writes replace it.
            recordStore.setRecord(recordStore.enumerateRecords(null, null, false).nextRecordId(), buffer.toByteArray(), 0, buffer.size());
        } catch (Exception e) {
            recordStore.addRecord(buffer.toByteArray(), 0, buffer.size());
        }
        recordStore.closeRecordStore(); //close
    }

    /**
     * Starts loading the menu, or else the current level. syncSound runs only for the menu.
     */
    static void startLoading(boolean menu) {
        GameScreen.menuMode = menu;
        if (menu) {
            GameScreen2.syncSound();
        }
        GameScreen.loadStep = 0;
    }
}
