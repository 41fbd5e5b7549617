/*
 * A callback pair for click and long-click events, each passing an untyped result.
 */
package com.PrivaVia.YouCutVideoEditor.utility;

public interface ICallBackClick {
    void onClick(Object result);
    void onLongClick(Object result);
}
