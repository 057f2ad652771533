/* Stand-in for the Backendless client (not served here): a failure description. */
package com.backendless.exceptions;

public class BackendlessFault {
    private final String message;

    public BackendlessFault(String message) { this.message = message; }
    public String getMessage() { return message; }
    @Override public String toString() { return "BackendlessFault: " + message; }
}
