/*
 * Runs a timed shooting round and also does the shared start-up for the game. At start-up it reads
 * application properties, loads a 300-byte save buffer from a record store, probes for locale
 * string files and builds the soft-key commands. Each frame, tick() calls update(), which handles
 * pause requests and the end of the timer, reads input, steps the fire animation, updates the
 * Actor shot and enemy lists, spawns enemies and ages floating effects. render() then draws the
 * backdrop, sprites, player, HUD and any end message. The state is static and shared with
 * MenuScreen, GameGraphics, Actor and GameCanvas, and enter() resets it according to gameState
 * before a round runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameCanvas2 extends GameGraphics {
   public static int screenWidth;
   public static int screenCenterX;
   public static int canvasHeight;
   public static int screenHeight;
   public static int screenCenterY;
   /**
    * Compared against Canvas game actions in handleInput, which clears it afterwards so each press
    * is handled once.
    */
   public static int keyCode;
   /**
    * Tested for Canvas.FIRE to leave an end state and for -7 to pause; handleInput does not clear
    * it.
    */
   public static int actionKey;
   /**
    * A fire press is ignored while this holds -6 or 6.
    */
   public static int prevKeyCode;
   public static Font defaultFont = Font.getDefaultFont();
   public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
   public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public static Font titleFont = largeFont;
   public static Font bodyFont = smallFont;
   public static int largeFontHeight;
   public static int smallFontHeight;
   public static Random random = new Random();
   /**
    * enter() acts only on 4 (full reset), 5 (partial reset) and 32 (load progress, then partial
    * reset).
    */
   public static int gameState;
   /**
    * update and handleInput set it to 3 to pause, 16 after a loss and 17 after a win.
    */
   public static int nextScreen;
   public static boolean leaving;

   /**
    * Allocated as 300 bytes in initGame; byte 2 holds the locale index and byte 3 the tag written
    * by saveState.
    */
   public static byte[] saveData;
   public static int frameCount;
   public static Command resumeCommand;
   public static Command pauseCommand;
   public static Command cancelCommand;
   public static Command restartCommand;
   public static Command continueCommand;
   public static Command okCommand;
   public static Command skipCommand;
   public static Command nextCommand;
   public static Command exitCommand;
   public static Command optionsCommand;
   public static Command startCommand;
   public static Command helpCommand;
   public static Command[] softKeyCommands;
   public static String[] stringTable;
   public static String[] keyChars;
   public static String netProperty;
   public static int localeCount;
   /**
    * One flag per two-letter code in the packed locale string, set when that locale's .str
    * resource exists.
    */
   public static boolean[] localeExists;
   public static boolean netEnabled = true;
   public static String price;
   public static String playerTitle;
   public static String pendingText;
   public static byte saveTag = 0x45;
   public static boolean gameOver = false;
   public static boolean levelComplete = false;
   /**
    * theme is derived as level % 3, and a timed-out round can only be won while level is below 29.
    */
   public static int level = 0;
   public static int theme = 0;
   /**
    * Serves as the score, and is also spent by the refill key.
    */
   public static int coins = 0;
   /**
    * Set to 1220 by resetGame and decremented once per update; drawTimer reads it as tenths of a
    * second.
    */
   public static int timer = 0;
   /**
    * Takes 0, 1 or 2 and is added to frame indices; UP and DOWN step it along 1, 0, 2 without
    * wrapping.
    */
   public static byte facing = 0x00;
   /**
    * 0 draws the player at the left edge, and 1 draws it at the right edge with the first boolean
    * argument of drawFrame set.
    */
   public static byte aimMode = 0x00;
   /**
    * 0 means idle; a shot steps it 1 through 4 and then back to 0.
    */
   public static byte animFrame = 0x00;
   public static byte shots;
   /**
    * The displayed ammo count; it climbs by one per update until it equals shots.
    */
   public static byte ammo;

   /**
    * Holds (dx, dy) pairs indexed facing*2 for aimMode 0 and 6 + facing*2 for aimMode 1.
    */
   public static byte[] flashOffsets = {-1, 1, -4, 0, 0,
         4, 1, 1, 4, 0, 0, 4};
   public static byte[] shotOffsets = {-2, 1, -5, 0, 0,
         4, 1, 2, 4, 0, 0, 5};
   /**
    * Per-theme upper bound, inclusive, of the enemy kinds that maybeSpawnEnemy picks; minKind
    * holds the matching lower bounds.
    */
   public static byte[] maxKind = 
         {6, 20, 13};
   public static byte[] minKind = 
         {1, 14, 7};
   // each effect takes four ints: type, x, y, remaining frames
   public static int[] effects = new int[40];

   static {
      largeFontHeight = titleFont.getHeight();
      smallFontHeight = smallFont.getHeight();
   }

   public static void initGame() {
      // A G4RT-Net value of exactly "0" turns networking off, and that later also hides the
      // more-games entry.
      netProperty = App.instance.getAppProperty("G4RT-Net");
      if (netProperty != null && netProperty.equals("0")) {
         netEnabled = false;
      }

      String locale = App.instance.getAppProperty("Locale");
      String moreProp;
      // The more-games entry is shown only for locales starting with "ru" and G4RT-More not set to
      // "0"; if Locale is absent the flag keeps its previous value.
      if (locale != null) {
         if (locale.substring(0, 2).equals("ru")) {
            moreProp = App.instance.getAppProperty("G4RT-More");
            if (moreProp != null && moreProp.equals("0")) {
               MenuScreen.showMoreGames = false;
            } else {
               MenuScreen.showMoreGames = true;
            }
         } else {
            MenuScreen.showMoreGames = false;
         }
      }

      if (!netEnabled) {
         MenuScreen.showMoreGames = false;
      }

      // The buffer must exist before readRecord copies into it; with no stored record it keeps its
      // zeros.
      saveData = new byte[300];
      readRecord();
      MenuScreen.initCircleTable();
      MenuScreen.headerOffsetY = -(MenuScreen.headerHeight() + 2);
      // Probing runs only once, because the array stays non-null afterwards; the 20-character code
      // string gives 10 locales.
      if (localeExists == null) {
         localeExists = new boolean["frendeitnlplroskesru".length() / 2];
         localeCount = 0;

         for (int i = 0; i < localeExists.length; ++i) {
            // A locale counts as present when its resource can be read, for example index 1 gives
            // "/en.str".
            if (GameGraphics.readResourceBytes(new StringBuffer("/")
                  .append(localeCode(i)).append(".str").toString()) != null) {
               localeExists[i] = true;
               localeCount++;
            }
         }
      }
      // Runs after readRecord so that the saved locale index in byte 2 chooses the language.
      loadStrings(saveData[2]);
      GameGraphics.loadFrameInfo();

      GameGraphics.loadPlayers();
      // The source string holds one group of characters per keypad key, separated by newlines.
      keyChars = GameGraphics.wrapText(
            "0+\n_,@.-':!?/1\nabcABC2\ndefDEF3\nghiGHI4\njklJKL5\nmnoMNO6\npqrsPQRS7\ntuvTUV8\nwxyzWXYZ9\n*\n #",
            null, 0);

   }

   /**
    * Stamps the tag into byte 3 before the buffer is written out.
    */
   public static void saveState() {
      saveData[3] = saveTag;
      persistSave();
   }

   /**
    * Commands are rebuilt after the table changes so their labels follow the new language.
    */
   public static void loadStrings(int localeIndex) {
      stringTable = GameGraphics.loadLocalizedStrings(localeCode(localeIndex));
      createCommands();
   }

   /**
    * Slices the packed code string two characters at a time; index 2 gives characters 4 to 6,
    * "de".
    */
   public static String localeCode(int index) {
      return "frendeitnlplroskesru".substring(index * 2, index * 2 + 2);
   }

   /**
    * Labels come from the string table, so this must run after stringTable is loaded; BACK
    * commands get priority 1 and OK commands priority 0.
    */
   public static void createCommands() {
      okCommand = new Command(getString(3), Command.BACK, 1);
      helpCommand = new Command(getString(27), Command.BACK, 1);
      startCommand = new Command(getString(6), Command.BACK,
            1);
      exitCommand = new Command(getString(8), Command.BACK, 1);
      optionsCommand = new Command(getString(2),
            Command.BACK, 1);
      nextCommand = new Command(getString(13), Command.OK, 0);
      skipCommand = new Command(getString(7), Command.OK, 0);
      pauseCommand = new Command(getString(4), Command.OK, 0);
      resumeCommand = new Command(getString(1), Command.OK, 0);
      cancelCommand = new Command(getString(9), Command.OK, 0);
      continueCommand = new Command(getString(28),
            Command.OK, 0);
      restartCommand = new Command(getString(11), Command.OK,
            0);
   }

   public final void reset() {
   }

   /**
    * Slot 0 is the left soft key and slot 1 the right one; passing null empties a slot.
    */
   public static void setSoftKeys(Command left, Command right) {
      if (softKeyCommands == null) {
         softKeyCommands = new Command[2];
      }
      softKeyCommands[0] = left;
      softKeyCommands[1] = right;
   }

   public static void persistSave() {
      writeRecord();
   }

   /**
    * Keeps a single record: once one exists, the record with the highest id (next id minus one) is
    * overwritten, otherwise one is added. Any failure is swallowed, so that save is lost without
    * notice.
    */
   public static void writeRecord() {
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore("Clayp", true);
         if (rs.getNumRecords() > 0) {
            rs.setRecord(rs.getNextRecordID() - 1, saveData, 0,
                  saveData.length);
         } else {
            rs.addRecord(saveData, 0, saveData.length);
         }
         rs.closeRecordStore();
      } catch (Exception e) {
         try {
            rs.closeRecordStore();
         } catch (Exception ex) {
         }
      }
   }

   /**
    * Opens without creating, so a missing store throws and saveData keeps its contents. A record
    * shorter than 300 bytes overwrites only its own length.
    */
   public static void readRecord() {
      RecordStore rs = null;
      try {
         rs = RecordStore.openRecordStore("Clayp", false);
         byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
         System.arraycopy(data, 0, saveData, 0,
               Math.min(saveData.length, data.length));
         rs.closeRecordStore();
      } catch (Exception e) {
         try {
            rs.closeRecordStore();
         } catch (Exception ex) {
         }
      }
   }

   /**
    * writeInt yields 4 big-endian bytes, so only offset..offset+3 change; for example 300 is
    * stored as 00 00 01 2C. An offset past 296 makes arraycopy throw, the exception is caught, and
    * nothing is written.
    */
   public static void writeIntAt(int value, int offset) {
      try {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bos);
         dos.writeInt(value);
         byte[] data = bos.toByteArray();
         System.arraycopy(data, 0, saveData, offset,
               Math.min(data.length, 6));
      } catch (Exception e) {
      }
   }

   /**
    * Reads the same 4 big-endian bytes back; if too few bytes remain, for example at offset 298,
    * the exception is caught and 0 is returned.
    */
   public static int readIntAt(int offset) {
      try {
         ByteArrayInputStream bis = new ByteArrayInputStream(saveData, offset, 6);
         DataInputStream dis = new DataInputStream(bis);
         return dis.readInt();
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * writeUTF emits a 2-byte length and then the encoded text; at most 26 bytes, prefix included,
    * are copied.
    */
   public static void writeStringAt(String text, int offset) {
      try {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bos);
         dos.writeUTF(text);
         byte[] data = bos.toByteArray();
         System.arraycopy(data, 0, saveData, offset,
               Math.min(data.length, 26));
      } catch (Exception e) {
      }
   }

   /**
    * Returns an empty string whenever decoding fails.
    */
   public static String readStringAt(int offset) {
      try {
         ByteArrayInputStream bis = new ByteArrayInputStream(saveData, offset, 26);
         DataInputStream dis = new DataInputStream(bis);
         return dis.readUTF();
      } catch (Exception e) {
         return "";
      }
   }

   /**
    * Returns null for a negative or too large index, or before any table is loaded.
    */
   public static String getString(int index) {
      if (index < 0 || stringTable == null || index >= stringTable.length) return null;
      return stringTable[index];
   }

   /**
    * A non-positive bound is returned unchanged, for example 0 gives 0; otherwise the result falls
    * in 0..bound-1.
    */
   public static int randomInt(int bound) {
      if (bound <= 0) return bound;
      return Math.abs(random.nextInt()) % bound;
   }

   public GameCanvas2() {
   }

   /**
    * Type 0 marks a free slot. Negative types are numbers and move down 2 pixels per update, and
    * every live effect is cleared when its frame count reaches 0.
    */
   public final void updateEffects() {
      for (int offset = 0; offset < effects.length; offset += 4) {
         if (effects[offset] != 0) {
            // number effects drift downwards
            if (effects[offset + 0] < 0) {
               effects[offset + 2] += 2;
            }
            effects[offset + 3]--;
            if (effects[offset + 3] <= 0) {
               effects[offset] = 0;
            }
         }
      }
   }

   /**
    * Positive types are string-table indices, drawn in smallFont with the caller's font restored
    * afterwards. Negative types are drawn as their own value, for example -3 as "-3", and only
    * these are shifted left by offset.
    */
   public final void drawEffects(Graphics g, int offset) {
      for (int i = 0; i < effects.length; i += 4) {
         if (effects[i + 0] != 0) {
            if (effects[i + 0] > 0) {
               Font saved = g.getFont();
               g.setFont(smallFont);
               GameGraphics.drawGradientText(g, getString(effects[i + 0]),
                     effects[i + 1], effects[i + 2],
                     Graphics.TOP | Graphics.HCENTER, 6618189,
                     15719175);
               g.setFont(saved);
            } else {
               GameGraphics.drawNumber(g, "" + effects[i + 0], effects[i + 1] - offset,
                     effects[i + 2], Graphics.TOP | Graphics.HCENTER, false, 0);
            }
         }
      }
   }

   /**
    * Working through the test: a positive type always takes slot 0 and replaces whatever is there.
    * A negative type takes the first slot whose type is 0. Type 0 never matches, so nothing is
    * stored, and a negative type with all 10 slots full is dropped. Each stored effect lives 15
    * updates.
    */
   public final void spawnEffect(int type, int x, int y) {
      int slot = 0;
      while (slot < effects.length) {
         if ((type <= 0 || slot != 0) && (type >= 0 || effects[slot] != 0)) {
            slot += 4;
         } else {
            effects[slot + 0] = type;
            effects[slot + 1] = x;
            effects[slot + 2] = y;
            effects[slot + 3] = 15;
            return;
         }
      }
   }

   /**
    * With a 60-pixel frame the slot width is 10; with ammo 4 the slice is 40 wide, starts 20 into
    * the frame and is placed at x - 40 so that it ends at x. Nothing is drawn at 0 ammo.
    */
   public final void drawAmmo(Graphics g, int x, int y) {
      if (ammo <= 0) {
         return;
      }

      int frameIndex = 0x98 + theme;
      int slotWidth = GameGraphics.getFrameWidth(frameIndex) / 6;
      int height = GameGraphics.getFrameHeight(frameIndex);

      GameGraphics.drawImageWithAnchor(g,
            GameGraphics.getCachedImage(GameGraphics.frameInfo[frameIndex][0], -1),
             x - slotWidth * ammo, y, slotWidth * (6 - ammo), 0, slotWidth * ammo, height,
            Graphics.LEFT | Graphics.TOP, false);
   }

   /**
    * Above 0, 1210 and more show "02:00", so the fresh 1220 is clamped, and 1 to 9 show "00:01".
    * Otherwise, for example, 754 gives 75 seconds, "01:15", and 0 gives "00:00". The colour mode
    * switches to 0 below 60, the last six seconds.
    */
   public final void drawTimer(Graphics g, int timerVal, int x, int y, int anchor) {
      String time;
      int totalSeconds = timerVal / 10;
      if (timerVal < 0) {
         time = "00:00";
      } else if (timerVal >= 1210) {
         time = "02:00";
      } else if (timerVal < 10 && timerVal > 0) {
         time = "00:01";
      } else {
         time = new StringBuffer("0").append(totalSeconds / 60).append(":").toString();
         int seconds = totalSeconds % 60;
         if (seconds < 10) {
            time = new StringBuffer(time).append("0").append(seconds).toString();
         } else {
            time = new StringBuffer(time).append(seconds).toString();
         }
      }
      GameGraphics.drawNumber(g, time, x, y, anchor, false, timerVal < 60 ? 0 : 1);
   }

   public final void drawScore(Graphics g, int x, int y, boolean heavy, int anchor, int value, int colorMode) {
      GameGraphics.drawNumber(g, "" + value, x, y, anchor, heavy, colorMode);
   }

   /**
    * The enemy cap is 1 up to level 2, then level/6 + 2, limited to 5: level 3 allows 2, level 6
    * allows 3 and level 18 or more allows 5. Below the cap there is a 10% chance per update. In
    * theme 0 the kinds are 1 to 6, or 1 to 5 below level 3 because the top kind is dropped.
    */
   public final void maybeSpawnEnemy() {
      int cap = 1;
      if (level > 2) {
         cap = level / 6 + 2;
      }
      if (cap > 5) {
         cap = 5;
      }
      if (Actor.enemyCount < cap && randomInt(100) < 10) {
         int range = maxKind[theme] + 1 - minKind[theme];
         if (level < 3) {
            range--;
         }
         byte kind = (byte) (randomInt(1000) % range + minKind[theme]);
         Actor.spawn(kind, false);
      }
   }

   /**
    * The body frame is 0x81 + theme*3 + facing, resting on the bottom edge. On animFrame 3 it is
    * raised by 2 and shifted 4 pixels outward, and in theme 1 any animation lowers it by 1.
    */
   public static void drawPlayer(Graphics g) {
      int bounce = animFrame == 3 ? 2 : 0;
      int baseFrame = 0x81;

      if (theme == 1 && animFrame > 0) {
         bounce = -1;
      }
      int frameIndex = baseFrame + (theme * 3 + facing);
      int height = GameGraphics.getFrameHeight(frameIndex);
      int py = screenHeight - height + 2 - bounce;

      int shift = -2 * bounce;

      if (aimMode == 0) {
         // During animation, theme 1 swaps the body for frame 0x8a, or 0x8b on step 4,
         // right-aligned to the body width.
         if (animFrame != 0 && theme == 1) {
            int tailFrame = animFrame != 4 ? 0x8a : 0x8b;
            int tailX = GameGraphics.getFrameWidth(frameIndex) - GameGraphics.getFrameWidth(tailFrame);
            if (tailFrame == 0x8b) {
               tailX += 6;
            }
            GameGraphics.drawFrame(g, tailFrame, shift + tailX, py,
                  Graphics.LEFT | Graphics.TOP, false, false);
         } else {
            GameGraphics.drawFrame(g, frameIndex, shift, py, Graphics.LEFT | Graphics.TOP,
                  false, false);
         }

         // Theme 2 adds frame 0x8c + facing on steps 1 to 3, placed using the flashOffsets pair
         // for this facing.
         if (animFrame > 0 && animFrame < 4 && theme == 2) {
            int bx = shift + GameGraphics.getFrameWidth(frameIndex) + flashOffsets[facing * 2];
            int by = py + flashOffsets[facing * 2 + 1];
            GameGraphics.drawFrame(g, 0x8c + facing, bx, by, Graphics.LEFT | Graphics.BOTTOM, false, false);
         }
      } else {
         // aimMode 1 right-aligns the body against screenWidth, with the bounce moving it toward
         // the edge instead of away.
         int px = screenWidth + 2 * bounce - GameGraphics.getFrameWidth(frameIndex);
         if (animFrame != 0 && theme == 1) {
            int tailFrame = 0x8a;
            if (animFrame == 4) {
               tailFrame++;
            }
            int tailX = GameGraphics.getFrameWidth(frameIndex) - GameGraphics.getFrameWidth(tailFrame);
            if (animFrame == 4) {
               tailX -= 6;
            }
            GameGraphics.drawFrame(g, tailFrame, px - tailX, py,
                  Graphics.LEFT | Graphics.TOP, true, false);
         } else {
            GameGraphics.drawFrame(g, frameIndex, px, py, Graphics.LEFT | Graphics.TOP,
                  true, false);
         }

         if (animFrame > 0 && animFrame < 4 && theme == 2) {
            int mirror = 0x8c + facing;
            GameGraphics.drawFrame(g, mirror, px - GameGraphics.getFrameWidth(mirror) + flashOffsets[6 + facing * 2], py - GameGraphics.getFrameHeight(mirror) + flashOffsets[6 + facing * 2 + 1], Graphics.LEFT | Graphics.TOP, true, false);
         }
      }
   }

   /**
    * Shots in themes 0 and 1 use baseFrame + theme; in theme 2 they also add facing. A shot with
    * nonzero side is drawn with the first boolean argument true.
    */
   public static void drawSprites(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      for (Actor shot = Actor.shotHead; shot != null; shot = shot.next) {
         int baseFrame = Actor.baseFrames[shot.kind];
         int frameIndex = theme < 2 ? baseFrame + theme : baseFrame + (theme + facing);
         GameGraphics.drawFrame(g, frameIndex, shot.x, shot.y, Graphics.HCENTER | Graphics.VCENTER, shot.side != 0,
               false);
      }
      for (Actor enemy = Actor.enemyHead; enemy != null; enemy = enemy.next) {
         if (!enemy.dead) {
            GameGraphics.drawFrame(g, Actor.baseFrames[enemy.kind] + enemy.frame, enemy.x, enemy.y, Graphics.HCENTER | Graphics.VCENTER,
                  false, false);
         } else if (enemy.frame == -1) {
            GameGraphics.drawNumber(g, "" + Actor.scores[enemy.kind], enemy.x - 8,
                  enemy.y, Graphics.TOP | Graphics.LEFT, false,
                  Actor.scores[enemy.kind] > 0 ? 1 : 0);
         } else {
            int frames = enemy.deathType == 0 ? 0x95
                  : enemy.deathType == 1 ? 0x8f : 0x92;
            GameGraphics.drawFrame(g, frames + enemy.frame, enemy.x, enemy.y, Graphics.HCENTER | Graphics.VCENTER, false,
                  false);
         }
      }
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * In an end state only FIRE on actionKey does anything: after a loss it goes to screen 16, and
    * after a win it raises level and goes to screen 17.
    */
   public final void handleInput() {
      if (gameOver) {
         if (actionKey == Canvas.FIRE) {
            Actor.clearAll();
            nextScreen = 16;
         }
      } else if (levelComplete) {
         if (actionKey == Canvas.FIRE) {
            Actor.clearAll();
            level++;
            nextScreen = 17;
         }
      } else {
         if (keyCode == Canvas.FIRE && prevKeyCode != -6 && prevKeyCode != 6) {
            // Firing needs the animation to be idle and a shot loaded. ammo drops only when it
            // equals shots, so the display never exceeds shots.
            if (animFrame == 0 && shots > 0) {
               animFrame++;
               if (ammo == shots) {
                  ammo--;
               }
               shots--;
               GameGraphics.playMusic(1);
            } else if (shots == 0) {
               GameGraphics.playMusic(6);
            }
         } else if (keyCode == Canvas.DOWN) {
            if (facing == 1) {
               facing = 0;
            } else if (facing == 0) {
               facing = 2;
            }
         } else if (keyCode == Canvas.LEFT) {
            aimMode = 0;
         } else if (keyCode == Canvas.UP) {
            if (facing == 2) {
               facing = 0;
            } else if (facing == 0) {
               facing = 1;
            }
         } else if (keyCode == Canvas.RIGHT) {
            aimMode = 1;
         } else if (keyCode == Canvas.KEY_NUM1) {
            // refill the shots, paid with coins
            int missing = 6 - shots;
            if (missing > 0) {
               if (missing >= coins) missing = coins;
               spawnEffect(-missing, screenWidth - GameGraphics.getFrameWidth(0x98 + theme) / 2, 8);
               coins -= missing;
               shots += missing;
               GameGraphics.playMusic(5);
            }
         }
      }
      keyCode = 0;
   }

   /**
    * The guard sets the continue command on the left soft key only once per round; markLost does
    * the same.
    */
   public final void markWon() {
      if (!levelComplete) {
         levelComplete = true;
         setSoftKeys(continueCommand, null);
      }
   }

   public final void markLost() {
      if (!gameOver) {
         gameOver = true;
         setSoftKeys(continueCommand, null);
      }
   }

   public final void update() {
      // A pause request arriving in an end state is discarded, because pausePending is cleared
      // either way.
      if (GameCanvas.pausePending && !gameOver && !levelComplete) {
         GameCanvas.pausePending = false;
         actionKey = 0;
         nextScreen = 3;
         return;
      }
      GameCanvas.pausePending = false;
      if (actionKey == -7 && !gameOver && !levelComplete) {
         actionKey = 0;
         GameGraphics.stopVibration();
         nextScreen = 3;
         return;
      }

      // When the timer runs out, the round is won only if coins reach requiredScore(level) and
      // level is below 29; otherwise progress is saved and the round is lost. After that the flags
      // send every later update to the else branch, where input is still read but the timer stays
      // put.
      if (timer <= 0 && !gameOver && !levelComplete) {
         if (coins >= requiredScore(level) && level < 29) {
            markWon();
         } else {
            MenuScreen.saveProgress(false);
            markLost();
         }
      } else {
         handleInput();
         if (ammo < shots) {
            ammo++;
         }
         // The fire press sets animFrame to 1 and this step makes it 2 in the same update; it then
         // goes 3, 4, 0, and the shot of kind 0 spawns on the third update after the press.
         if (animFrame > 0) {
            animFrame = (byte) ((animFrame + 1) % 5);
            if (animFrame == 0) {
               Actor.spawn((byte) 0, false);
            }
         }
         // Actor.update runs over shots, enemies and shots again with the ticking flag set, then
         // over enemies with it cleared; the order of these passes is kept as shown.
         Actor.ticking = true;
         Actor shot;
         for (shot = Actor.shotHead; shot != null; shot = shot.next) {
            Actor.update(shot);
         }

         Actor enemy;
         
         for (enemy = Actor.enemyHead; enemy != null; enemy = enemy.next) {
            Actor.ticking = true;
            Actor.update(enemy);
         }

         Actor.ticking = true;
         for (shot = Actor.shotHead; shot != null; shot = shot.next) {
            Actor.update(shot);
         }
         Actor.ticking = false;

         for (enemy = Actor.enemyHead; enemy != null; enemy = enemy.next) {
            Actor.update(enemy);
         }
         maybeSpawnEnemy();
         updateEffects();
         if (!gameOver && !levelComplete) {
            timer--;
         }
      }
   }

   /**
    * For example, level 5 needs 1400, level 10 needs 3600, level 20 needs 9800 and level 28 needs
    * 16200.
    */
   public static int requiredScore(int level) {
      if (level == 0) return 30;
      if (level == 1) return 100;
      if (level == 2) return 200;
      if (level == 3) return 500;
      if (level == 4) return 1000;
      if (level < 10) {
         return 1000+400*(level-4);
      } else if (level < 20) {
         return 3000+600*(level-9);
      } else {
         return 9000+800*(level-19);
      }
   }

   public void tick() {
      update();
   }

   /**
    * Drawn back to front: gradient, backdrop frame selected by theme, actors, player, then the
    * HUD. Effects are hidden once the timer has run out.
    */
   public void render(Graphics g) {
      GameGraphics.drawGradientRect(g, 0, 0, screenWidth, screenHeight, canvasHeight / 20,
            3901879, 11657969);
      GameGraphics.drawFrame(g, theme, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM, false, false);
      drawSprites(g);
      drawPlayer(g);
      drawScore(g, screenWidth / 2, 4, false, Graphics.TOP | Graphics.HCENTER, coins, 1);
      drawTimer(g, timer, 2, 4, Graphics.LEFT | Graphics.TOP);
      drawAmmo(g, screenWidth, 4);
      if (timer > 0) {
         drawEffects(g, 0);
      }
      // A win shows string 0x34 in green. A loss shows 0x30 at level 29 (0x1D) and 0x20 otherwise,
      // in red.
      if (gameOver || levelComplete) {
         g.setFont(largeFont);
         GameGraphics.drawOutlinedString(g, getString(levelComplete ? 0x34
               : level == 0x1D ? 0x30 : 0x20), screenWidth / 2,
               screenCenterY / 2, Graphics.TOP | Graphics.HCENTER,
               gameOver ? 0xff0000 : 0x00ff00, 0x000000);
      }
   }

   /**
    * Every reset clears the end flags and effects, restarts the timer and recomputes theme. A full
    * reset also zeroes coins and level and reloads 6 shots. The three backdrop images indexed by
    * theme are released so that the new theme's one can be loaded afresh.
    */
   public final void resetGame(boolean fullReset) {
      gameOver = false;
      levelComplete = false;
      for (int i = 0; i < effects.length; i += 4) {
         effects[i] = 0;
      }
      if (fullReset) {
         coins = 0;
         level = 0;
         shots = 6;
         ammo = shots;
         facing = 0;
         aimMode = 0;
         animFrame = 0;
      }
      timer = 1220;
      theme = level % 3;
      GameGraphics.releaseCachedImage(GameGraphics.frameInfo[0][0]);
      GameGraphics.releaseCachedImage(GameGraphics.frameInfo[1][0]);
      GameGraphics.releaseCachedImage(GameGraphics.frameInfo[2][0]);
      Actor.clearAll();
   }

   public void enter() {
      // State 32 loads saved progress before the partial reset, so the theme follows the restored
      // level; other states only clear the key and set the soft keys.
      if (gameState == 4 || gameState == 5 || gameState == 32) {
         GameGraphics.releasePlayer();
         if (gameState == 32) {
            MenuScreen.loadProgress();
         }
         resetGame(gameState == 4);
      }
      keyCode = 0;
      setSoftKeys(null, startCommand);
   }

}
