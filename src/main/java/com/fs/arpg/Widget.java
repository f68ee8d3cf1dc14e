/*
 * Base for drawable elements: subclasses must paint, while the key and update hooks do nothing by
 * default.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {

    boolean visible;

    public abstract void paint(Graphics g);

    public void onPress(int keyCode) {
    }

    public void onRelease(int keyCode) {
    }

    public void onUpdate() {
    }

}
