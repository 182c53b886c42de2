package com.wellario.modules.bailbonds;

/** The Captira server refused a request; the message is the server's. */
public class CaptiraApiException extends Exception {
    public CaptiraApiException(String message) {
        super(message);
    }
}
