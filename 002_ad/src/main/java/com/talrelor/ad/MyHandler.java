/*
 * Declares an empty Handler subclass that adds nothing to Handler.
 */
package com.talrelor.ad;

import android.os.Handler;

public class MyHandler extends Handler {
}
