package game;

import org.junit.After;
import org.junit.Before;

/** Each test starts the game on a device with no saved data. */
public abstract class FreshInstall {

    protected Emulator game;
    protected GameCanvas canvas;

    @Before
    public void startFresh() throws Exception {
        // The stores are wiped before the start, because in-memory stores outlive earlier tests in
        // the same JVM.
        Emulator.wipeRecordStores();
        game = new Emulator();
        canvas = game.canvas;
    }

    @After
    public void closePlayers() {
        Emulator.closeAll();
    }
}
