package game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts game.CMIDlet once in MicroEmulator without a window and runs test bodies
 * inside the MIDlet's own class loader (the one MicroEmulator prepares its classes with), where
 * they drive the real GameCanvas frame by frame. The game loop's repaints are painted meanwhile on
 * MicroEmulator's event thread, so the test's frames and input run on that thread too, one after
 * another with those paints, never at the same time.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Image screen;
    private static Display display;

    private Phone() {
    }

    private static ClassLoader midletLoader;

    /**
     * Starts the MIDlet once per test JVM, then runs the public static no-argument method of the
     * given test class as loaded by the MIDlet's class loader.
     */
    public static void run(Class testClass, String method) throws Throwable {
        // Held across the start so that two test threads never both launch the emulator;
        // midletLoader stays set for every later test in this JVM.
        synchronized (Phone.class) {
            if (midletLoader == null) {
                String path = System.getProperty("user.dir") + "/target/";
                // The test classes go on the MIDlet's class path so that its loader can load Phone
                // and the test classes itself. The 240 x 320 size matches the screen image made in
                // start.
                Headless.main(new String[]{"--quiet", "--appclasspath", path + "classes" + File.pathSeparator + path + "test-classes",
                        "--resizableDevice", "240", "320", "game.CMIDlet"});
                // Classes loaded through this loader are separate copies from the ones JUnit sees,
                // with their own statics. Only this copy's game and Phone statics are the live
                // ones.
                midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
                // Sets screen and display in the MIDlet loader's copy of Phone. In the JUnit copy
                // they stay null.
                midletLoader.loadClass(Phone.class.getName()).getMethod("start").invoke(null);
            }
        }
        try {
            // Looked up by name in the MIDlet's loader, so the body sees the running game's
            // statics.
            midletLoader.loadClass(testClass.getName()).getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            // Rethrows the body's own failure so that JUnit reports the assertion, not the
            // reflection wrapper.
            throw e.getCause();
        }
    }

    /** In the MIDlet's loader: waits for the splash to hand over to the game canvas. */
    public static void start() throws Exception {
        screen = Image.createImage(240, 320);
        display = Display.getDisplay(CMIDlet.instance);
        // Polls rather than painting frames: while starting, the game's own loop moves the splash
        // on.
        waitFor(new Condition() {
            public boolean met() {
                return !GameCanvas.startupPending;
            }
        }, 20000);
    }

    /**
     * Runs the action on the event thread and waits for it; what it throws is thrown here.
     */
    public static void serially(final Runnable action) {
        // One-element arrays, because the anonymous Runnable can only write through final locals.
        final Throwable[] thrown = new Throwable[1];
        final boolean[] done = new boolean[1];
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                // The flag is set under the lock after thrown[0] is written, so the waiting thread
                // sees the throwable once it sees done.
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        long end = System.currentTimeMillis() + 10000;
        synchronized (done) {
            while (!done[0]) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the event thread did not run the action");
                }
                try {
                    // A bounded wait, so the 10 s limit is checked even if a notify is missed.
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Runnable.run declares no checked exceptions, so anything that is not a RuntimeException
        // is cast to Error.
        if (thrown[0] instanceof RuntimeException) {
            throw (RuntimeException) thrown[0];
        } else if (thrown[0] != null) {
            throw (Error) thrown[0];
        }
    }

    /** Paints one frame of the game canvas, which also runs the current screen's update. */
    public static Graphics frame() {
        // Every frame draws onto the one screen image, and pixel reads back from it.
        final Graphics g = screen.getGraphics();
        serially(new Runnable() {
            public void run() {
                // Calls paint directly instead of asking for a repaint, so exactly one update and
                // draw happen for each frame.
                GameCanvas.instance.paint(g);
            }
        });
        return g;
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /**
     * Paints frames until the condition holds, failing after maxFrames. The frames are 5 ms apart,
     * so that a loading thread the condition waits for gets its time.
     */
    public static void framesUntil(Condition condition, int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            // Checked before each frame, and again after the last one, so a condition already met
            // costs no frame.
            if (condition.met()) {
                return;
            }
            frame();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        if (!condition.met()) {
            throw new AssertionError("condition not met after " + maxFrames + " frames");
        }
    }

    /** A key press as the phone delivers it: pressed, one frame, released, one frame. */
    public static void press(final int keyCode) {
        serially(new Runnable() {
            public void run() {
                GameCanvas.instance.keyPressed(keyCode);
            }
        });
        // The frame between press and release lets the game's per-frame key handling see the key
        // held down.
        frame();
        serially(new Runnable() {
            public void run() {
                GameCanvas.instance.keyReleased(keyCode);
            }
        });
        frame();
    }

    /** A touch: pressed and released at one point, with a frame after each. */
    public static void touch(final int x, final int y) {
        serially(new Runnable() {
            public void run() {
                GameCanvas.instance.pointerPressed(x, y);
            }
        });
        frame();
        serially(new Runnable() {
            public void run() {
                GameCanvas.instance.pointerReleased(x, y);
            }
        });
        frame();
    }

    /** Opens a screen the way the game does, then paints a frame. */
    public static void show(final int screenId) {
        serially(new Runnable() {
            public void run() {
                GameCanvas.setScreen(screenId);
            }
        });
        frame();
    }

    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so results compare with plain 0xRRGGBB values such as 0xFFFFFF.
        return rgb[0] & 0xFFFFFF;
    }

    public static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    public interface Condition {
        boolean met();
    }
}
