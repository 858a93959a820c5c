package emu;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.Injected;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game as MicroEmulator's headless host runs it: a 320x240 device, record stores in memory,
 * the MIDlet's classes (target/classes and any extra folders) loaded by the emulator's MIDlet class
 * loader, which rewrites their Class.getResourceAsStream calls. Tests reach the game's objects by
 * reflection, since they live in that loader.
 */
public final class Host {

    public static final String MIDLET = "app.extend.game.PzgGameMidlet";

    /** The URLs the game asked the host to open. */
    public static final List<String> requests = new ArrayList<String>();

    /** When set, the next start keeps the record stores of the last one: a restart keeps the saves. */
    public static boolean keepRecords;

    private static Common emulator;
    private static DisplayComponent display;

    private Host() {
    }

    /**
     * Starts the emulator with the given MIDlet class (null: none) and returns the MIDlet.
     * Extra folders go on the MIDlet's class path before target/classes, so their /res files win.
     */
    public static synchronized MIDlet start(String midletClass, File... extra) {
        if (MIDletBridge.getCurrentMIDlet() != null) {
            try {
                MIDletBridge.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        MIDletBridge.clear();
        display = new NoUiDisplayComponent();
        final DisplayComponent component = display;
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requests.add(url);
                return false;
            }
        };
        org.microemu.RecordStoreManager records = keepRecords && emulator != null ? emulator.getRecordStoreManager() : null;
        emulator = new Common(context);
        StringBuilder classpath = new StringBuilder();
        for (File f : extra) {
            classpath.append(f.getAbsolutePath()).append(File.pathSeparator);
        }
        classpath.append(new File("target/classes").getAbsolutePath());
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "320", "240",
                "--appclasspath", classpath.toString()));
        if (midletClass != null) {
            args.add(midletClass);
        }
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        emulator.initParams(args, device, J2SEDevice.class);
        if (records != null) {
            emulator.setRecordStoreManager(records);
        }
        if (midletClass == null) {
            // no MIDlet: only the loader, set up as the emulator sets up a MIDlet's
            try {
                MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
                config.addAppClassPath(classpath.toString());
                MIDletClassLoader loader = new MIDletClassLoader(Host.class.getClassLoader());
                loader.configure(config, true);
                loader.disableClassPreporcessing(Injected.class);
                loader.disableClassPreporcessing(MIDletThread.class);
                loader.disableClassPreporcessing(MIDletTimer.class);
                loader.disableClassPreporcessing(MIDletTimerTask.class);
                MIDletResourceLoader.classLoader = loader;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return null;
        }
        emulator.initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Starts the game and plays to the title menu as a person would: answers the sound prompt (left
     * soft key: sound on), waits out the intro captions and presses 5. Returns the GameScreen.
     */
    public static Object toTitleMenu() throws Exception {
        start(MIDLET);
        final Object screen = get(call(type("app.extend.game.GameFlow"), "getInstance"), "gameMenu");
        check("sound prompt", new Condition() {
            public boolean holds() throws Exception {
                Object logo = get(screen, "logoAnim");
                return logo != null && (Integer) get(logo, "state") == 2;
            }
        }, 20);
        press(-6);
        check("intro captions", new Condition() {
            public boolean holds() throws Exception {
                return (Integer) get(screen, "state") == 14 && (Boolean) get(screen, "introDone");
            }
        }, 40);
        press('5');
        check("title menu", new Condition() {
            public boolean holds() throws Exception {
                return (Integer) get(screen, "state") == 3;
            }
        }, 10);
        return screen;
    }

    /**
     * From the title menu, as a person starts a new story: 5 on 新的故事, the opening cutscene
     * skipped with the right soft key, until scene 1 runs.
     */
    public static void toNewStory() throws Exception {
        final Object flow = call(type("app.extend.game.GameFlow"), "getInstance");
        final Object screen = get(flow, "gameMenu");
        press('5');
        check("opening cutscene", new Condition() {
            public boolean holds() throws Exception {
                return (Integer) get(screen, "state") == 21;
            }
        }, 10);
        check("opening skipped", new Condition() {
            public boolean holds() throws Exception {
                press(-7);
                return (Integer) get(screen, "state") != 21;
            }
        }, 10);
        check("scene 1", new Condition() {
            public boolean holds() throws Exception {
                return (Byte) get(flow, "state") == 2 && (Integer) get(type("rpg.basic.scene.MapScene"), "sceneId") == 1;
            }
        }, 30);
    }

    /**
     * Turns a script player's pages with select until the condition holds. It presses only while a
     * dialogue, banner, choice or the chapter text waits for it: a select held as a scene ends would
     * start the next conversation of the person the player touches.
     */
    public static void page(Object script, Condition until) throws Exception {
        for (int i = 0; i < 200 && !until.holds(); i++) {
            if (get(script, "dialog") != null || get(script, "options") != null || (Integer) get(script, "commandType") == 30) {
                press('5');
            } else {
                Thread.sleep(70);
            }
        }
        check("the script reached the point, not scene " + get(script, "sceneIndex") + " line " + get(script, "lineIndex")
                + " command " + get(script, "commandType") + " waiting " + get(script, "waiting"), until, 0);
    }

    /** Waits as await does, and fails the test with the message if the condition never held. */
    public static void check(String message, Condition condition, double seconds) throws Exception {
        if (!await(condition, seconds)) {
            throw new AssertionError(message);
        }
    }

    /** Presses and releases a key on the current displayable, as the emulator's keypad does. */
    public static void press(int keyCode) throws Exception {
        hold(keyCode);
        Thread.sleep(120);
        final Object input = call(type("module.ekernel.input.Input"), "getInstance");
        await(new Condition() {         // a slow frame has read it too, so the next key comes in a later one
            public boolean holds() throws Exception {
                return (Integer) get(input, "unseen") == 0;
            }
        }, 2);
        release(keyCode);
        Thread.sleep(120);
    }

    public static void hold(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Waits up to the given seconds for the condition; false if it never held. */
    public static boolean await(Condition condition, double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.holds();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** The screen as the device shows it, 0xRRGGBB per pixel. */
    public static int rgb(int x, int y) {
        return screen().getRGB(x, y) & 0xffffff;
    }

    /** Writes the screen to target/shots/NAME.png, for a person to look at. */
    public static void shot(String name) throws Exception {
        File dir = new File("target/shots");
        dir.mkdirs();
        javax.imageio.ImageIO.write(screen(), "png", new File(dir, name + ".png"));
    }

    private static java.awt.image.BufferedImage screen() {
        return (java.awt.image.BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    /** The class loader the emulator loads the game's classes with. */
    public static ClassLoader loader() {
        return MIDletResourceLoader.classLoader;
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader());
    }

    public static Object get(Object target, String field) throws Exception {
        Field f = field(target, field);
        return f.get(target instanceof Class ? null : target);
    }

    public static void set(Object target, String field, Object value) throws Exception {
        Field f = field(target, field);
        f.set(target instanceof Class ? null : target, value);
    }

    /** Calls the named method (static when target is a Class) with arguments matched by count. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
