import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM (surefire forks one per test class) in MicroEmulator's
 * headless phone, as the README command does with a window, then stops its canvas thread so the
 * tests step updateState and drawState themselves. The game's classes live in the emulator's
 * MIDlet class loader, so they are reached by reflection only.
 */
final class Phone {
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5', SOFT_LEFT = -1, SOFT_RIGHT = -4;

    static Class game;
    static Object canvas;
    static Image screen;
    static Graphics g;

    static synchronized void start() throws Exception {
        if (game != null)
            return;
        Headless.main(new String[] { "--device", "org/microemu/device/default/sweeper.xml", "--appclasspath",
                "target/classes", "SweeperMidlet" });
        for (int wait = 0; wait < 100 && (MIDletBridge.getCurrentMIDlet() == null || canvas == null); wait++) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() != null)
                canvas = get(MIDletBridge.getCurrentMIDlet().getClass(), "canvas");
        }
        game = MIDletBridge.getCurrentMIDlet().getClass();
        invoke(canvas, "stopGame");
        Thread.sleep(300);
        screen = Image.createImage(132, 176);
        g = screen.getGraphics();
        waitFor(0);
    }

    /** A field of that class or of one it extends. */
    static Field declared(Class type, String name) throws Exception {
        for (;; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null)
                    throw e;
            }
        }
    }

    static Object get(String name) throws Exception {
        return get(game, name);
    }

    static Object get(Class type, String name) throws Exception {
        return declared(type, name).get(null);
    }

    static int num(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        set(game, name, value);
    }

    static void set(Class type, String name, Object value) throws Exception {
        declared(type, name).set(null, value);
    }

    /** A field of a game object. */
    static Object field(Object object, String name) throws Exception {
        return declared(object.getClass(), name).get(object);
    }

    static int num(Object object, String name) throws Exception {
        return ((Integer) field(object, name)).intValue();
    }

    static void setField(Object object, String name, Object value) throws Exception {
        declared(object.getClass(), name).set(object, value);
    }

    /** A static method of the hub, chosen by name and argument count. */
    static Object call(String name, Object... args) throws Exception {
        return reflect(game, null, name, args);
    }

    static Object invoke(Object object, String name, Object... args) throws Exception {
        return reflect(object.getClass(), object, name, args);
    }

    static Object reflect(Class start, Object object, String name, Object... args) throws Exception {
        for (Class type = start; type != null; type = type.getSuperclass())
            for (Method method : type.getDeclaredMethods())
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(object, args);
                }
        throw new NoSuchMethodException(name);
    }

    /** One frame as the canvas thread runs it: update, then paint, under the canvas lock. */
    static void tick(int frames) throws Exception {
        for (int i = 0; i < frames; i++)
            synchronized (canvas) {
                call("updateState");
                g.setClip(0, 0, 132, 176);
                call("drawState", g);
            }
    }

    static void press(int key) throws Exception {
        invoke(canvas, "keyPressed", Integer.valueOf(key));
        invoke(canvas, "keyReleased", Integer.valueOf(key));
        tick(1);
    }

    static void hold(int key, int frames) throws Exception {
        invoke(canvas, "keyPressed", Integer.valueOf(key));
        tick(frames);
        invoke(canvas, "keyReleased", Integer.valueOf(key));
    }

    /** Presses the digit keys of a typed code, such as "84637867". */
    static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++)
            press(digits.charAt(i));
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Ticks until the check holds, at most max frames; says whether it came to hold. */
    static boolean until(Check check, int max) throws Exception {
        for (int i = 0; i < max; i++) {
            if (check.holds())
                return true;
            tick(1);
        }
        return check.holds();
    }

    /** The owner id of the screen in menu slot 0 (see SweeperMidlet.onMenuSelect), or -1. */
    static int mainOwner() throws Exception {
        int screen = ((int[]) get("menuSlots"))[0];
        return screen == -1 ? -1 : ((int[]) get("screenOwners"))[screen];
    }

    /** Waits for the loader to finish and a screen of that owner to be up and idle. */
    static void waitFor(final int owner) throws Exception {
        if (!until(new Check() {
            public boolean holds() throws Exception {
                return ((Integer) call("getState")).intValue() == 2 && mainOwner() == owner && num("transitionTimer") == 0;
            }
        }, 2000))
            throw new AssertionError("screen " + owner + " never came up; owner " + mainOwner() + ", state " + call("getState"));
    }

    /** The label of the options list on screen. */
    static String option() throws Exception {
        String[] labels = (String[]) get("optionLabels");
        int index = ((Integer) call("wrapIndex", get("optionIndex"), Integer.valueOf(0), Integer.valueOf(labels.length))).intValue();
        return labels[index];
    }

    /** Steps the options list to the entry of that label, then lets the step animation finish. */
    static void choose(String label) throws Exception {
        for (int i = 0; i < 12 && !option().equals(label); i++) {
            press(RIGHT);
            tick(10);
        }
        if (!option().equals(label))
            throw new AssertionError("no option " + label);
    }

    /** Selects the options entry of that label with fire and waits for the screen of that owner. */
    static void open(String label, int owner) throws Exception {
        choose(label);
        press(FIRE);
        waitFor(owner);
    }

    /** Back to the main menu from anywhere, with no stage in play. */
    static void mainMenu() throws Exception {
        set("stagePhase", Integer.valueOf(0));
        set("popupTimer", Integer.valueOf(0));
        call("setOverlayMenu", Integer.valueOf(-1));
        call("returnToMenu");
        waitFor(1);
    }

    /** Starts level index n from scratch, as level select does, and waits for play. */
    static void stage(int n) throws Exception {
        mainMenu();
        call("setCurrentLevel", Integer.valueOf(n));
        call("startGame");
        waitForStage();
    }

    static void waitForStage() throws Exception {
        if (!until(new Check() {
            public boolean holds() throws Exception {
                int screen = ((int[]) get("menuSlots"))[0];
                return ((Integer) call("getState")).intValue() == 2 && screen != -1
                        && ((int[]) get("screenTypes"))[screen] == 1 && num("transitionTimer") == 0;
            }
        }, 2000))
            throw new AssertionError("the stage never came up");
    }

    /** Runs the MIDlet's start again, as the phone does on launch, and stops its new canvas thread. */
    static void boot() throws Exception {
        set("canvas", null);
        invoke(MIDletBridge.getCurrentMIDlet(), "startApp");
        canvas = get("canvas");
        invoke(canvas, "stopGame");
        Thread.sleep(200);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** Whether the sound of that resource id is playing: its Player's sequencer runs. */
    static boolean playing(int res) throws Exception {
        Object player = ((Object[]) get("players"))[res - 45];
        Object sequencer = player == null ? null : field(player, "sequencer");
        return sequencer != null && ((javax.sound.midi.Sequencer) sequencer).isRunning();
    }

    /** The first sprite of that state code (see Sprite.update) in the sprite list. */
    static Object sprite(int state) throws Exception {
        return sprite(state, -1);
    }

    /** The first sprite of that state code and kind (-1: any kind), or null. */
    static Object sprite(int state, int kind) throws Exception {
        Object[] sprites = (Object[]) get("sprites");
        for (int i = 0; i < sprites.length; i++)
            if (sprites[i] != null && num(sprites[i], "state") == state && (kind == -1 || num(sprites[i], "kind") == kind))
                return sprites[i];
        return null;
    }

    /** Puts a sprite with its feet on the ground row 13 of the generated levels, at column col. */
    static void place(Object sprite, int col) throws Exception {
        setField(sprite, "posX", Integer.valueOf((col << 16) + 32768));
        setField(sprite, "posY", Integer.valueOf(13 << 16));
    }
}
