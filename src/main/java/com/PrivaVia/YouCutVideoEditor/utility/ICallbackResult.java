/*
 * A callback that reports either success with an untyped result or failure with an error message.
 */
package com.PrivaVia.YouCutVideoEditor.utility;

public interface ICallbackResult {
    void onSuccess(Object result);

    void onFailure(String errorMsg);
}
