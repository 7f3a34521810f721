/* Stand-in for TapLinx's NxpNfcLibException: a request the library or the tag refuses. */
package com.nxp.nfclib.exceptions;

public class NxpNfcLibException extends RuntimeException {
    public NxpNfcLibException(String message) {
        super(message);
    }
}
