/*
 * Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui is served by no registry): wraps
 * a MIDP Graphics in a DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Returns a new wrapper each call.
 */
public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
