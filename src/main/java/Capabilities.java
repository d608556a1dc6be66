/**
 * Holds SMS and browser capability flags; the static initializer computes smsAvailable once, when
 * the class loads, from the three SMS flags.
 */
public class Capabilities {

    public static boolean smsDisabled = false;
    public static boolean smsNative = false;
    public static boolean smsMessaging = false;
    public static boolean smsAvailable;
    public static boolean browserAvailable;

    static {
        smsAvailable = !smsDisabled && (smsNative | smsMessaging);
        browserAvailable = true;
    }
}
