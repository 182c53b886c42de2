package com.wellario.modules.bailbonds;

/** The OSA server refused a request; the message is the server's. */
public class OsaApiException extends Exception {
    public OsaApiException(String message) {
        super(message);
    }
}
