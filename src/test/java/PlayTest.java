/*
 * Plays the game's levels through Phone, reaching into its actor lists and state fields by
 * reflection. Helpers clear the sky, spawn a target of a given kind and pin it still. They fire a
 * shot and move the target onto it, so the next frame's hit check decides the outcome.
 * Phone.endLevel sets the points and runs the timer out to force a level's end. The tests cover
 * the intro and play states, the keys, scoring by target kind, level completion and game over with
 * the saved record, the pause menu, and continuing a saved game across a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PlayTest {
    /**
     * Walks an actor list from its static head through each actor's next field and returns the
     * tail, or null when the list is empty.
     */
    private static Object last(Phone phone, String list) throws Exception {
        Object actor = phone.get(list);
        while (actor != null && phone.get(actor, "next") != null) {
            actor = phone.get(actor, "next");
        }
        return actor;
    }

    /** Clears the sky and holds a target of that kind still in it: no other comes while one flies. */
    private static Object target(Phone phone, int kind) throws Exception {
        phone.call(null, "Actor.clearAll");
        return still(phone, kind, 40);
    }

    /**
     * Spawns a target, takes it as the enemy list's last actor, and pins it at x 88 (the middle of
     * the 176-pixel-wide screen Phone paints) and at row y, with zero speed.
     */
    private static Object still(Phone phone, int kind, int y) throws Exception {
        // The kind is cast to byte because Method.invoke unboxes only to the parameter's own type.
        phone.call(null, "Actor.spawn", (byte) kind, false);
        Object target = last(phone, "Actor.enemyHead");
        phone.set(target, "x", 88);
        phone.set(target, "y", y);
        phone.set(target, "dx", 0);
        phone.set(target, "dy", 0);
        return target;
    }

    /** Moves the target to where the shot will be in a frame. */
    private static void onShot(Phone phone, Object target) throws Exception {
        // Only the head of the shot list is used, so exactly one shot is assumed in flight, as
        // fire leaves it.
        Object shot = phone.get("Actor.shotHead");
        phone.set(target, "x", phone.get(shot, "x"));
        phone.set(target, "y", phone.get(shot, "y"));
    }

    private static void fire(Phone phone) throws Exception {
        phone.key(Phone.FIRE);
        // Three frames let the key's shot be created before the check.
        phone.frames(3);
        assertNotNull(phone.get("Actor.shotHead"));
    }

    @Test
    public void newGameIntroThenLevelOne() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMenu(false);
            phone.choose("New game");
            phone.until(9);
            assertEquals("New game: Score 30 points in 2 minutes. Good luck!", phone.page());
            phone.key(Phone.SOFT_LEFT);
            phone.until(4);
            // Level 0 is the one the pages call level 1; it starts with six shots and no points.
            assertEquals(0, phone.num("GameCanvas2.level"));
            assertEquals(6, phone.num("GameCanvas2.shots"));
            assertEquals(0, phone.num("GameCanvas2.coins"));
            assertTrue(phone.num("GameCanvas2.timer") >= 1210);
        }
    }

    @Test
    public void keysAimChangeSideFireAndBuyShots() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMenu(false);
            phone.newGame();
            phone.key(Phone.UP);
            // UP sets facing to 1, and two DOWNs from there leave it at 2.
            assertEquals(1, phone.num("GameCanvas2.facing"));
            phone.key(Phone.DOWN);
            phone.key(Phone.DOWN);
            assertEquals(2, phone.num("GameCanvas2.facing"));
            phone.key(Phone.RIGHT);
            assertEquals(1, phone.num("GameCanvas2.aimMode"));
            phone.key(Phone.LEFT);
            assertEquals(0, phone.num("GameCanvas2.aimMode"));
            // Firing costs a shot, so 6 becomes 5.
            fire(phone);
            assertEquals(5, phone.num("GameCanvas2.shots"));
            Object shot = phone.get("Actor.shotHead");
            int x = (Integer) phone.get(shot, "x");
            phone.frames(1);
            assertTrue("the shot flies to the right", (Integer) phone.get(shot, "x") > x);
            phone.set("GameCanvas2.coins", 10);
            // Key '1' is sent as its character code, the way the phone reports number keys, and
            // buys one shot for one point: 5 shots and 10 points become 6 and 9.
            phone.key('1');
            assertEquals(6, phone.num("GameCanvas2.shots"));
            assertEquals(9, phone.num("GameCanvas2.coins"));
            // shots is set as a Byte because reflection needs the field's own type. The second
            // purchase checks that a single point is enough: 3 shots and 1 point become 4 and 0.
            phone.set("GameCanvas2.shots", (byte) 3);
            phone.set("GameCanvas2.coins", 1);
            phone.key('1');
            assertEquals("points pay for one shot", 4, phone.num("GameCanvas2.shots"));
            assertEquals(0, phone.num("GameCanvas2.coins"));
            // The timer drops by exactly one per stepped frame, so five frames take 5.
            int timer = phone.num("GameCanvas2.timer");
            phone.frames(5);
            assertEquals(timer - 5, phone.num("GameCanvas2.timer"));
        }
    }

    @Test
    public void targetsOfTheLevelsThemeAppear() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMenu(false);
            phone.newGame();
            // Targets spawn on their own; up to 100 frames are stepped while waiting for the
            // first.
            for (int i = 0; i < 100 && phone.get("Actor.enemyHead") == null; i++) {
                phone.frames(1);
            }
            int kind = (Byte) phone.get(phone.get("Actor.enemyHead"), "kind");
            // Level 0's targets are of kinds 1 to 5.
            assertTrue("kind " + kind, kind >= 1 && kind <= 5);
        }
    }

    @Test
    public void hitTargetAddsItsPointsOrTakesThemAway() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMenu(false);
            phone.newGame();
            // A kind 1 target adds 10 points; a kind 6 target hit next brings the 10 back to 0.
            Object target = target(phone, 1);
            fire(phone);
            onShot(phone, target);
            phone.frames(1);
            assertTrue((Boolean) phone.get(target, "dead"));
            assertEquals(10, phone.num("GameCanvas2.coins"));
            target = target(phone, 6);
            fire(phone);
            onShot(phone, target);
            phone.frames(1);
            assertEquals(0, phone.num("GameCanvas2.coins"));
        }
    }

    @Test
    public void theFreezingTargetTakesAllOthersWithIt() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMenu(false);
            phone.newGame();
            // Kind 12 is hit, and kind 7, pinned at y 100 away from the shot, dies with it; both
            // targets' points are added, 30 in all.
            Object freezer = target(phone, 12);
            Object other = still(phone, 7, 100);
            fire(phone);
            onShot(phone, freezer);
            phone.frames(1);
            assertTrue((Boolean) phone.get(freezer, "dead"));
            assertTrue((Boolean) phone.get(other, "dead"));
            assertEquals(20 + 10, phone.num("GameCanvas2.coins"));
        }
    }

    @Test
    public void aBouncingTargetIsKnockedBackByItsFirstShotAndKilledByTheSecond() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMenu(false);
            phone.newGame();
            // Kind 9 survives its first hit but spends the shot. Three frames pass before the
            // second shot, which kills it and leaves 40 points.
            Object bouncer = target(phone, 9);
            fire(phone);
            onShot(phone, bouncer);
            phone.frames(1);
            assertFalse((Boolean) phone.get(bouncer, "dead"));
            assertNull("the shot is spent", phone.get("Actor.shotHead"));
            phone.frames(3);
            fire(phone);
            onShot(phone, bouncer);
            phone.frames(1);
            assertTrue((Boolean) phone.get(bouncer, "dead"));
            assertEquals(40, phone.num("GameCanvas2.coins"));
        }
    }

    @Test
    public void enoughPointsCompleteTheLevelAndTheNextFollows() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMenu(false);
            phone.newGame();
            // 30 points meet level 1's goal, so the levelComplete flag is up once the timer runs
            // out.
            phone.endLevel(30);
            assertTrue((Boolean) phone.get("GameCanvas2.levelComplete"));
            phone.key(Phone.SOFT_LEFT);
            phone.until(17);
            assertEquals("Level complete: You reached level 2. Your points: 30", phone.page());
            // Bytes 9 and 10 of the saved record read 1 once the level-complete page shows, before
            // the next level starts.
            byte[] saved = phone.record("Clayp");
            assertEquals(1, saved[9]);
            assertEquals(1, saved[10]);
            phone.key(Phone.SOFT_LEFT);
            phone.until(8);
            assertEquals("Level 2: Score 100 points in 2 minutes.", phone.page());
            phone.key(Phone.SOFT_LEFT);
            // Play is state 5 here, not 4 as after the first intro. Level 1 brings theme 1, the
            // points carry over and the timer starts afresh.
            phone.until(5);
            assertEquals(1, phone.num("GameCanvas2.level"));
            assertEquals(1, phone.num("GameCanvas2.theme"));
            assertEquals(30, phone.num("GameCanvas2.coins"));
            assertTrue(phone.num("GameCanvas2.timer") >= 1210);
        }
    }

    @Test
    public void tooFewPointsEndTheGame() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMenu(false);
            phone.newGame();
            // With no points the goal is missed and the game ends, while byte 9 of the record
            // stays 0.
            phone.endLevel(0);
            assertTrue((Boolean) phone.get("GameCanvas2.gameOver"));
            assertEquals(0, phone.record("Clayp")[9]);
            phone.key(Phone.SOFT_LEFT);
            phone.until(16);
            assertEquals("Game over: Your score: 0", phone.page());
            phone.key(Phone.SOFT_LEFT);
            phone.until(7);
        }
    }

    @Test
    public void theLastLevelEndsTheGameWhateverThePoints() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMenu(false);
            phone.newGame();
            // Level 29 is the last of the 30, so even 99999 points end the game there rather than
            // completing the level.
            phone.set("GameCanvas2.level", 29);
            phone.endLevel(99999);
            assertTrue((Boolean) phone.get("GameCanvas2.gameOver"));
            phone.key(Phone.SOFT_LEFT);
            phone.until(16);
            assertEquals("The end: You have played all 30 levels! A new high score: 99999!", phone.page());
        }
    }

    @Test
    public void pauseMenuResumesTogglesHelpsAndQuits() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMenu(false);
            phone.newGame();
            // SOFT_RIGHT in play opens the pause menu, state 3.
            phone.key(Phone.SOFT_RIGHT);
            phone.until(3);
            // The timer is read on pausing, so the check after Continue shows that the pause, Help
            // included, did not run it down.
            int timer = phone.num("GameCanvas2.timer");
            assertEquals(Arrays.asList("Continue", "Sound: off", "Vibration: on", "Help", "Exit"), phone.menu());
            phone.choose("Sound: off");
            phone.choose("Vibration: on");
            assertEquals(Arrays.asList("Continue", "Sound: on", "Vibration: off", "Help", "Exit"), phone.menu());
            assertEquals(1, phone.record("Clayp")[0]);
            assertEquals(1, phone.record("Clayp")[1]);
            phone.choose("Help");
            phone.until(11);
            phone.key(Phone.SOFT_LEFT);
            phone.until(3);
            phone.choose("Continue");
            phone.until(6);
            // A delta of 2 allows for the frames stepped while the play screen comes back.
            assertEquals(timer, phone.num("GameCanvas2.timer"), 2);
            // Phone.interrupt pauses and resumes the MIDlet with the game's loop running, and the
            // game then shows its pause menu.
            phone.interrupt();
            phone.until(3);
            phone.choose("Exit");
            // State 23 asks before quitting: SOFT_RIGHT goes back to the pause menu, and SOFT_LEFT
            // confirms and lands on the main menu.
            phone.until(23);
            assertEquals("Exit: Quit this game?", phone.page());
            phone.key(Phone.SOFT_RIGHT);
            phone.until(3);
            phone.choose("Exit");
            phone.until(23);
            phone.key(Phone.SOFT_LEFT);
            phone.until(7);
        }
    }

    @Test
    public void continueGameFromTheMenuAndAfterARestart() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMenu(false);
            phone.newGame();
            // 40 points complete level 1, and quitting during level 2 leaves a game to continue.
            phone.endLevel(40);
            phone.key(Phone.SOFT_LEFT);
            phone.until(17);
            phone.key(Phone.SOFT_LEFT);
            phone.until(8);
            phone.key(Phone.SOFT_LEFT);
            phone.until(5);
            phone.key(Phone.SOFT_RIGHT);
            phone.until(3);
            phone.choose("Exit");
            phone.until(23);
            phone.key(Phone.SOFT_LEFT);
            phone.until(7);
            // The loop runs twice: once in the same run, then after a restart that keeps the
            // record stores. Both times Continue game is shown as item 0 and is selected first.
            for (int start = 0; start < 2; start++) {
                assertEquals(0, phone.num("MenuScreen.selectedItem"));
                phone.choose("Continue game");
                // Continuing uses its own states, 31 for the level page and 32 for play, and
                // restores level 1 with its 40 points.
                phone.until(31);
                assertEquals("Level 2: Score 100 points in 2 minutes.", phone.page());
                phone.key(Phone.SOFT_LEFT);
                phone.until(32);
                assertEquals(1, phone.num("GameCanvas2.level"));
                assertEquals(40, phone.num("GameCanvas2.coins"));
                phone.restart();
                phone.toMenu(false);
            }
        }
    }
}
