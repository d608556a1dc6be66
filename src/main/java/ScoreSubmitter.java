/*
 * Sends a player's score to a server over HTTP on a background thread and keeps ad data with view
 * and action counters. submitScore stores the nick and score, then starts run, which posts them
 * with the player id and ad counters. run then reads back an optional replacement ad package, a
 * message and a leaderboard into static fields, and sets done when it finishes. loadState and
 * saveState keep the player id, ad id and counters in the "Code" record store, while loadPubData
 * reads the ad package from the "run" store or from the bundled resource. performPubAction
 * triggers the ad by SMS or by opening a URL, and counts the action.
 */
import com.siemens.mp.gsm.SMS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class ScoreSubmitter implements Runnable {

    /**
     * Set false before a submission thread starts and true at the very end of run, whether the
     * request succeeded or failed, so callers can poll it.
     */
    public static boolean done;
    public static ScoreSubmitter laufer;
    public static String netProperty;
    public static long playerId;
    public static String nick;
    public static long score;
    public static String message;
    public static long pubId;
    public static long pubViews;
    public static long pubActions;
    public static long borderIndex;
    public static long rowCount;
    public static long extraIndex;
    /**
     * Three columns written by run: rank label, then two strings read from the response for each
     * entry.
     */
    public static String[][] rows;
    public static String pubUrl;
    public static String pubText;
    public static String smsNumber;
    public static String smsText;
    public static String platformUrl;
    public static String pubAdText;
    public static byte[] packageData;
    public static byte[] adData;
    public static boolean pubLoaded;
    /**
     * run sets this to 3 on start, to 2 if the server sent a message, to 0 if the returned player
     * id is -1, and to 1 after any exception.
     */
    public static int status;

    /**
     * A null nick keeps the previous one; done is cleared before the thread starts so a caller
     * never sees a stale true.
     */
    public static void submitScore(String newNick, long newScore) {
        if (newNick != null) {
            nick = newNick;
        }

        done = false;
        score = newScore;
        laufer = new ScoreSubmitter();
        (new Thread(laufer)).start();
    }

    public static void loadState() {
        // Runs only while netProperty is still null, so copying the URL in also marks the saved
        // state as loaded and later calls do nothing.
        if (netProperty == null) {
            netProperty = GameCanvas2.netProperty;

            try {
                byte[] data = readRecord("Code");
                if (data != null && data.length > 0) {
                    DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                    playerId = input.readLong();
                    pubViews = input.readLong();
                    pubActions = input.readLong();
                    pubId = input.readLong();
                    input.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes four longs (32 bytes) in the same order loadState reads them; any failure is silently
     * dropped.
     */
    public static void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeLong(playerId);
            output.writeLong(pubViews);
            output.writeLong(pubActions);
            output.writeLong(pubId);
            writeRecord(bytes.toByteArray(), "Code");
        } catch (Exception ignored) {
        }
    }

    // Reads the last record of the given store, or null if there is none.
    public static byte[] readRecord(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            byte[] data = null;
            if (store.getNumRecords() > 0) {
                // Takes the id just below the next record id as the last record.
                data = store.getRecord(store.getNextRecordID() - 1);
            }

            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // Overwrites the last record of the given store, or adds one if the store is empty.
    public static void writeRecord(byte[] data, String storeName) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                // Replaces the last record in place, so each store keeps a single current value
                // instead of growing.
                store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception ignored) {
            try {
                // If opening the store itself failed, store is null and this close throws, which
                // the inner catch absorbs.
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static void recordView() {
        loadPubData();
        // Loads the ad data first so the saved ad id is read before the counters are written back.
        pubViews++;
        saveState();
    }

    public static void ensurePubLoaded() {
        loadPubData();
    }

    // Loads the ad data from the "run" record store, falling back to the bundled /pub.dat.
    public static void loadPubData() {
        if (!pubLoaded) {
            loadState();
            DataInputStream input = null;

            try {
                byte[] data = readRecord("run");
                if (data != null && data.length > 0) {
                    input = new DataInputStream(new ByteArrayInputStream(data));
                }
            } catch (Exception ignored) {
            }

            // The bundled /pub.dat is used only when the "run" store holds no package.
            if (input == null) {
                try {
                    InputStream resource = App.instance.getClass().getResourceAsStream("/pub.dat");
                    if (resource != null) {
                        input = new DataInputStream(resource);
                    }
                } catch (Exception ignored) {
                }
            }

            // If neither source gave a stream, or the data is cut short, the read throws,
            // pubLoaded stays false, and the next call tries again.
            try {
                pubId = input.readLong();
                pubUrl = input.readUTF();
                pubText = input.readUTF();
                smsNumber = input.readUTF();
                smsText = input.readUTF();
                platformUrl = input.readUTF();
                input.readUTF();
                input.readUTF();
                pubAdText = input.readUTF();
                // Lengths are signed shorts; a zero length leaves an empty array and skips the
                // read.
                packageData = new byte[input.readShort()];
                if (packageData.length > 0) {
                    input.readFully(packageData);
                }

                adData = new byte[input.readShort()];
                if (adData.length > 0) {
                    input.readFully(adData);
                }

                input.close();
                pubLoaded = true;
            } catch (Exception ignored) {
            }
        }

    }

    public static boolean performPubAction() {
        try {
            // SMS is preferred; its action is counted only when sendSms reports success, while a
            // null number throws and ends in false.
            if (Capabilities.smsAvailable && smsNumber.length() > 0) {
                MenuScreen.stopMusic();
                if (sendSms(smsNumber, smsText)) {
                    pubActions++;
                    saveState();
                    return true;
                }
            } else if (Capabilities.browserAvailable && platformUrl.length() > 0) {
                MenuScreen.stopMusic();
                // For the browser path the action is counted and saved before the request, because
                // the app may be destroyed right after it.
                pubActions++;
                saveState();
                // In MIDP a true result means the MIDlet must exit before the platform can open
                // the URL, so the app destroys itself.
                if (App.instance.platformRequest(platformUrl)) {
                    App.instance.notifyDestroyed();
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    public final void run() {
        loadState();
        status = 3;
        HttpConnection connection = null;
        DataOutputStream output = null;
        DataInputStream input = null;

        try {
            connection = (HttpConnection)Connector.open(netProperty, Connector.READ_WRITE, true);
            connection.setRequestMethod("POST");
            output = connection.openDataOutputStream();
            // The fields go as key=value lines in a single writeUTF string that ends with a fixed
            // trailer string.
            output.writeUTF((new StringBuffer()).append("ID=").append(playerId).append('\n').append("score=").append(score).append('\n').append("nick=").append(nick).append('\n').append("pubId=").append(pubId).append('\n').append("pubView=").append(pubViews).append('\n').append("pubAction=").append(pubActions).append('\n').append("пока").toString());
            input = connection.openDataInputStream();
            // On a 100 response the header bytes are still in the stream; a line of exactly two
            // bytes ending in a newline (CR and LF) marks the blank line before the body.
            if (connection.getResponseCode() == 100) {
                // Skip the header lines up to the empty line
                StringBuffer line = new StringBuffer();

                while (true) {
                    int read = input.read();
                    if (read < 0) {
                        break;
                    }

                    line.append((char)read);
                    if (read == 10) {
                        if (line.length() == 2) {
                            break;
                        }

                        line = new StringBuffer();
                    }
                }
            }

            // The counters are reset once the response has begun, since the server has now
            // received them.
            int packageLength = input.readShort();
            pubViews = 0L;
            pubActions = 0L;
            if (packageLength > 0) {
                byte[] packageBytes = new byte[packageLength];
                input.readFully(packageBytes);
                writeRecord(packageBytes, "run");
                // A new package replaces the stored one; clearing pubLoaded makes the next
                // loadPubData read it, and pubId is zeroed until then.
                pubId = 0L;
                pubLoaded = false;
            }

            message = input.readUTF();
            if (message.length() > 0) {
                status = 2;
            }

            long newPlayerId = input.readLong();
            // A player id of -1 ends the response with no leaderboard; 0 keeps the current id.
            if (newPlayerId == -1L) {
                status = 0;
            } else {
                if (newPlayerId != 0L) {
                    playerId = newPlayerId;
                }

                borderIndex = input.readLong();
                long entryCount = input.readLong();
                rowCount = input.readLong();
                extraIndex = input.readLong();
                // entryCount is cast to int to size the arrays, so the server must send a value
                // that fits.
                rows = new String[3][(int)entryCount];

                for (int i = 0; i < entryCount; ++i) {
                    // Rows before borderIndex are ranked from 1; the rest continue from rowCount -
                    // extraIndex. With borderIndex 3, rowCount 100 and extraIndex 5, i = 3 gives
                    // 100 - 5 + 3 + 1 = 99.
                    rows[0][i] = (new StringBuffer()).append(i < borderIndex ? i + 1 : rowCount - extraIndex + i + 1L).toString();
                    rows[1][i] = input.readUTF();
                    rows[2][i] = input.readUTF();
                }
            }
        } catch (Exception e) {
            message = e.toString();
            System.out.println((new StringBuffer()).append("Message ").append(message).toString());
            status = 1;
        }

        try {
            // Each close has its own try, so a null or failed stream does not stop the others from
            // closing.
            input.close();
        } catch (Exception ignored) {
        }

        try {
            output.close();
        } catch (Exception ignored) {
        }

        try {
            connection.close();
        } catch (Exception ignored) {
        }

        // Saves the reset counters and any new player id even after an error, before done tells
        // callers the run is over.
        saveState();
        done = true;
    }

    /**
     * Uses the Siemens API when smsNative is set, otherwise the wireless messaging API; Throwable
     * is caught so an error from a missing class on the device also yields false.
     */
    public static boolean sendSms(String number, String text) {
        try {
            if (!Capabilities.smsDisabled) {
                if (Capabilities.smsNative) {
                    SMS.send(number, text);
                } else if (Capabilities.smsMessaging) {
                    String address = (new StringBuffer()).append("sms://").append(number).toString();
                    MessageConnection connection = (MessageConnection)Connector.open(address);
                    TextMessage textMessage = (TextMessage)connection.newMessage("text");
                    textMessage.setAddress(address);
                    textMessage.setPayloadText(text);
                    try {
                        connection.send(textMessage);
                    } finally {
                        connection.close();
                    }
                }
            }

            // Also reached when SMS is disabled or neither API flag is set, in which case nothing
            // was sent.
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
