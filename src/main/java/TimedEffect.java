/*
 * Scene node of kind 8 that plays one animation over a set duration and carries a Kicker target
 * along with it. While a run is active, updateTransform advances elapsed time and the frame index.
 * Before the last frame it sets the target's y to follow the current frame's offset. On reaching
 * the last frame it hands the target back once, by marking it updating at targetScale with zero
 * direction. A run needs target and a positive duration to be set, and it ends by zeroing the
 * timing fields.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class TimedEffect extends SceneNode {
    short animId;
    private int currentFrame;
    int elapsed;
    int duration;
    Kicker target;
    byte variant;
    float targetScale;
    boolean done;

    public TimedEffect() {
        this.kind = 8;
    }

    public final int readNode(byte[] buf, int off) {
        int i = super.readNode(buf, off);
        this.animId = (short) ((buf[i++] << 8) | (buf[i++] & 255));
        this.variant = buf[i++];
        this.elapsed = 0;
        this.duration = 0;
        this.currentFrame = 0;
        // Level groups 0, 1 and 2 each replace the stored animation with a fixed one; any other
        // group keeps the id read from the data.
        int choice = GameScreen.levelGroup(GameScreen.currentLevel);
        if (choice == 0) {
            this.animId = 497;
        }
        if (choice == 1) {
            this.animId = 509;
        }
        if (choice == 2) {
            this.animId = 490;
        }
        return i;
    }

    public final void resetExtents() {
        this.minX = -4587520;
        this.maxX = 4587520;
        this.minY = 0;
        this.maxY = 6225920;
    }

    public final void updateTransform() {
        super.updateTransform();
        if (this.elapsed < this.duration) {
            this.elapsed += Clock.frameDelta;
            // The release point is one frame before the end: with duration 600 and 6 frames it is
            // 600 - 100 = 500 ms, so the last frame plays after the target is let go; frameCount
            // must be nonzero.
            if (this.elapsed >= this.duration - (this.duration / Clock.frameCount(this.animId))) {
                // done limits the hand-back to one time, though this branch runs on every later
                // tick of the run.
                if (!this.done) {
                    this.done = true;
                    this.target.updating = true;
                    this.target.posY = this.targetScale;
                    this.target.dirX = 0.0f;
                    this.target.dirY = 0.0f;
                    this.target.justReset = true;
                    if (this.target.equals(GameScreen.kicker)) {
                        ScriptRunner.registers[1] = 0;
                    }
                }
                this.currentFrame = (this.elapsed * Clock.frameCount(this.animId)) / this.duration;
            } else {
                this.currentFrame = (this.elapsed * Clock.frameCount(this.animId)) / this.duration;
                syncTarget();
            }
            // Zeroing duration ends the run, because the outer elapsed < duration test then fails
            // until a new duration is set.
            if (this.elapsed >= this.duration) {
                this.elapsed = 0;
                this.duration = 0;
                this.currentFrame = 0;
            }
        }
    }

    // Move the target's y to follow the current animation frame's offset.
    public final void syncTarget() {
        transformInto(SceneNode.tempMatrix);
        // By precedence this is ((65536 * offset) / m00) << 16: the frame's pixel offset divided
        // by the 16.16 projection scale gives world units, which are turned back into 16.16.
        this.target.localTransform.ty = SceneNode.tempMatrix.ty - (65536 * (short) Clock.extractField(Clock.packFrame(this.animId, this.currentFrame), 0) / SceneNode.projection.m00 << 16);
    }

    public final void paint(Graphics g, DirectGraphics dg, Matrix parentTransform) {
        transformInto(SceneNode.tempMatrix);
        Matrix.multiplyInto(parentTransform, SceneNode.tempMatrix, Matrix.scratch);
        int sx = Matrix.scratch.tx >> 16;
        int sy = Matrix.scratch.ty >> 16;
        Clock.drawFrame(sx, sy, this.animId, this.currentFrame);
    }
}
