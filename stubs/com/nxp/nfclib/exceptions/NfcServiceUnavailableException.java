/* Stand-in for TapLinx's NfcServiceUnavailableException: thrown when the device has no NFC. */
package com.nxp.nfclib.exceptions;

public class NfcServiceUnavailableException extends RuntimeException {
    public NfcServiceUnavailableException(String message) {
        super(message);
    }
}
