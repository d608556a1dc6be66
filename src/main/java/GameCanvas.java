/*
 * Drives the game. A thread in run steps the current screen about every 100 ms and repaints, while
 * the key callbacks turn key codes into shared fields that the screen reads on its next tick. Game
 * states get a GameCanvas2 screen and other states a MenuScreen; a screen asks for a switch by
 * setting GameCanvas2.nextScreen, which stepFrame applies after the tick. drawFrame renders the
 * screen and, outside state 1, a bottom band with scroll arrows and soft-key labels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas
  extends Canvas
  implements CommandListener, Runnable
{
  /**
   * Current screen; changeScreen replaces it, and each frame ticks and renders it.
   */
  public static GameCanvas2 screen;
  public static boolean running = false;
  public static long lastFrame = 0L;
  /**
   * Set when the app resumes while in a game state.
   */
  public static boolean pausePending = false;
  
  public GameCanvas() {}
  
  public void commandAction(Command cmd, Displayable disp)
  {
    if (App.paused) {
    	return;
    }
  }
  
  /**
   * Pauses the loop, which stops stepping while App.paused is set, and releases the media player.
   */
  public void hideNotify()
  {
    App.paused = true;
    GameGraphics.releasePlayer();
  }
  
  public void showNotify()
  {
    App.paused = false;
    if (isGameState(GameCanvas2.gameState)) {
      pausePending = true;
    }
  }
  
  public void keyReleased(int key)
  {
    GameCanvas2.keyCode = 0;
  }
  
  /**
   * Turns a raw key code into the value that screens read: digits 2, 4, 6 and 8 as directions, 5
   * and -6 as FIRE, other digits, # and * as their own codes, otherwise the game action, or the
   * raw code when there is none. A soft key whose command slot is empty gives 0, as does any key
   * while paused.
   */
  public final int mapKey(int keycode)
  {
    if (App.paused) {
    	return 0;
    }
    int ga = 0;
    try
    {
      ga = super.getGameAction(keycode);
    }
    catch (Exception e) {}
    // A FIRE action reported for code 0 is ignored.
    if ((ga == FIRE) && (keycode == 0)) {
      ga = 0;
    }
    if (((keycode >= KEY_NUM0) && (keycode <= KEY_NUM9)) || (keycode == KEY_POUND) || (keycode == KEY_STAR)) {
      ga = keycode;
    }
    if (keycode == KEY_NUM2) {
      ga = UP;
    }
    if (keycode == KEY_NUM8) {
      ga = DOWN;
    }
    if (keycode == KEY_NUM4) {
      ga = LEFT;
    }
    if (keycode == KEY_NUM6) {
      ga = RIGHT;
    }
    if ((keycode == KEY_NUM5) || (keycode == -6)) {
      ga = FIRE;
    }
    if (keycode == -7) {
      ga = -7;
    }
    if (GameCanvas2.softKeyCommands != null)
    {
      if ((GameCanvas2.softKeyCommands[0] == null) && ((keycode == -6) || (keycode == 6))) {
        return 0;
      }
      if ((GameCanvas2.softKeyCommands[1] == null) && ((keycode == -7) || (keycode == 7))) {
        return 0;
      }
    }
    if (ga != 0) {
      return ga;
    }
    return keycode;
  }
  
  public void keyPressed(int keycode)
  {
    // The first press after leaving is swallowed, and presses are ignored while a screen switch is
    // pending.
    if (GameCanvas2.leaving)
    {
      GameCanvas2.leaving = false;
      return;
    }
    if (GameCanvas2.nextScreen >= 0) {
      return;
    }
    GameCanvas2.prevKeyCode = keycode;
    GameCanvas2.keyCode = mapKey(keycode);
    // stepFrame clears actionKey after each tick so it fires once, while keyCode stays set until
    // the key is released.
    GameCanvas2.actionKey = GameCanvas2.keyCode;
  }
  
  public final void drawFrame(Graphics g)
  {
    // Screen metrics are read on the first paint; the play height leaves room for a small-font
    // band at the bottom.
    if (GameCanvas2.canvasHeight == 0)
    {
      GameCanvas2.screenWidth = getWidth();
      GameCanvas2.screenCenterX = GameCanvas2.screenWidth / 2;
      GameCanvas2.canvasHeight = getHeight();
      GameCanvas2.screenHeight = (GameCanvas2.canvasHeight - (GameCanvas2.smallFontHeight + 2));
      GameCanvas2.screenCenterY = (GameCanvas2.screenHeight / 2);
    }
    g.setFont(GameCanvas2.defaultFont);
    g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.canvasHeight);
    MenuScreen.canScrollUp = false;
    MenuScreen.canScrollDown = false;
    if (screen != null) {
      screen.render(g);
    }
    // State 1 uses the whole canvas and draws no soft-key band.
    if (GameCanvas2.gameState != 1)
    {
      int topY = GameCanvas2.screenHeight;
      int bandHeight = GameCanvas2.canvasHeight - GameCanvas2.screenHeight;
      g.setClip(0, topY, GameCanvas2.screenWidth, bandHeight);
      GameGraphics.drawBandedRows(g, 0, topY, GameCanvas2.screenWidth, bandHeight, 16777215, 10066278, 3355443);
      if (MenuScreen.canScrollDown) {
        MenuScreen.paintArrowDown(g, GameCanvas2.screenWidth / 2, topY + 2, 10, 7);
      }
      if (MenuScreen.canScrollUp) {
        MenuScreen.paintArrowUp(g, (GameCanvas2.screenWidth - 7) / 2, topY + bandHeight - 2 - 7, 10, 7);
      }
      g.setFont(GameCanvas2.smallFont);
      if ((GameCanvas2.softKeyCommands != null) && (GameCanvas2.softKeyCommands[0] != null)) {
        GameGraphics.drawOutlinedString(g, GameCanvas2.softKeyCommands[0].getLabel(), 3, topY + 2, Graphics.TOP | Graphics.LEFT, 16777215, 0);
      }
      if ((GameCanvas2.softKeyCommands != null) && (GameCanvas2.softKeyCommands[1] != null))
      {
        GameGraphics.drawOutlinedString(g, GameCanvas2.softKeyCommands[1].getLabel(), getWidth() - 3, topY + 2, Graphics.TOP | Graphics.RIGHT, 16777215, 0);
      }
    }
    g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.canvasHeight);
  }
  
  public void paint(Graphics g)
  {
    drawFrame(g);
  }
  
  public final void stepFrame()
  {
    GameCanvas2.frameCount += 1;
    screen.tick();
    GameCanvas2.actionKey = 0;
    if ((GameCanvas2.nextScreen >= 0) && (!GameCanvas2.leaving))
    {
      if (GameCanvas2.gameState == 0)
      {
        // Leaving state 0 frees two cached images before the new screen is built.
        GameGraphics.releaseCachedImage(GameGraphics.frameInfo[156][0]);
        GameGraphics.releaseCachedImage(GameGraphics.frameInfo[155][0]);
      }
      changeScreen();
    }
    repaint();
    // Blocks until the frame is painted so that the next step does not overlap it.
    serviceRepaints();
  }
  
  public void run()
  {
    lastFrame = System.currentTimeMillis();
    while (!App.destroyed)
    {
      if ((!App.paused) && (running))
      {
        stepFrame();
        if (!App.destroyed) {
          // Yields until 100 ms have passed since the frame started; the first test ends the wait
          // if the clock goes backwards.
          while ((lastFrame <= System.currentTimeMillis()) && (lastFrame + 100L > System.currentTimeMillis())) {
            Thread.yield();
          }
        }
        lastFrame = System.currentTimeMillis();
      }
      Thread.yield();
      try
      {
        Thread.sleep(10L);
      }
      catch (Exception e) {}
    }
    GameGraphics.releasePlayer();
    App.instance.notifyDestroyed();
  }
  
  public static boolean isGameState(int state)
  {
    // Gameplay states: they get a GameCanvas2 screen, score kills and set pausePending when the
    // app resumes.
    return (state == 4) || (state == 5) || (state == 6) || (state == 32);
  }
  
  public final void changeScreen()
  {
    GameCanvas2.keyCode = 0;
    GameCanvas2.actionKey = 0;
    GameCanvas2.frameCount = 0;
    // Screen 20 ends the app by stopping the loop.
    if (GameCanvas2.nextScreen == 20)
    {
      App.destroyed = true;
      return;
    }
    if (screen != null) {
      screen.reset();
    }
    GameCanvas2.gameState = GameCanvas2.nextScreen;
    // -1 means no switch is pending.
    GameCanvas2.nextScreen = -1;
    if (isGameState(GameCanvas2.gameState))
    {
      // Particles left from an earlier game are dropped before a new game screen starts.
      Actor.clearParticles();
      screen = new GameCanvas2();
    }
    else
    {
      screen = new MenuScreen();
    }
    screen.enter();
  }
  
  public final void initGame()
  {
    setFullScreenMode(true);
    GameCanvas2.initGame();
    // Switches to screen 1 at once rather than waiting for the first tick.
    GameCanvas2.nextScreen = 1;
    GameCanvas2.leaving = false;
    changeScreen();
  }
}
