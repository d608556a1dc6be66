import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PlayTest {
    private static Object last(Phone phone, String list) throws Exception {
        Object actor = phone.get(list);
        while (actor != null && phone.get(actor, "next") != null) {
            actor = phone.get(actor, "next");
        }
        return actor;
    }

    /** Puts a still target of that kind where the shot will be in a frame. */
    private static Object targetOnShot(Phone phone, int kind) throws Exception {
        Object shot = phone.get("Actor.blockHead");
        phone.call(null, "Actor.spawn", (byte) kind, false);
        Object target = last(phone, "Actor.enemyHead");
        phone.set(target, "x", phone.get(shot, "x"));
        phone.set(target, "y", phone.get(shot, "y"));
        phone.set(target, "dx", 0);
        phone.set(target, "dy", 0);
        return target;
    }

    private static void fire(Phone phone) throws Exception {
        phone.key(Phone.FIRE);
        phone.frames(3);
        assertNotNull(phone.get("Actor.blockHead"));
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
            assertEquals(0, phone.num("GameCanvas2.level"));
            assertEquals(6, phone.num("GameCanvas2.shots"));
            assertEquals(0, phone.num("GameCanvas2.coins"));
            assertTrue(phone.num("GameCanvas2.timer") >= 1210);
        }
    }
}
