import org.junit.Test;

public class PlayScratchTest {
    static void state(Emulator emu, String tag) {
        System.out.println("STATE " + tag + " mode=" + emu.get("GameEngine", "mode") + "," + emu.get("GameEngine", "instance.modeParam")
            + " room=" + emu.get("GameEngine", "instance.currentLevel2") + " ch=" + emu.get("GameEngine", "instance.currentLevel")
            + " xy=" + (emu.getInt("GameEngine", "instance.baseLayer.worldX") / 256 / 24) + "," + (emu.getInt("GameEngine", "instance.baseLayer.worldY") / 256 / 24)
            + " lock=" + emu.get("GameEngine", "instance.inputLocked") + " dialog=" + (emu.get("GameEngine", "instance.dialogLines") != null)
            + " cell=" + (emu.get("GameEngine", "instance.currentCell") != null) + " anim=" + emu.get("GameEngine", "instance.currentAnim")
            + " overlay=" + emu.get("GameEngine", "instance.overlay"));
    }
    @Test
    public void play() {
        final Emulator emu = Emulator.start(true);
        try {
            Emulator.sleep(1500);
            emu.tap("SELECT");
            Emulator.sleep(500);
            emu.tap("SELECT");
            Emulator.sleep(2500);
            state(emu, "a"); emu.save("q1");
            emu.tap("SELECT"); Emulator.sleep(2000); state(emu, "b"); emu.save("q2");
            emu.tap("SELECT"); Emulator.sleep(2000); state(emu, "c"); emu.save("q3");
            emu.place(8, 11, 2); Emulator.sleep(400);
            state(emu, "d"); emu.save("q4");
            emu.tap("SELECT"); Emulator.sleep(1000); state(emu, "e"); emu.save("q5");
            emu.tap("SELECT"); Emulator.sleep(1000); state(emu, "f"); emu.save("q6");
            emu.tap("SELECT"); Emulator.sleep(1000); state(emu, "g"); emu.save("q7");
            System.out.println("INV " + java.util.Arrays.toString((short[]) emu.get("GameEngine", "instance.obstacleXs")));
            emu.place(10, 12, 4); Emulator.sleep(400); state(emu, "h"); emu.save("q8");
            emu.tap("SELECT");
            Emulator.sleep(300);
            boolean held = false;
            for (int i = 0; i < 400; i++) {
                Emulator.sleep(100);
                int phase = emu.getInt("GameEngine", "instance.manaCurrent");
                int state = emu.getInt("GameEngine", "instance.actionIndex");
                boolean struggling = emu.getInt("GameEngine", "instance.chargeEnd") > emu.getInt("GameEngine", "instance.currentTime");
                if (i % 20 == 0) System.out.println("FISH i=" + i + " state=" + state + " phase=" + phase + " struggle=" + struggling + " tension=" + emu.get("GameEngine", "instance.chaseCount") + " done=" + emu.get("GameEngine", "instance.ammoCount"));
                if (i == 20) emu.save("q9");
                if (state != 0) break;
                boolean pull = phase == 3 && !struggling;
                if (pull && !held) { emu.press("SELECT"); held = true; }
                if (!pull && held) { emu.release("SELECT"); held = false; }
            }
            if (held) emu.release("SELECT");
            Emulator.sleep(1500);
            state(emu, "i"); emu.save("q10");
            System.out.println("INV " + java.util.Arrays.toString((short[]) emu.get("GameEngine", "instance.obstacleXs")) + " counters0=" + ((short[]) emu.get("GameEngine", "instance.counters"))[0]);
        } finally {
            emu.stop();
        }
    }
}
