/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui is served by no registry),
 * drawing on the MIDP Graphics it wraps. Only the calls the game makes are here: images drawn
 * with a flip and rotation, and ARGB pixel blocks.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Copies each image to ARGB pixels, rotates and flips them in software, and draws them with
 * drawRGB.
 */
public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    /**
     * Draws the image turned counter-clockwise by the rotation in the manipulation, then flipped
     * by its flip bits.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation)
    {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] src = new int[w * h];
        img.getRGB(src, 0, w, 0, 0, w, h);
        int rotation = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        boolean quarter = rotation == ROTATE_90 || rotation == ROTATE_270;
        int dw = quarter ? h : w;
        int dh = quarter ? w : h;
        int[] dst = new int[dw * dh];
        for (int sy = 0; sy < h; sy++)
        {
            for (int sx = 0; sx < w; sx++)
            {
                int dx = sx;
                int dy = sy;
                // Counter-clockwise on screen, where y grows downwards.
                if (rotation == ROTATE_90)
                {
                    dx = sy;
                    dy = w - 1 - sx;
                } else if (rotation == ROTATE_180)
                {
                    dx = w - 1 - sx;
                    dy = h - 1 - sy;
                } else if (rotation == ROTATE_270)
                {
                    dx = h - 1 - sy;
                    dy = sx;
                }
                if ((manipulation & FLIP_HORIZONTAL) != 0)
                {
                    dx = dw - 1 - dx;
                }
                if ((manipulation & FLIP_VERTICAL) != 0)
                {
                    dy = dh - 1 - dy;
                }
                dst[dy * dw + dx] = src[sy * w + sx];
            }
        }
        // Any anchor is accepted here; Nokia's DirectGraphics throws IllegalArgumentException for
        // an illegal one.
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= dw / 2;
        } else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= dw;
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= dh / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= dh;
        }
        g.drawRGB(dst, 0, dw, x, y, dw, dh, true);
    }

    /** Draws a block of ARGB ints (format 8888, manipulation 0). */
    public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format)
    {
        // Manipulation and format are ignored, always drawing unrotated ARGB; Nokia's
        // DirectGraphics applies both.
        g.drawRGB(pixels, offset, scanlength, x, y, width, height, transparency);
    }
}
