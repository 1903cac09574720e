/*
 * Stand-in for the Nokia UI API's FullCanvas (com.nokia.mid.ui is served by no registry): a
 * Canvas that takes the whole screen, with no soft-key bar, so the canvas gets the soft keys
 * itself.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Switches on MIDP full-screen mode when constructed.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
