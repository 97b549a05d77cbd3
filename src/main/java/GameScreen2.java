/*
 * Base canvas for the game screen. Its constructor loads every sound from snd.pak into memory, and
 * startThread runs a loop that renders and flushes one frame per pass until stopThread. Static
 * helpers play sounds through one shared Player, vibrate and map key codes. playSound, stopSound
 * and playerUpdate share the static sound state and clear player and currentSound together, so a
 * new sound can start afterwards.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

abstract class GameScreen2 extends GameCanvas implements Runnable, PlayerListener {

    Thread thread;
    /**
     * -1 = infinite loop
     */
    static int loopCounts[] = {-1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * -1 when no player is active, else the id of the sound being played.
     */
    static int currentSound = -1;

    GameScreen2(boolean suppress) {
        super(suppress);
        this.setFullScreenMode(true);
        try {
            //load sound data
            Game.loadIndex("/snd.pak");
            Game.openPak("/snd.pak");

            // Reads the entries one after another from the stream that openPak placed at entry 0,
            // since nextEntry moves only the cursor. Each buffer is sized from currentSizes[i]. A
            // failure leaves soundData null or partly filled, and playSound then fails quietly.
            int count = Game.currentIds.length;
            GameScreen2.soundData = new byte[count][];
            for (int i = 0; i < count; i++) {
                Game.readFully(Game.nextEntry(), (GameScreen2.soundData[i] = new byte[Game.currentSizes[i]]), 0, GameScreen2.soundData[i].length);
            }
            Game.closePak();
            // The index tables are dropped once loaded, because sounds are then played only from
            // soundData.
            Game.unloadPak("/snd.pak");
        } catch (Exception e) {
        }
    }

    /**
     * Music stops if it is off. playSound does nothing while a player exists, so a
     * running track is not restarted.
     */
    static void syncSound() {
        if (!GameScreen.musicOn) {
            GameScreen2.stopSound(0);
        }
        if (GameScreen.screenState != 3 && GameScreen.musicOn) {
            GameScreen2.playSound(0);
        }
    }

    abstract void render(Graphics g);

    // maps soft and navigation key codes to internal key ids, digits, '*' and '#' pass through
    static int mapKey(int keyCode) {
        // For example, -1 becomes 3 and -5 becomes 7; -7 and -8 both become 2. '#' 35, '*' 42 and
        // '0' to '9' (48 to 57) come back unchanged, and any other code gives 0.
        switch (keyCode) {
            case -1:
                keyCode = 3;
                break;
            case -2:
                keyCode = 4;
                break;
            case -3:
                keyCode = 5;
                break;
            case -4:
                keyCode = 6;
                break;
            case -5:
                keyCode = 7;
                break;
            case -6:
                keyCode = 1;
                break;
            case -7:
            case -8:
                keyCode = 2;
                break;
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return keyCode;
            default:
                return 0;
        }
        return keyCode;
    }
    //music vars
    static byte[][] soundData;
    static Player player;
    static long lastFrameTime;
    /**
     * Indexed by sound id, like soundData and loopCounts.
     */
    static String mimeTypes[] = {
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi",};

    /**
     * Only one Player exists at a time. Call stopSound before switching sounds. Game.screen must
     * already be set, because it becomes the listener.
     */
    static void playSound(int id) {
        try {
            if (GameScreen2.player != null) {
                return;
            }
            // The player is built from the bytes in memory for this id. A bad id or missing data
            // throws, and the catch swallows it.
            GameScreen2.player = Manager.createPlayer(new ByteArrayInputStream(GameScreen2.soundData[id]), GameScreen2.mimeTypes[id]);
            GameScreen2.currentSound = id;
            GameScreen2.player.realize();
            GameScreen2.player.setLoopCount(GameScreen2.loopCounts[id]);
            GameScreen2.player.addPlayerListener(Game.screen);
            GameScreen2.player.start();
        } catch (Exception e) {
        }
    }

    static void stopSound(int id) {
        try {
            if (GameScreen2.player != null) {
                GameScreen2.player.stop();
                GameScreen2.player.deallocate();
            }
        } catch (Exception e) {
        }
        // Cleared even when stop or deallocate throws, so the next playSound can create a player.
        GameScreen2.player = null;
        GameScreen2.currentSound = -1;
    }

    public void playerUpdate(Player p, String event, Object data) {
        try {
            // Events are compared by identity with the PlayerListener constants. When a one-shot
            // sound ends or stops, its player is released so the next playSound can start. Music
            // (id 0) and the no-sound state are left alone here, while ERROR releases any player.
            if ((event == PlayerListener.CLOSED) || (event == PlayerListener.STOPPED) || (event == PlayerListener.END_OF_MEDIA) || (event == PlayerListener.DEVICE_UNAVAILABLE)) {
                if (GameScreen2.currentSound == -1 || GameScreen2.currentSound == 0) {
                    return;
                }
                p.stop();
                p.deallocate();
                GameScreen2.player = null;
                GameScreen2.currentSound = -1;
            } else if (event == PlayerListener.ERROR) {
                p.stop();
                p.deallocate();
                GameScreen2.player = null;
                GameScreen2.currentSound = -1;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Vibrates only when vibrationOn is set.
     */
    static void vibrate() {
        try {
            if (GameScreen.vibrationOn) {
                Display.getDisplay(Game.instance).vibrate(200);
            }
        } catch (Exception e) {
        }
    }

    public void run() {
        Graphics g;
        Thread real;
        try {
            // Runs while thread still refers to this thread. stopThread nulls it, and a new
            // startThread replaces it, so the old loop ends after its current frame; any exception
            // also ends it.
            for (real = Thread.currentThread(); real == this.thread;) {
                GameScreen2.lastFrameTime = System.currentTimeMillis();
                g = this.getGraphics();
                this.render(g);
                this.flushGraphics();
                // The short sleep and the yield give other threads a turn on each frame.
                Thread.sleep(1);
                Thread.yield();
            }
        } catch (Exception e) {
        }
    }

    public synchronized void startThread() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public synchronized void stopThread() {
        this.thread = null;
    }
}
