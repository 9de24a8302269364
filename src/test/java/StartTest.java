import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Emulator emu;

    @After
    public void stop() {
        emu.stop();
    }

    // job 1: the first start asks for music, then shows the main menu
    @Test
    public void firstStartAsksForMusicThenShowsTheMainMenu() {
        emu = Emulator.start(true);
        assertTrue(emu.waitFor(new Emulator.Condition() {
            public boolean holds() { return emu.getInt("GameMidlet", "menuCurrent") == 9; }
        }, 5000));
        emu.save("start-music");
        emu.tap("SELECT");
        assertTrue(emu.waitFor(new Emulator.Condition() {
            public boolean holds() { return emu.getInt("GameMidlet", "menuCurrent") == 0; }
        }, 3000));
        emu.save("start-menu");
        assertEquals(Boolean.TRUE, emu.get("GameUtil", "musicOn"));
    }
}
