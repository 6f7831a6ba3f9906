/*
 * Callback with one no-argument method, onUpdate, for implementers to react.
 */
package com.fenvozo.wiserair_android.main.device;

public interface OnDialogUpdate {
    void onUpdate();
}
