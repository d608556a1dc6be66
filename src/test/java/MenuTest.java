/*
 * Drives the game's main menu through Phone. Each test first answers the sound question (state 10)
 * to reach the main menu (state 7), then presses keys and picks labels. It checks the menu's
 * static fields, the labels Phone.menu reads back, the pages shown and the saved record. The cases
 * are Options toggles, About, Language, Help, the empty local score table, and Exit, which ends
 * the MIDlet only after its confirmation.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MenuTest {
    @Test
    public void mainMenuMovesSelectsAndAsksBeforeExit() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMenu(false);
            // Item 0, Continue game, is hidden here, so the selection starts at 1 and UP cannot
            // move onto it.
            assertEquals(1, phone.num("MenuScreen.selectedItem"));
            phone.key(Phone.UP);
            assertEquals("the hidden Continue game is not selected", 1, phone.num("MenuScreen.selectedItem"));
            phone.key(Phone.DOWN);
            phone.key(Phone.DOWN);
            // Two DOWNs go 1 → 2 → 3, and FIRE on item 3 opens the Options submenu whose labels
            // follow.
            assertEquals(3, phone.num("MenuScreen.selectedItem"));
            phone.key(Phone.FIRE);
            assertEquals(Arrays.asList("Sound: off", "Vibration: on", "About", "Language"), phone.menu());
            // SOFT_RIGHT in a submenu goes back to menu 0, the main menu; pressed there, it opens
            // the Exit/Back question instead.
            phone.key(Phone.SOFT_RIGHT);
            assertEquals(0, phone.num("MenuScreen.activeMenuIndex"));
            phone.key(Phone.SOFT_RIGHT);
            assertEquals(Arrays.asList("Exit", "Back"), phone.menu());
            phone.choose("Back");
            assertEquals(0, phone.num("MenuScreen.activeMenuIndex"));
            // Exit picked from the main menu leads to the same question that SOFT_RIGHT opened.
            phone.choose("Exit");
            assertEquals(Arrays.asList("Exit", "Back"), phone.menu());
            // Confirming ends the game: exits steps frames until App.destroyed, then checks that
            // the MIDlet context is gone.
            phone.choose("Exit");
            assertTrue(phone.exits());
        }
    }

    @Test
    public void helpFromTheMainMenu() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMenu(false);
            phone.choose("Help");
            // State 11 is the help page, and SOFT_LEFT leaves it for the main menu.
            phone.until(11);
            assertTrue(phone.page(), phone.page().startsWith("Help: Shoot the clay pigeons"));
            phone.key(Phone.SOFT_LEFT);
            phone.until(7);
        }
    }

    @Test
    public void optionsToggleSoundAndVibrationShowAboutAndSwitchLanguage() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMenu(false);
            phone.choose("Options");
            phone.choose("Sound: off");
            phone.choose("Vibration: on");
            assertEquals(Arrays.asList("Sound: on", "Vibration: off", "About", "Language"), phone.menu());
            // Both toggles are written to the Clayp record as soon as they are chosen, without
            // leaving the menu.
            assertEquals(1, phone.record("Clayp")[0]);
            assertEquals(1, phone.record("Clayp")[1]);
            phone.choose("About");
            phone.until(12);
            assertEquals("About: Clay Pigeons Version 01.01.01", phone.page());
            phone.key(Phone.SOFT_LEFT);
            phone.until(7);
            phone.choose("Language");
            assertEquals(Arrays.asList("English", "Русский"), phone.menu());
            phone.choose("Русский");
            // The string table switches language at once, before any restart.
            assertEquals("Язык", phone.string(61));
            // restart keeps the same in-memory record stores, so the chosen language is read back
            // from them and the next sound question is in Russian.
            phone.restart();
            phone.until(10);
            assertEquals("Звук: Включить звук?", phone.page());
        }
    }

    @Test
    public void localScoresFromTheMenuWhenEmpty() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMenu(false);
            phone.choose("High scores");
            assertEquals(Arrays.asList("Local scores", "Online scores"), phone.menu());
            phone.choose("Local scores");
            phone.until(19);
            assertEquals("Local scores", phone.get("MenuScreen.headerText"));
            // An empty table still gives a zero-length name array.
            assertEquals(0, ((String[]) phone.get("MenuScreen.entryNames")).length);
            phone.key(Phone.SOFT_LEFT);
            phone.until(7);
        }
    }
}
