/*
 * A callback that hands back an untyped result when an operation completes.
 */
package com.PrivaVia.YouCutVideoEditor.utility;

public interface ICallBack {
    void onComplete(Object result);
}
