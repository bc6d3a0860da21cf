// Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves.
// Only the member the game calls is here: fillPolygon fills any simple or self-touching polygon
// (even-odd rule) on the wrapped Graphics. An opaque colour fills spans; a translucent one is
// painted through an ARGB image, so its alpha is blended.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    private static int[] crossings = new int[16];

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        if (n < 3 || (argb >>> 24) == 0) {
            return;
        }
        int minX = g.getClipX() + g.getClipWidth(), maxX = g.getClipX();
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, xs[xOff + i]);
            maxX = Math.max(maxX, xs[xOff + i]);
            minY = Math.min(minY, ys[yOff + i]);
            maxY = Math.max(maxY, ys[yOff + i]);
        }
        int left = Math.max(minX, g.getClipX());
        int right = Math.min(maxX, g.getClipX() + g.getClipWidth());
        int top = Math.max(minY, g.getClipY());
        int bottom = Math.min(maxY, g.getClipY() + g.getClipHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        boolean opaque = (argb >>> 24) == 255;
        int width = right - left;
        int[] pixels = opaque ? null : new int[width * (bottom - top)];
        int colour = g.getColor();
        g.setColor(argb & 0xFFFFFF);
        if (crossings.length < n) {
            crossings = new int[n];
        }
        for (int y = top; y < bottom; y++) {
            // Crossings of the scan line through the pixel centres, y + 0.5, sorted.
            int count = 0;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                int y0 = ys[yOff + j], y1 = ys[yOff + i];
                if ((y0 <= y) != (y1 <= y)) {
                    int x0 = xs[xOff + j], x1 = xs[xOff + i];
                    int x = x0 + (int) ((long) (2 * y + 1 - 2 * y0) * (x1 - x0) / (2L * (y1 - y0)));
                    int k = count++;
                    for (; k > 0 && crossings[k - 1] > x; k--) {
                        crossings[k] = crossings[k - 1];
                    }
                    crossings[k] = x;
                }
            }
            for (int i = 0; i + 1 < count; i += 2) {
                int from = Math.max(crossings[i], left);
                int to = Math.min(crossings[i + 1], right);
                if (to <= from) {
                    continue;
                }
                if (opaque) {
                    g.fillRect(from, y, to - from, 1);
                } else {
                    for (int x = from; x < to; x++) {
                        pixels[(y - top) * width + x - left] = argb;
                    }
                }
            }
        }
        g.setColor(colour);
        if (!opaque) {
            g.drawImage(Image.createRGBImage(pixels, width, bottom - top, true), left, top, Graphics.TOP | Graphics.LEFT);
        }
    }
}
