/*
 * Runs a game as a MIDlet that shows a GameCanvas and drives it from a separate thread. The state
 * field steers everything: 1 before start, 2 once the loop thread runs, and 0 to stop, which the
 * exit command and destroyApp both set. The loop repaints the canvas synchronously and then waits
 * out the rest of frameDelay. Soft-key commands don't act directly: they store a code in
 * pendingAction or set state to 0.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
    
    /* ===== Instance Variables ===== */
    
    // Threads and Control
    private Thread thread = new Thread(this);
    public Display display;
    
    // Canvas State
    public GameCanvas canvas;
    public byte ready;
    public byte state = 1;
    
    // Frame Timing
    public long elapsed;
    public long frameDelay;
    public long frameStart;
    
    // Commands
    public Command firstCommand = null;
    public Command secondCommand = null;
    public Command actionCommand;
    public Command exitCommand;
    public Command fireCommand;
    public Command pauseCommand;
    public Command menuCommand;
    
    // Command Handling
    public int pendingAction = 0;
    /**
     * Fire and action commands both store 42, and pause and menu both store 35. Exit sets state to
     * 0, which ends the run loop on its next check.
     */
    private CommandListener commandListener = new CommandListener() {
        private final GameMidlet midlet;
        
        {
            this.midlet = GameMidlet.this;
        }
        
        public void commandAction(Command cmd, Displayable disp) {
            if (cmd == midlet.fireCommand || cmd == midlet.actionCommand) {
                midlet.pendingAction = 42;
                return;
            }
            if (cmd == midlet.pauseCommand || cmd == midlet.menuCommand) {
                midlet.pendingAction = 35;
                return;
            }
            if (cmd == midlet.exitCommand) {
                midlet.state = 0;
            }
        }
    };
    
    /* ===== Command Management ===== */
    
    public void setCommands(Command add, Command act) {
        // The pair already set is left alone: the host repaints on every command change.
        if (add == firstCommand && act == secondCommand) {
            return;
        }
        // Remove existing commands from canvas
        if (firstCommand != null) {
            ((Displayable)canvas).removeCommand(firstCommand);
        }
        // Old commands are removed before the new ones are added, so the canvas carries at most
        // this pair.
        if (secondCommand != null) {
            ((Displayable)canvas).removeCommand(secondCommand);
        }
        
        // Add new commands
        firstCommand = add;
        if (firstCommand != null) {
            ((Displayable)canvas).addCommand(firstCommand);
        }
        // A null argument leaves that slot empty and adds nothing.
        secondCommand = act;
        if (secondCommand != null) {
            ((Displayable)canvas).addCommand(secondCommand);
        }
    }
    
    /* ===== Constructor ===== */
    
    public GameMidlet() {
        this.display = Display.getDisplay(this);
        
        if (state == 1) {
            this.canvas = new GameCanvas(this);
            ((Displayable)canvas).setCommandListener(commandListener);
            
            // ready is raised before loadResources, and the loop below spins until it drops back
            // to 0.
            this.ready = 1;
            canvas.loadResources();
            while (this.ready != 0) {
                // Wait for resource loading to complete
            }
        }
    }
    
    /* ===== MIDlet Lifecycle ===== */
    
    public void startApp() {
        // The guard keeps a second startApp after a pause from starting the thread again, since
        // Thread.start throws IllegalThreadStateException on a thread already started.
        if (state == 1) {
            display.setCurrent(canvas);
            thread.start();
            state = 2;
        }
    }
    
    public void pauseApp() {
        canvas.needsRepaint = true;
    }
    
    /**
     * Silences channels 0 and 1 and stops MIDI on both, then sets state to 0 so the loop exits.
     */
    public void destroyApp(boolean unconditional) {
        // Stop all audio
        canvas.setVolume(0, 0);
        canvas.setVolume(1, 0);
        canvas.stopMidi(0);
        canvas.stopMidi(1);
        state = 0;
    }
    
    /* ===== Main Game Loop ===== */
    
    public void run() {
        while (state != 0) {
            try {
                if (((Displayable)canvas).isShown()) {
                    this.ready = 1;
                    
                    this.frameStart = System.currentTimeMillis();
                    ((Canvas)canvas).repaint();
                    ((Canvas)canvas).serviceRepaints();
                    
                    // For example, with frameDelay 50 and a repaint taking 20 ms, the thread waits
                    // 30 ms. Recomputing elapsed afterwards includes that wait. A frame of 50 ms
                    // or more only yields.
                    this.elapsed = System.currentTimeMillis() - this.frameStart;
                    
                    if (elapsed < frameDelay) {
                        synchronized (this) {
                            this.wait(frameDelay - elapsed);
                        }
                        this.elapsed = System.currentTimeMillis() - this.frameStart;
                    } else {
                        Thread.yield();
                    }
                } else {
                    // While the canvas is hidden, the thread flags a redraw for when it is shown
                    // again and polls about once per frameDelay.
                    canvas.needsRepaint = true;
                    synchronized (this) {
                        // frameDelay is 0 until the first frame, and wait(0) would not return.
                        this.wait(Math.max(frameDelay, 1));
                    }
                }
            } catch (InterruptedException e) {
                // Thread interrupted
            }
        }
        
        // The loop exits only when state is 0. The thread then releases audio and tells the
        // platform the MIDlet is finished.
        destroyApp(false);
        ((MIDlet)this).notifyDestroyed();
    }
}
