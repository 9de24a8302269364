import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;

// Jobs 8, 14: the chapter scripts, the chapters and the ending
public class StoryTest {
    private Emulator emu;

    @After
    public void stop() {
        emu.stop();
    }

    private String[] lines() {
        return (String[]) emu.get("GameEngine", "instance.dialogLines");
    }

    /** Stands next to the unit (one row below or above), facing it, presses 5 and waits for a dialogue. */
    private void pressAt(final Object unit, int rows, int facing) {
        Emulator.Condition ahead = new Emulator.Condition() {
            public boolean holds() {
                return emu.get("GameEngine", "instance.currentAnim") == unit;
            }
        };
        emu.clearThings(unit);
        // an animal that comes near may take the player's eye for a while
        for (int i = 0; i < 8 && !ahead.holds(); i++) {
            emu.place(emu.intField(unit, "worldX") / 256 / 24, emu.intField(unit, "worldY") / 256 / 24 + rows, facing);
            emu.waitFor(ahead, 2000);
        }
        assertTrue("the unit is ahead", ahead.holds());
        emu.tap("SELECT");
        assertTrue("a dialogue", emu.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return lines() != null;
            }
        }, 5000));
    }

    private String talkToMike() {
        pressAt(((Object[]) emu.get("GameEngine", "instance.actors"))[0], 1, 2);
        assertEquals("Mike's portrait", 1, emu.getInt("GameEngine", "instance.bgmTrack"));
        return emu.readDialogues();
    }

    @Test
    public void theProloguesQuestTeachesFishingAndStartsChapterOne() {
        emu = Emulator.start(true);
        emu.newGame();
        // a sardine caught before Mike asks for one does not count
        emu.gameCall("recordHit", new Object[] {new Integer(0)});
        String said = talkToMike();
        assertTrue(said, said.startsWith("We need food.") && said.indexOf("Catch a sardine") > 0);
        assertEquals("a rod", 1, emu.itemCount(4));
        assertEquals("bait", 10, emu.itemCount(54));
        said = talkToMike();
        assertTrue("not yet: " + said, said.startsWith("No sardine yet?"));
        assertEquals(0, emu.itemCount(0));
        assertFalse(((Boolean) emu.get("GameUtil", "hasSave")).booleanValue());
        // what a sardine on the line counts
        emu.gameCall("recordHit", new Object[] {new Integer(0)});
        emu.give(38, 1);
        said = talkToMike();
        assertTrue(said, said.startsWith("A fine sardine!") && said.indexOf("Fish can be cooked") > 0);
        assertTrue("chapter 1 begins: " + said, said.indexOf("Smoke rises") > 0);
        assertEquals("the shovel", 1, emu.itemCount(0));
        assertEquals("seeds", 5, emu.itemCount(56));
        assertArrayEquals("the fire's and the workbench's recipes", new short[] {1, 38, 1, 1, 59, 1, 1, 6, 1, 1, 55, 10},
                (short[]) emu.get("GameEngine", "instance.actionTable"));
        assertTrue("saved", ((Boolean) emu.get("GameUtil", "hasSave")).booleanValue());
        assertEquals(1, emu.getInt("GameEngine", "instance.currentLevel"));
    }

    @Test
    public void theChapterMenuStartsTheEpilogueAndTheRaftEndsTheGame() {
        emu = Emulator.start(true);
        emu.waitFor(emu.menu(9), 5000);
        emu.tap("SELECT");
        emu.waitFor(emu.menu(0), 3000);
        emu.set("GameUtil", "hasPurchase", Boolean.TRUE);
        emu.tap("SELECT");
        assertTrue("New game offers the chapters", emu.waitFor(emu.menu(11), 3000));
        for (int i = 0; i < 7; i++) {
            emu.tap("DOWN");
        }
        assertEquals(7, ((int[]) emu.get("GameMidlet", "menuSelected"))[11]);
        emu.tap("SELECT");
        assertTrue(emu.waitFor(emu.inGame(), 5000));
        String said = emu.readDialogues();
        assertTrue(said, said.startsWith("Everyone helped to build the raft."));
        assertEquals(7, emu.getInt("GameEngine", "instance.currentLevel"));
        assertEquals("at the camp", 15, emu.room());
        assertEquals("the prologue's shovel", 1, emu.itemCount(0));
        emu.walkOff(1, 8, "LEFT");
        emu.walkOff(1, 8, "LEFT");
        emu.walkOff(1, 8, "LEFT");
        assertEquals(12, emu.room());
        Object raft = null;
        List things = emu.units(21);
        for (int i = 0; i < things.size(); i++) {
            if (((int[]) emu.field(things.get(i), "intStates"))[0] == 70) {
                raft = things.get(i);
            }
        }
        assertNotNull("the raft waits in the bay", raft);
        pressAt(raft, -1, 4);
        assertTrue(lines()[0].startsWith("Everyone aboard!"));
        for (int i = 0; i < 20 && lines() != null; i++) {
            emu.tap("SELECT");
        }
        assertTrue("the ending text scrolls up the screen", emu.waitFor(new Emulator.Condition() {
            public boolean holds() {
                int y = emu.getInt("GameEngine", "instance.creditTimer");
                return emu.get("GameEngine", "instance.creditLines2") != null && y > 0 && y < 150;
            }
        }, 30000));
        assertEquals("STRANDED", ((String[]) emu.get("GameEngine", "instance.creditLines2"))[0]);
        emu.save("the-end");
        assertTrue("the text is on the screen", emu.waitFor(new Emulator.Condition() {
            public boolean holds() {
                for (int x = 0; x < 176; x++) {
                    for (int y = 0; y < 206; y++) {
                        if ((emu.screen().getRGB(x, y) & 0xffffff) == 0xffffff) {
                            return true;
                        }
                    }
                }
                return false;
            }
        }, 2000));
        // a short-cut past the rest of the scroll, about 50 seconds
        emu.setField(emu.game(), "creditTimer", new Integer(emu.getInt("GameEngine", "instance.creditLimit") + 1));
        assertTrue("back to the main menu", emu.waitFor(emu.menu(0), 10000));
    }
}
