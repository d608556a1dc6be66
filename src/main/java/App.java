/*
 * MIDlet entry point. The constructor builds and initializes the canvas, the first startApp shows
 * the canvas and starts its thread, and later calls resume it through showNotify. pauseApp pauses
 * through hideNotify, and destroyApp only sets the flag that ends the canvas loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class App extends MIDlet {
	
	public static App instance;
	public static GameCanvas canvas;
	public static boolean paused;
	public static boolean started;
	public static boolean destroyed;


	public App() {
		instance = this;
		destroyed = false;
		paused = false;
		started = false;
		canvas = new GameCanvas();
		canvas.initGame();
	}

	public final void startApp() throws MIDletStateChangeException {
		if (!started) {
			started = true;
			GameCanvas.running = true;
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}

		if (GameCanvas.running) {
			canvas.showNotify();
		}

	}

	public final void pauseApp() {
		if (GameCanvas.running) {
			canvas.hideNotify();
		}

	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		destroyed = true;
	}
}
