package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The script VM's scheduling that the levels' scripts rest on, on test scripts (resources 901-906):
 * 1 ends at once, 2 waits 100 ticks; 3 blocks itself, 4 stops itself, 5 waits 0 ms, 6 unblocks an id
 * that no instance has; 3 to 6 then start script 2.
 */
public class ScriptTest {
    private static ScriptVm load() {
        ScriptVm vm = new ScriptVm();
        for (int res = 901; res <= 906; res++) {
            // Added in order, resources 901 to 906 become scripts 1 to 6.
            vm.addScript(res);
        }
        return vm;
    }

    @Test
    public void endedInstancesFreeTheirSlots() {
        ScriptVm vm = load();
        // Seventy spawns is more than the 64 slots. Two runs end each instance, so a spawn only
        // fails (-1) if ended instances keep their slots.
        for (int i = 0; i < 70; i++) {
            assertTrue("spawn " + i, vm.spawn(1, -1) != -1);
            vm.runScheduled();
            vm.runScheduled();
        }
    }

    @Test
    public void sixtyFourWaitingInstancesRunAndAreRemoved() {
        ScriptVm vm = load();
        for (int i = 0; i < 64; i++) {
            assertTrue(vm.spawn(2, -1) != -1);
        }
        vm.runScheduled();
        vm.runScheduled();
        vm.removeAll();
        // Once all slots are free, a new spawn gets instance id 1 again.
        assertEquals("all slots free again", 1, vm.spawn(2, -1));
    }

    /** Script id runs once; returns whether it went on to start script 2 (instance id 2). */
    private static boolean goesOn(int id, int runs) {
        ScriptVm vm = load();
        vm.spawn(id, -1);
        for (int i = 0; i < runs; i++) {
            vm.runScheduled();
        }
        // The spawned script is instance 1, so a started script 2 is instance 2.
        return vm.findActiveIndex(2) != -1;
    }

    @Test
    public void blockingOrStoppingItselfEndsTheRun() {
        assertTrue("blocked by its own id", !goesOn(3, 1));
        assertTrue("stopped by its own id", !goesOn(4, 1));
    }

    @Test
    public void aMillisecondWaitEnds() {
        // The zero-millisecond wait only ends on the second run, so one run would not reach script
        // 2.
        assertTrue(goesOn(5, 2));
    }

    @Test
    public void unblockingAnUnknownIdGoesOn() {
        assertTrue(goesOn(6, 1));
    }
}
