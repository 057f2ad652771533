/* Stand-in for the Backendless client (not served here): async result callback. */
package com.backendless.async.callback;

import com.backendless.exceptions.BackendlessFault;

public interface AsyncCallback<T> {
    void handleResponse(T response);
    void handleFault(BackendlessFault fault);
}
