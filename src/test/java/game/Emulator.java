package game;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;

/**
 * Runs the MIDlet in MicroEmulator without a window, the way org.microemu.app.Headless starts it
 * (record stores in memory, app properties from the JAD), and paints its frames one at a time.
 */
public class Emulator {

    /**
     * The host is built once per JVM, and every later Emulator reuses it.
     */
    private static boolean started;
    /** Repaints asked of the host: counted, not painted, since the tests paint every frame themselves. */
    private static int hostRepaints;
    private static final List<Emulator> running = new ArrayList<Emulator>();

    public final GameMidlet midlet;
    public final GameCanvas canvas;
    /** What the last frame painted. */
    public final Image screen = Image.createImage(176, 176);
    private final Graphics graphics = screen.getGraphics();

    /**
     * Both the constructor and wipeRecordStores call this first, so MIDletBridge has a host before
     * any record store is opened.
     */
    private static synchronized void startHost() {
        if (started) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent() {
                public void repaintRequest(int x, int y, int width, int height) {
                    hostRepaints++;
                }
            };
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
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

            public InputStream getResourceAsStream(String name) {
                return GameMidlet.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        // Record stores are kept in memory, so they last as long as the JVM and are shared by
        // every Emulator in it.
        List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory"));
        Host host = new Host(context);
        host.initParams(args,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        host.readJad("src/main/jad/racer.jad");
        // This is set only after the JAD has been read, so a failed read leaves it false and the
        // next call tries again.
        started = true;
    }

    /** MicroEmulator's Common, which reads the JAD only when it starts the MIDlet itself. */
    private static class Host extends Common {
        Host(EmulatorContext context) {
            super(context);
        }

        void readJad(String path) {
            try {
                // This replaces Common's JAD properties, since this host never starts the MIDlet
                // through Common. A read failure becomes an IllegalStateException.
                jad = new JadProperties();
                jad.read(new FileInputStream(path));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A fresh start of the MIDlet; record stores survive between starts unless wiped. */
    public Emulator() {
        startHost();
        // A new context is set on the calling thread before the MIDlet is built, so each start is
        // a separate MIDlet to the host.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        // This runs again for every start. The in-memory stores keep their records, and only
        // wipeRecordStores clears them.
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        midlet = new GameMidlet();
        canvas = midlet.canvas;
        // what startApp does, less the frame thread: the tests paint the frames themselves
        midlet.display.setCurrent(canvas);
        // closeAll relies on this list to reach the players of every start, including restarts
        // made inside a test.
        running.add(this);
    }

    /** Closes the MIDI players of every start, whose synthesizers would otherwise go on running. */
    public static void closeAll() {
        // Players that were never created are skipped. The list is cleared afterwards, so each
        // start is closed only once.
        for (int k = 0; k < running.size(); k++) {
            GameCanvas canvas = running.get(k).canvas;
            for (int i = 0; i < canvas.players.length; i++) {
                if (canvas.players[i] != null) {
                    canvas.players[i].close();
                }
            }
        }
        running.clear();
    }

    public static void wipeRecordStores() throws Exception {
        startHost();
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when there are no stores, which is the case on a fresh
        // install.
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
    }

    public void frame() {
        canvas.paint(graphics);
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Paints frames and counts the repaints that they ask of the host. */
    public int hostRepaintsIn(int frames) {
        // Repaints already pending are flushed first, so only those asked for during these frames
        // are counted.
        canvas.serviceRepaints();
        int before = hostRepaints;
        frames(frames);
        canvas.serviceRepaints();
        return hostRepaints - before;
    }

    public interface Condition {
        boolean holds();
    }

    /** Paints frames until the condition holds; fails after the given number of frames. */
    public void until(Condition condition, int maxFrames, String what) {
        // The condition is checked before each frame, so one that already holds paints nothing. At
        // most maxFrames frames are painted, then the condition is checked a last time.
        for (int i = 0; i < maxFrames; i++) {
            if (condition.holds()) {
                return;
            }
            frame();
        }
        if (!condition.holds()) {
            throw new AssertionError("not reached in " + maxFrames + " frames: " + what + " (screen "
                    + canvas.screen + ")");
        }
    }

    /** A key held for one frame, then released. */
    public void tap(int keyCode) {
        // Each tap costs two frames, one with the key held and one after it is released.
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
        frame();
    }

    /** A soft key, delivered by the host to the canvas's command listener. */
    public void command(Command command) {
        // This goes through the host's display access, as a real soft key would. The two frames
        // that follow let the canvas act on it.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, canvas);
        frames(2);
    }

    public int fire() {
        return canvas.getKeyCode(Canvas.FIRE);
    }

    /** Waits for a menu screen to be ready for input. */
    public void onScreen(final int screen) {
        until(new Condition() {
            public boolean holds() {
                return canvas.screen == screen && canvas.transition == 1;
            }
        }, 400, "screen " + screen);
    }

    /** Waits for the race to have started. */
    public void onRace() {
        until(new Condition() {
            public boolean holds() {
                return canvas.screen == 0 && canvas.paintedScreen == 0;
            }
        }, 100, "race");
    }

    /** Moves the menu cursor to an entry and chooses it. */
    public void choose(int entry) {
        int guard = 0;
        // The cursor is stepped at most 20 times, so an entry it never reaches ends in a failed
        // wait rather than a hang.
        while (canvas.cursor != entry && guard++ < 20) {
            tap(Canvas.KEY_NUM8);
        }
        tap(Canvas.KEY_NUM5);
    }

    public void onTitle() {
        until(new Condition() {
            public boolean holds() {
                return canvas.paintedScreen == 2;
            }
        }, 200, "title screen");
    }

    /** From the start to the main menu in the first language. */
    public void toMainMenu() {
        // Title, then fire, then the language screen (30), then entry 0, then the main menu (3).
        onTitle();
        tap(fire());
        onScreen(30);
        choose(0);
        onScreen(3);
    }
}
