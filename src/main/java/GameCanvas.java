/*
 * Runs the game loop on its own thread and forwards input to SweeperMidlet. Each frame calls
 * SweeperMidlet.updateState under the canvas lock, then repaints and waits out the rest of an 83
 * ms slot. paint and keyPressed take the same lock, so they never overlap an update. stopGame ends
 * the loop by clearing gameThread, and hideNotify and showNotify pause and resume it. Held keys
 * are kept as bits in keyState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Bits of held keys: 1 up, 2 down, 4 left, 8 right, 32 fire. The diagonal number keys set two
     * bits at once.
     */
    public static int keyState;

    /**
     * The loop keeps running only while this equals its own thread, so stopGame or a later
     * startGame ends an older loop.
     */
    private static volatile Thread gameThread;

    private static volatile boolean paused;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public synchronized final void startGame() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public synchronized final void stopGame() {
        gameThread = null;
        // Wakes a loop that is waiting in pause or in the frame wait, so it sees the cleared
        // thread and exits.
        this.notify();
    }

    public synchronized final void pauseGame() {
        paused = true;
    }

    public synchronized final void resumeGame() {
        paused = false;
        this.notify();
    }

    public final synchronized void paint(Graphics g) {
        g.setClip(0, 0, 132, 176);

        SweeperMidlet.drawState(g);
    }

    public final void run() {
        Thread thread = Thread.currentThread();

        while (thread == gameThread) {

            while (paused && thread == gameThread)
                try {
                    synchronized (this) {
                        // checked again under the lock, so a resume or stop just before is not lost
                        if (paused && thread == gameThread)
                            this.wait();
                    }
                } catch (Exception exception) { }

            if (paused)
                continue;

            long start = System.currentTimeMillis();
            synchronized (this) {
                SweeperMidlet.updateState();
            }

            // A stop that arrives during the update skips the repaint.
            if (thread != gameThread)
                break;

            repaint();
            // serviceRepaints blocks until paint has run, so the frame time measured below
            // includes drawing.
            serviceRepaints();

            // about 12 frames per second
            long elapsed;
            // wait is used instead of sleep, so a notify from resumeGame or stopGame can cut the
            // wait short. Example: a 30 ms frame waits 53 ms.
            if ((elapsed = System.currentTimeMillis() - start) < 83L)
                try {
                    synchronized (this) {
                        this.wait(83L - elapsed);
                    }
                } catch (Exception exception) { }
            else
                Thread.yield();
        }
    }

    /**
     * Game actions are checked first, so keys the device maps to them work. '1' gives 5, which is
     * up plus left.
     */
    public static final int toKeyMask(int key) {
        int ga = SweeperMidlet.canvas.getGameAction(key);
        if (ga == Canvas.UP) return 1;
        if (ga == Canvas.DOWN) return 2;
        if (ga == Canvas.RIGHT) return 8;
        if (ga == Canvas.LEFT) return 4;
        if (ga == Canvas.FIRE) return 32;
        // diagonal keys on the number pad
        if (key == '1') return 5;
        if (key == '3') return 9;
        if (key == '7') return 6;
        if (key == '9') return 10;
        return 0;
    }

    private static final int mapKey(int code) {
        return code;
    }

    public synchronized final void keyPressed(int keycode) {
        int mapped;
        // Key code -1 goes to onSoftKey(0) and -4 to onSoftKey(1). Neither sets keyState bits.
        if ((mapped = mapKey(keycode)) == -1) {
            SweeperMidlet.onSoftKey(0);
            return;
        }
        if (mapped == -4) {
            SweeperMidlet.onSoftKey(1);

        } else {

            keyState |= toKeyMask(mapped);
            SweeperMidlet.onKeyPress(mapped);
        }
    }

    public final void keyReleased(int keycode) {
        // Unlike keyPressed, this is not synchronized, and it only clears bits.
        keyState &= ~toKeyMask(keycode);
    }

    public final void hideNotify() {
        pauseGame();
        SweeperMidlet.stopAllSounds();
        // Cleared so that keys held while the canvas was hidden do not stay pressed.
        keyState = 0;
    }

    public final void showNotify() {
        resumeGame();
        SweeperMidlet.applyMusic();
    }
}
