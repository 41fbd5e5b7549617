/*
 * A callback with two completion methods, onComplete and onCompleteResult, both taking an untyped
 * result.
 */
package com.PrivaVia.YouCutVideoEditor.utility;

public interface ICallBackVideo {
    void onComplete(Object result);
    void onCompleteResult(Object result);
}
