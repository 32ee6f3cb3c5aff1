// Stand-in for StravaZpot's StravaAPIException (com.teldarix.stravazpot.common.api.exception): unchecked; the
// message is the server's error body (JSON) or the transport error.
package com.teldarix.stravazpot.common.api.exception;

public class StravaAPIException extends RuntimeException {
    public StravaAPIException(String message, Throwable cause) {
        super(message, cause);
    }
}
