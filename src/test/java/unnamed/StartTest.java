/*
 * Starts the game and waits for screen 9, which must come first.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashRunsToTheGameCanvas() throws Exception {
        Host.startGame();
        assertTrue("the language choice comes first", Host.waitForScreen(9));
    }
}
