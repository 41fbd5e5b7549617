/*
 * A completion callback that carries an untyped result together with an int position.
 */
package com.PrivaVia.YouCutVideoEditor.utility;

public interface ICallBack1 {
    void onComplete(Object result, int position);
}
