import java.io.IOException;

import javax.microedition.io.Connection;

public class CloseThread extends Thread {
	public static int resultCode;
	public static String path;
	
	/**
	 * path is static, so each new instance overwrites it for all of them. label is not stored.
	 */
	public CloseThread(String path, String label) {
		CloseThread.path = path;
	}

	// No connection is ever opened; the result code always ends up as 2.
	public final void run() {
		Connection connection = null;
		resultCode = 0;
		try {
			resultCode = 2;
		} catch (Exception e) {
			resultCode = 2;
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			}
		}

	}

	static {
		resultCode = 0;
	}
}
