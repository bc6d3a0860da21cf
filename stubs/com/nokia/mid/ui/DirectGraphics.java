// Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no registry serves.
// Only the member the game calls is here: fillPolygon fills any simple or self-touching polygon
// (even-odd rule) on the wrapped Graphics, blending the colour's alpha through drawRGB spans.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private static int[] row = new int[0];
    private static int[] crossings = new int[16];

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        if (n < 3 || (argb >>> 24) == 0) {
            return;
        }
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            minY = Math.min(minY, ys[yOff + i]);
            maxY = Math.max(maxY, ys[yOff + i]);
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipRight = clipX + g.getClipWidth();
        minY = Math.max(minY, clipY);
        maxY = Math.min(maxY, clipY + g.getClipHeight());
        if (crossings.length < n) {
            crossings = new int[n];
        }
        for (int y = minY; y < maxY; y++) {
            // Crossings of the scan line through the pixel centres, y + 0.5.
            int count = 0;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                int y0 = ys[yOff + j], y1 = ys[yOff + i];
                if ((y0 <= y) != (y1 <= y)) {
                    int x0 = xs[xOff + j], x1 = xs[xOff + i];
                    long num = (long) (2 * y + 1 - 2 * y0) * (x1 - x0);
                    crossings[count++] = x0 + (int) (num / (2L * (y1 - y0)));
                }
            }
            for (int i = 1; i < count; i++) {
                int v = crossings[i];
                int k = i - 1;
                for (; k >= 0 && crossings[k] > v; k--) {
                    crossings[k + 1] = crossings[k];
                }
                crossings[k + 1] = v;
            }
            for (int i = 0; i + 1 < count; i += 2) {
                int left = Math.max(crossings[i], clipX);
                int right = Math.min(crossings[i + 1], clipRight);
                if (right > left) {
                    span(left, y, right - left, argb);
                }
            }
        }
    }

    private void span(int x, int y, int w, int argb) {
        if ((argb >>> 24) == 255) {
            int colour = g.getColor();
            g.setColor(argb & 0xFFFFFF);
            g.fillRect(x, y, w, 1);
            g.setColor(colour);
            return;
        }
        if (row.length < w) {
            row = new int[w];
        }
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        g.drawRGB(row, 0, w, x, y, w, 1, true);
    }
}
