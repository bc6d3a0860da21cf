/*
 * Scene node of kind 9 that draws image 208 at its own origin, projected through the parent
 * transform, and reports a fixed extent box instead of one measured from content.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class BackdropSprite extends SceneNode {
    public BackdropSprite() {
        this.kind = 9;
    }

    public final int readNode(byte[] buf, int off) {
        return super.readNode(buf, off);
    }

    public final void resetExtents() {
        this.minX = -2949120;
        this.maxX = 2949120;
        this.minY = -2949120;
        this.maxY = 2949120;
    }

    public final void paint(Graphics g, DirectGraphics dg, Matrix parentTransform) {
        transformInto(SceneNode.tempMatrix);
        Matrix.multiplyInto(parentTransform, SceneNode.tempMatrix, Matrix.scratch);
        // Only the whole-pixel part of the composed translation is used, so a parent rotation or
        // scale moves the image but never turns or resizes it.
        int sx = Matrix.scratch.tx >> 16;
        int sy = Matrix.scratch.ty >> 16;
        Clock.draw(sx, sy, 208);
    }
}
