/*
 * Drives a Phone through startup in four JUnit tests: splash screens and the sound question into
 * the main menu, reading a locale string table past index 127, skipping or exiting from the first
 * splash, and keeping the sound answer across a restart. Each test opens its Phone in
 * try-with-resources, so it is closed even when an assertion fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashScreensThenSoundQuestionThenMainMenu() throws Exception {
        try (Phone phone = new Phone()) {
            assertEquals(1, phone.state());
            phone.frames(20);
            assertEquals(0, phone.state());
            phone.frames(20);
            phone.until(10);
            assertEquals("Sound: Turn the sound on?", phone.page());
            phone.key(Phone.SOFT_RIGHT);
            phone.until(7);
            assertEquals(Arrays.asList("Continue game", "New game", "High scores", "Options", "Help", "Exit"), phone.menu());
        }
    }

    @Test
    public void stringTableOfMoreThan127Strings() throws Exception {
        try (Phone phone = new Phone("Locale: xx")) {
            // Index 129 lies past 127, the largest signed byte, which the test name singles out.
            assertEquals("s129", phone.string(129));
        }
    }

    @Test
    public void firstSplashSkipsOrExits() throws Exception {
        try (Phone phone = new Phone()) {
            phone.until(0);
            phone.key(Phone.FIRE);
            phone.until(10);
            phone.restart();
            phone.until(0);
            phone.key(Phone.SOFT_RIGHT);
            // On the same first splash, SOFT_RIGHT exits where FIRE above did not.
            assertTrue(phone.exits());
        }
    }

    @Test
    public void soundAnswerIsSaved() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMenu(true);
            assertEquals(1, phone.record("Clayp")[0]);
            phone.restart();
            // The saved first byte still reads 1 after restart, before toMenu(false) changes the
            // answer.
            assertEquals(1, phone.saveData()[0]);
            phone.toMenu(false);
            assertEquals(0, phone.record("Clayp")[0]);
        }
    }
}
