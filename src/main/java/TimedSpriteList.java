/*
 * Scene node of kind 5 that holds a list of sprites placed at offsets from the node, read from
 * packed arrays. resolveTypes turns three known sprite ids into animations. After that, an entry
 * with state >= 0 uses types[i] as its remaining milliseconds, where 9999 means it loops, and
 * states[i] as its animation id. An entry with state -1 keeps types[i] as a static sprite id.
 * updateTransform counts the timers down and detaches the whole node once one expires. paint draws
 * every entry and fades an expired 474 entry through an off-screen image for 1500 ms.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class TimedSpriteList extends SceneNode {
    private short[] yOffsets;
    private short[] xOffsets;
    short[] types;
    private short[] states;

    public TimedSpriteList() {
        this.kind = 5;
    }

    public final int readNode(byte[] buf, int off) {
        int i = super.readNode(buf, off);
        // A count of 0 leaves all four arrays empty and reads nothing more.
        int count = buf[i++] & 255;
        this.xOffsets = new short[count];
        this.yOffsets = new short[count];
        this.types = new short[count];
        this.states = new short[count];
        if (count > 0) {
            int bits = buf[i++] & 255;
            short baseX = (short) ((buf[i++] << 8) | (buf[i++] & 255));
            short baseY = (short) ((buf[i++] << 8) | (buf[i++] & 255));
            // A bit width of 0 means no per-entry deltas are stored, so every entry sits at the
            // base point.
            if (bits > 0) {
                i = unpackToShorts(this.xOffsets, count, baseX, buf, i, bits);
                i = unpackToShorts(this.yOffsets, count, baseY, buf, i, bits);
            } else {
                for (int k = 0; k < count; k++) {
                    this.xOffsets[k] = baseX;
                    this.yOffsets[k] = baseY;
                }
            }
            // Sprite ids are stored at a full 16 bits with base 0.
            i = unpackToShorts(this.types, count, 0, buf, i, 16);
            for (int k2 = 0; k2 < count; k2++) {
                // -1 marks an entry as a static sprite until resolveTypes gives it an animation.
                this.states[k2] = -1;
            }
        }
        return i;
    }

    // Turn the known sprite types into timed animations.
    public final void resolveTypes() {
        for (int i = 0; i < this.types.length; i++) {
            int state = -1;
            int duration = 0;
            switch (this.types[i]) {
                case 118:
                    state = 485;
                    duration = 9999;
                    break;
                case 334:
                    state = 474;
                    duration = 750;
                    break;
                case 342:
                    state = 480;
                    duration = 9999;
                    break;
            }
            // Once an entry is matched, types[i] is overwritten with its duration, so the original
            // sprite id is no longer available.
            if (state >= 0) {
                this.states[i] = (short) state;
                this.types[i] = (short) duration;
            }
        }
    }

    /**
     * Returns the milliseconds per animation frame, which paint divides by.
     */
    private static int durationOf(int state) {
        switch (state) {
            case 474:
                return 150;
            case 480:
                return 150;
            case 485:
                return 150;
            default:
                return 0;
        }
    }

    public final void resetExtents() {
        super.resetExtents();
        for (int i = 0; i < this.types.length; i++) {
            // Sprite size fields are pixels, and dividing them by the 16.16 projection scale
            // converts them to world units.
            int left = (Clock.spriteSize(this.types[i], 0) << 16) / SceneNode.projection.m00;
            int right = (Clock.spriteSize(this.types[i], 2) << 16) / SceneNode.projection.m00;
            int top = (Clock.spriteSize(this.types[i], 1) << 16) / SceneNode.projection.m00;
            int bottom = (Clock.spriteSize(this.types[i], 3) << 16) / SceneNode.projection.m00;
            int cx = this.xOffsets[i];
            int cy = this.yOffsets[i];
            // The box runs from cx - field2 to cx - field2 + field0 and from cy + field3 - field1
            // to cy + field3; with field0 20 and field2 10 at cx 100 it spans 90 to 110.
            int x1 = cx - right;
            int x2 = x1 + left;
            int y1 = cy - (top - bottom);
            int y2 = y1 + top;
            if (x1 < this.minX) {
                this.minX = x1;
            }
            if (x2 > this.maxX) {
                this.maxX = x2;
            }
            if (y1 < this.minY) {
                this.minY = y1;
            }
            if (y2 > this.maxY) {
                this.maxY = y2;
            }
        }
        // The loop compares whole units, and the extents are converted to 16.16 once at the end.
        this.minX <<= 16;
        this.maxX <<= 16;
        this.minY <<= 16;
        this.maxY <<= 16;
    }

    public final void updateTransform() {
        super.updateTransform();
        for (int i = 0; i < this.types.length; i++) {
            if (this.states[i] >= 0) {
                int tickMs = Clock.frameDelta;
                // 9999 marks a looping animation whose timer never runs down.
                if (this.types[i] != 9999) {
                    this.types[i] -= tickMs;
                }
                if (this.types[i] <= 0) {
                    // Entries other than 474 detach the node as soon as they expire. A 474 entry
                    // keeps counting below zero for another 1500 ms so paint can fade it out.
                    if (this.states[i] != 474) {
                        detach();
                        // detach removes the whole node, so the loop stops here and later entries
                        // go unchecked.
                        return;
                    } else if (this.types[i] < -1500) {
                        detach();
                        return;
                    }
                }
            }
        }
    }

    public final void paint(Graphics g, DirectGraphics dg, Matrix parentTransform) {
        int timeLeft;
        transformInto(SceneNode.tempMatrix);
        Matrix.multiplyInto(parentTransform, SceneNode.tempMatrix, Matrix.scratch);
        for (int i = 0; i < this.types.length; i++) {
            Matrix.scratch.transformPoint(this.xOffsets[i] << 16, this.yOffsets[i] << 16);
            int sX = Matrix.resultX >> 16;
            int sY = Matrix.resultY >> 16;
            if (this.states[i] >= 0) {
                int fadeAlpha = 0;
                if (this.types[i] != 9999) {
                    timeLeft = this.types[i];
                } else {
                    // Looping entries take their frame from the global clock, so all of them stay
                    // in step.
                    timeLeft = GameScreen.totalMs;
                }
                // Expired 474 animations fade out over 1500 ms.
                if (this.types[i] <= 0 && this.states[i] == 474) {
                    // Fade alpha grows with the time since expiry: at 750 ms past it is 750 * 255
                    // / 1500 = 127, shifted into the alpha byte. timeLeft 1 keeps the frame near
                    // the end of the animation.
                    fadeAlpha = (Math.abs(this.types[i]) * 255 / 1500 & 255) << 24;
                    timeLeft = 1;
                }
                int pointX = Matrix.resultX >> 16;
                int pointY = Matrix.resultY >> 16;
                Graphics origTarget = Clock.getGraphics();
                // When fading, the frame is drawn into the off-screen bar image, first filled with
                // colour 255 as a key, and anchored at its bottom centre.
                if (fadeAlpha != 0) {
                    GameScreen.barGraphics.setColor(255);
                    GameScreen.barGraphics.fillRect(0, 0, GameScreen.barImage.getWidth(), GameScreen.barImage.getHeight());
                    sX = GameScreen.barImage.getWidth() >> 1;
                    sY = GameScreen.barImage.getHeight();
                    Clock.setGraphics(GameScreen.barGraphics);
                }
                int frames = Clock.frameCount(this.states[i]);
                // Counting entries use elapsed = 750 - timeLeft; looped ones use GameScreen.totalMs.
                // Each frame lasts durationOf(state) ms, so 300 ms at 150 ms per frame is frame 2
                // before the modulo.
                int frame = (this.types[i] != 9999 ? (this.states[i] != 474 ? (this.states[i] == 480 || this.states[i] == 485) ? 9999 : 0 : 750) - timeLeft : timeLeft) / durationOf(this.states[i]) % frames;
                if (frame > frames - 1) {
                    frame = frames - 1;
                }
                Clock.drawFrame(sX, sY, this.states[i], frame);
                if (fadeAlpha != 0) {
                    Clock.setGraphics(origTarget);
                    GameScreen.barImage.getRGB(GameScreen.barPixels, 0, GameScreen.barImage.getWidth(), 0, 0, GameScreen.barImage.getWidth(), GameScreen.barImage.getHeight());
                    int pixel = 0;
                    for (int y = 0; y < GameScreen.barImage.getHeight(); y++) {
                        for (int x = 0; x < GameScreen.barImage.getWidth(); x++) {
                            // Pixels still holding the opaque key colour become fully transparent.
                            // All other pixels have their alpha lowered by fadeAlpha.
                            if (GameScreen.barPixels[pixel] != -16776961) {
                                GameScreen.barPixels[pixel] = GameScreen.barPixels[pixel] - fadeAlpha;
                            } else {
                                GameScreen.barPixels[pixel] = 0;
                            }
                            pixel++;
                        }
                    }
                    // The faded image is placed so its bottom centre lands on the entry's screen
                    // point, and it is drawn with alpha blending on the restored target.
                    Clock.getGraphics().drawRGB(GameScreen.barPixels, 0, GameScreen.barImage.getWidth(), pointX - (GameScreen.barImage.getWidth() >> 1), pointY - GameScreen.barImage.getHeight(), GameScreen.barImage.getWidth(), GameScreen.barImage.getHeight(), true);
                }
            } else {
                // Entries without an animation are drawn as a static sprite whose id is types[i].
                Clock.draw(sX, sY, this.types[i]);
            }
        }
    }
}
