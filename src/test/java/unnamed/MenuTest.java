package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** From the start to the main menu and its screens, in one run of the program. */
public class MenuTest {
    private static final MenuScreen menu() {
        return GameCanvas2.menu;
    }

    /** The colour of an image font, as Backend.loadFont takes it from its image. */
    private static int colour(Object font) {
        // The font is an Object array whose element 3 holds pixels. The mask drops the alpha byte.
        return ((int[]) ((Object[]) font)[3])[0] & 0xFFFFFF;
    }

    @Test
    public void menusFromFirstStartToExit() throws Exception {
        // first start: language (French), the game's sound question, loading, the main menu
        Host.startGame();
        // Screen 9 is the language choice. Two downs and fire pick French, as the check at 122
        // shows.
        assertTrue(Host.waitForScreen(9));
        Host.action(Canvas.DOWN);
        Host.action(Canvas.DOWN);
        Host.fire();
        assertTrue(Host.waitForScreen(5));
        // The left soft key answers yes to sound, which the check at 123 confirms.
        Host.press(Host.LEFT_SOFT);
        assertTrue("loading, then the main menu", Host.waitForMenu(1));
        // String 6 is the New game entry, so its text shows which language is in use.
        assertEquals("Nouveau jeu", Dispatcher.getString(6, null).toString());
        assertTrue("sound on", GameCanvas2.soundPlayer.enabled);
        // its image fonts (resources 3-5): the selected entry in the highlight, the others in white
        assertEquals(0xFFFF00, colour(GameCanvas2.fonts[2]));
        assertEquals(0xFFFFFF, colour(GameCanvas2.fonts[3]));

        // options: language back to English, sound off, the markers toggle; kept in record 0
        Host.select(MenuScreen.mainMenuItems, 14);
        assertTrue(Host.waitForMenu(3));
        Host.select(MenuScreen.optionItems, 16);
        assertFalse("sound off", GameCanvas2.soundPlayer.enabled);
        boolean markers = GameCanvas2.markersEnabled;
        Host.select(MenuScreen.optionItems, 71);
        assertEquals(!markers, GameCanvas2.markersEnabled);
        Host.select(MenuScreen.optionItems, 1);
        assertTrue(Host.waitForMenu(0));
        // Down wraps around the list. At most two presses reach entry 0, which the check at 143
        // shows is English.
        for (int i = 0; i < 2 && menu().selectedIndex != 0; i++) {
            Host.action(Canvas.DOWN);
        }
        Host.fire();
        assertTrue(Host.waitForMenu(3));
        assertEquals("New game", Dispatcher.getString(6, null).toString());
        Host.press(Host.RIGHT_SOFT);
        assertTrue(Host.waitForMenu(1));

        // help, about (with the version from the properties), achievements, objectives, level select
        Host.select(MenuScreen.mainMenuItems, 204);
        assertTrue(Host.waitForMenu(7));
        assertEquals("Help", menu().titleText.toString());
        Host.press(Host.RIGHT_SOFT);
        assertTrue(Host.waitForMenu(1));
        Host.select(MenuScreen.mainMenuItems, 203);
        assertTrue(Host.waitForMenu(7));
        // The about text must contain the version from the application properties.
        assertTrue(menu().bodyText.toString().indexOf("1.0.0") >= 0);
        Host.press(Host.RIGHT_SOFT);
        // These are pairs: a main menu item, then the menu it opens. Each one is left with the
        // right soft key.
        int[] modes = {47, 5, 18, 4, 120, 6};
        for (int i = 0; i < modes.length; i += 2) {
            assertTrue(Host.waitForMenu(1));
            Host.select(MenuScreen.mainMenuItems, modes[i]);
            assertTrue("screen of " + modes[i], Host.waitForMenu(modes[i + 1]));
            Host.press(Host.RIGHT_SOFT);
        }

        // the options outlive the program: a new game object reads them back
        GameCanvas2.markersEnabled = markers;
        GameCanvas2.languageIndex = 5;
        GameCanvas2.loadOptions();
        assertEquals(!markers, GameCanvas2.markersEnabled);
        assertEquals(0, GameCanvas2.languageIndex);

        // the 'more' entry asks first
        assertTrue(Host.waitForMenu(1));
        Host.select(MenuScreen.mainMenuItems, 7);
        // Screen 10 is the question. The right soft key declines it and returns to the main menu
        // without quitting.
        assertTrue(Host.waitForScreen(10));
        Host.press(Host.RIGHT_SOFT);
        assertTrue(Host.waitForMenu(1));
        assertEquals(SDKMIDlet.b.getAppProperty("MIDlet-Info-URL"), ResourceLoader.link.getMoreUrl());

        // new game starts loading level 0
        Host.select(MenuScreen.mainMenuItems, 6);
        assertTrue("level load", Host.waitForScreen(4));
        assertEquals(0, GameCanvas2.currentLevel);
    }
}
