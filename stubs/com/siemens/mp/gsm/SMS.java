/*
 * Stand-in for the Siemens phone API (com.siemens.mp.gsm.SMS), which no registry serves.
 * It is a device, so it is not rebuilt: this plain stand-in only prints what it was asked to send.
 * It lives in stubs/ and stays out of the MIDlet jar, as the phone brings the real one.
 */
package com.siemens.mp.gsm;

public class SMS {

    public static void send(String number, String text) {
        System.out.println("SMS to " + number + ": " + text);
    }
}
