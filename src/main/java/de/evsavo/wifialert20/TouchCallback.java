/*
 * Callback for a view and its touch event; MainActivity implements it with an empty body.
 */
package de.evsavo.wifialert20;

import android.view.MotionEvent;
import android.view.View;

interface TouchCallback {
    void onTouch(View view, MotionEvent event);
}
