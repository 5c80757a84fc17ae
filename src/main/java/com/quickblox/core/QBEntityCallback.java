/*
 * Reports whether an asynchronous operation succeeded, or its error messages.
 */
package com.quickblox.core;

import java.util.List;

public interface QBEntityCallback {

    void onSuccess();

    void onError(List<String> errors);
}
