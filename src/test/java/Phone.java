import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Test helper: starts Game in MicroEmulator's Headless, in this JVM, and reaches the game's
 * classes through the MIDlet class loader that MicroEmulator loads them with.
 */
class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static ClassLoader loader;
    /** the durations of the vibrations the game asked the device for */
    static final List<Object> vibrations = new ArrayList<>();

    static void start() throws Exception {
        new Thread(() -> Headless.main(new String[] {"--rms", "memory", "Game"})).start();
        until(() -> MIDletBridge.getCurrentMIDlet() != null);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (proxy, method, args) -> {
            if (method.getName().equals("vibrate")) {
                vibrations.add(args[0]);
            }
            return method.invoke(device, args);
        }));
        until(() -> state() == 2 && (int) get("GameScreen", "loadStep") == 1024);
    }

    static int state() throws Exception {
        return (int) get("GameScreen", "screenState");
    }

    /** waits up to 10 s */
    static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    /** waits for the game to play sound id */
    static void sound(int id) throws Exception {
        until(() -> get("GameScreen2", "currentSound").equals(id));
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** presses and releases a key as the phone does, then gives the game 100 ms */
    static void key(int... codes) throws Exception {
        for (int code : codes) {
            hold(code, 30);
            Thread.sleep(70);
        }
    }

    static void hold(int code, long ms) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(code);
        Thread.sleep(ms);
        display.keyReleased(code);
    }

    static Class<?> type(String name) throws Exception {
        return loader.loadClass(name);
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(type(cls), name).get(null);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    static Object get(Object obj, String name) throws Exception {
        return field(obj.getClass(), name).get(obj);
    }

    static void set(Object obj, String name, Object value) throws Exception {
        field(obj.getClass(), name).set(obj, value);
    }

    /** calls the method of that name on target, a class name for static methods */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object player() throws Exception {
        return get("GameScreen", "player2");
    }

    static Object menu(int index) throws Exception {
        return ((Object[]) get("GameScreen", "menus"))[index];
    }

    static Object[] list(int index) throws Exception {
        return ((Object[][]) get("GameScreen", "actorLists"))[index];
    }

    static int count(int index) throws Exception {
        return ((short[]) get("GameScreen", "unitCounts"))[index];
    }

    /** from the main menu: New game, then the level at that place of the list */
    static void newGame(int level) throws Exception {
        set(menu(0), "selected", get("GameScreen", "hasSaveData").equals(true) ? 1 : 0);
        key(FIRE);
        set(menu(1), "selected", level);
        key(FIRE);
        playing();
    }

    static void playing() throws Exception {
        until(() -> state() == 3 && (int) get("GameScreen", "loadStep") == 1024);
    }

    /** puts an actor at x, y */
    static void place(Object actor, int x, int y) throws Exception {
        set(actor, "x", x);
        set(actor, "y", y);
        call(get(actor, "sprite"), "setPosition", x, y);
        if (actor == player()) {
            // lands softly: a fall of 3 px would reach the floor row with the wall probe
            set(actor, "dy", (byte) -1);
            // the camera would take a second to catch up
            int cameraX = (int) call("GameScreen", "computePlayerX");
            set("GameScreen", "cameraX", cameraX);
            set("GameScreen", "viewRight", cameraX + 128);
            Thread.sleep(200);
        }
    }
}
