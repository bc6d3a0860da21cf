import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

/**
 * count is the highest live slot, so live particles always fill slots 0..count; emitters advance
 * it before writing a slot and paint shrinks it when one dies.
 */
public final class ParticleSystem extends SceneNode {
    // A pool-based particle system: fixed-capacity arrays, swap-remove on
    // death.  Several particle "shapes" (burst / spread / box / circle /
    // rising) are emitted and animated frame-by-frame from frameIds[].

    // Shared trig scratch for particle-shape rotation.
    private static int[] tmpXY = new int[2];
    // Set once the first particle system has been created.
    private static boolean initialized = false;

    // --- System configuration ---
    private int capacity;        // pool size
    private int lifeSpan;        // max particle age (ms) used to pick frame
    private int[] frameIds;      // animation ids assigned to random particles

    // --- System-wide state ---
    public int floorY;           // particles in mode 1 die at this y
    public int count;            // index of the last live particle (-1 = empty)
    public int maxVy;            // downward velocity cap for mode 1
    private int gravity;         // downward acceleration per tick
    private int drag;            // per-frame velocity damping factor
    private int mode;            // particle shape selector

    // --- Per-particle pool arrays (parallel arrays indexed by slot) ---
    private int[] lifetimes;     // remaining milliseconds
    private int[] xs;            // world x position
    private int[] ys;            // world y position
    private int[] vxs;           // x velocity
    private int[] vys;           // y velocity
    private short[] timers;      // turbulence mode: countdown to a new wiggle
    private byte[] kinds;        // turbulence mode: current wiggle direction
    private byte[] frames;       // index into frameIds[] used by each particle

    // Construct a pool.  mode 4 = turbulence random walk, mode 1 = capped
    // fall that dies at floorY, mode 7 = frame chosen by emit direction.
    public ParticleSystem(int capacity, int gravity, int drag, int mode, int[] frameIds, int lifeSpan, int layer) {
        if (!ParticleSystem.initialized) {
            ParticleSystem.initialized = true;
        }
        this.lifetimes = new int[capacity];
        this.xs = new int[capacity];
        this.ys = new int[capacity];
        this.vxs = new int[capacity];
        this.vys = new int[capacity];
        this.frames = new byte[capacity];
        // Only mode 4 allocates timers and kinds, and paint reads them only in mode 4.
        if (mode == 4) {
            this.timers = new short[capacity];
            this.kinds = new byte[capacity];
            for (int i = 0; i < capacity; i++) {
                // A zero timer makes the first paint roll a wiggle straight away.
                this.timers[i] = 0;
            }
        }
        this.capacity = capacity;
        this.gravity = gravity;
        this.drag = drag;
        this.count = -1;
        this.mode = mode;
        this.kind = 11;
        this.frameIds = frameIds;
        this.lifeSpan = lifeSpan;
        // layer is truncated to a byte.
        this.layer = (byte) layer;
    }

    // Attach to `parent` and reset all transform components to identity.
    public final void attach(SceneNode parent) {
        attachTo(parent);
        // 65536 is 1.0 in 16.16 fixed point.
        this.localTransform.m00 = 65536;
        this.localTransform.m01 = 0;
        this.localTransform.tx = 0;
        this.localTransform.m10 = 0;
        this.localTransform.m11 = 65536;
        this.localTransform.ty = 0;
        this.worldTransform.copyFrom(this.localTransform);
        resetExtents();
    }

    // Emit `num` particles evenly spaced around 360° starting at angle 0;
    // the velocity components come from the sine table at the angle and at
    // the angle + 90°, so they radiate outward like a starburst.
    public final void emitBurst(int num, int baseX, int baseY, int speed, int life, int lifeJitter) {
        // Clamp so the pool never overflows: with count = 5 and capacity 10, at most 4 more fit
        // (slots 6..9), and a full pool makes num 0.
        if (num + 1 + this.count > this.capacity) {
            num = this.capacity - this.count - 1;
        }
        for (int i = 0; i < num; i++) {
            // Even spacing: num = 8 gives 0, 45, 90 … 315; i < num keeps the angle below 360, so
            // it is always a valid table index.
            int angle = i * 360 / num;
            int dirAngle = angle + 90;
            if (dirAngle >= 360) {
                dirAngle -= 360;
            }
            this.count++;
            // Java % keeps the dividend's sign, so the jitter spans -(lifeJitter-1)..lifeJitter-1;
            // a zero jitter is skipped because % 0 throws.
            this.lifetimes[this.count] = lifeJitter != 0 ? life + GameScreen.random.nextInt() % lifeJitter : life;
            this.xs[this.count] = baseX;
            this.ys[this.count] = baseY;
            this.vxs[this.count] = speed * GameScreen.sinTable[angle];
            this.vys[this.count] = speed * GameScreen.sinTable[dirAngle];
            if (this.mode == 3) {
                // Mode 3 cycles through the frame ids in emit order.
                this.frames[this.count] = (byte) (i % this.frameIds.length);
            } else if (this.mode == 4 && equals(GameScreen.emitterTrail)) {
                byte which;
                // Pick a random frame, re-rolling once when it is above 1,
                // which biases the choice toward lower indices.
                if ((which = (byte) Math.abs(GameScreen.random.nextInt() % this.frameIds.length)) > 1) {
                    which = (byte) Math.abs(GameScreen.random.nextInt() % this.frameIds.length);
                }
                this.frames[this.count] = which;
            } else {
                this.frames[this.count] = (byte) Math.abs(GameScreen.random.nextInt() % this.frameIds.length);
            }
        }
    }

    // Emit `num` particles in a fan centered on `angleCenter` and spread over
    // `spreadSpan` degrees.  baseX / baseY is the emit point; speed and lifetime
    // randomly jitter when speed1 / life1 are non-zero.
    public final void emitSpread(int num, int baseX, int baseY, int speed, int speed1, int angleCenter, int spreadSpan, int lifeTime, int life1) {
        if (num + 1 + this.count > this.capacity) {
            num = this.capacity - this.count - 1;
        }
        for (int i = 0; i < num; i++) {
            // The offset spans ±spreadSpan/2: center 90 with span 60 gives 60..120. The +1 keeps
            // the divisor non-zero, so a span of 0 or 1 emits straight along angleCenter. The
            // single wrap below fixes only one lap.
            int dirAngle = (angleCenter + GameScreen.random.nextInt() % (spreadSpan / 2 + 1));
            if (dirAngle >= 360) {
                dirAngle -= 360;
            }
            if (dirAngle < 0) {
                dirAngle += 360;
            }
            int sinAngle = dirAngle + 90;
            if (sinAngle >= 360) {
                sinAngle -= 360;  // wrap back into 0..359
            }
            // Same sign rule as the lifetime jitter; a zero speed1 skips the % 0.
            int particleSpeed = speed1 != 0 ? speed + GameScreen.random.nextInt() % speed1 : speed;
            this.count++;
            this.lifetimes[this.count] = life1 != 0 ? lifeTime + GameScreen.random.nextInt() % life1 : lifeTime;
            this.xs[this.count] = baseX;
            this.ys[this.count] = baseY;
            this.vxs[this.count] = particleSpeed * GameScreen.sinTable[dirAngle];
            this.vys[this.count] = particleSpeed * GameScreen.sinTable[sinAngle];
            if (this.mode == 0) {
                // Only directions near 0 degrees get their own frames; 91..325 all share frame 0.
                // Indices up to 3 are stored, so frameIds needs at least four entries.
                if (dirAngle >= 35 && dirAngle <= 90) {
                    this.frames[this.count] = 2;
                } else if (dirAngle < 35) {
                    this.frames[this.count] = 3;
                } else if (dirAngle > 325) {
                    this.frames[this.count] = 1;
                } else {
                    this.frames[this.count] = 0;
                }
            } else if (this.mode == 7) {
                // Frame 0 for horizontal centers, frame 1 otherwise; frameIds needs at least two
                // entries.
                if (angleCenter == 0 || angleCenter == 180) {
                    this.frames[this.count] = 0;
                } else {
                    this.frames[this.count] = 1;
                }
            } else {
                this.frames[this.count] = (byte) Math.abs(GameScreen.random.nextInt() % this.frameIds.length);
            }
        }
    }

    // Wrap emitSpread, emitting `num` particles at random positions inside
    // the box [minX..maxX] x [minY..maxY], one particle per call.
    public final void emitInRect(int num, int minX, int minY, int maxX, int maxY, int speed, int speed1, int angleCenter, int spreadSpan, int lifeTime, int life1) {
        for (int i = 0; i < num; i++) {
            // The range is inclusive: minX 10, maxX 14 gives 10..14. maxX = minX - 1 makes the
            // divisor zero and throws.
            int px = minX + Math.abs(GameScreen.random.nextInt() % (maxX - minX + 1));
            int py = minY + Math.abs(GameScreen.random.nextInt() % (maxY - minY + 1));
            // Each call passes through emitSpread's clamp, so once the pool is full the remaining
            // particles are dropped.
            emitSpread(1, px, py, speed, speed1, angleCenter, spreadSpan, lifeTime, life1);
        }
    }

    // Emit `num` particles uniformly distributed inside a circle of `radius`
    // centered at (cx, cy).  Velocity is unused (all particles spawn at zero).
    public final void emitInCircle(int num, int cx, int cy, int radius, int lifeTime, int lifeJitter) {
        for (int i = 0; i < num; i++) {
            int px;
            int py;
            // Rejection-sample a uniform point inside the circle.
            do {
                // nextInt() % (2r+1) spans -2r..2r (radius 3 gives -6..6); the loop keeps only
                // points within radius of (cx, cy). radius 0 ends the loop at once with (0, 0).
                px = GameScreen.random.nextInt() % (radius * 2 + 1);
                py = GameScreen.random.nextInt() % (radius * 2 + 1);
            } while (px * px + py * py > radius * radius);
            // The particles start at rest but still gain gravity in paint.
            emitSpread(1, cx + px, cy + py, 0, 0, 0, 0, lifeTime, lifeJitter);
        }
    }

    // Emit `num` particles at (x, y) with a jittered base velocity.
    // Lifetime is randomised around 800 ms.
    public final void emitRising(int num, int x, int y, int baseVx, int baseVy) {
        if (num + 1 + this.count > this.capacity) {
            num = this.capacity - this.count - 1;
        }
        for (int i = 0; i < num; i++) {
            int lifeTime = 800 + GameScreen.random.nextInt() % 200;
            this.count++;
            this.lifetimes[this.count] = 800 + GameScreen.random.nextInt() % 200;
            this.xs[this.count] = x;
            this.ys[this.count] = y;
            // % binds before <<, so the jitter is (-29..29) * 1024; a roll of 5 adds 5120.
            int randVx = baseVx + (GameScreen.random.nextInt() % 30 << 10);
            int randVy = baseVy + (GameScreen.random.nextInt() % 30 << 10);
            // This lifeTime is a separate 601..999 roll; randVx 1024 with lifeTime 800 gives 3200.
            this.vxs[this.count] = (lifeTime * randVx) >> 8;
            this.vys[this.count] = (lifeTime * randVy) >> 8;
            this.frames[this.count] = (byte) Math.abs(GameScreen.random.nextInt() % this.frameIds.length);
        }
    }

    public final void paint(Graphics g, DirectGraphics dg, Matrix parentTransform) {
        // Elapsed time for this frame.
        int dt = Clock.frameDelta * Clock.speedScale();
        int frameCount;
        int dead;
        // The bound is re-read on every pass because count shrinks as particles are removed.
        for (int i = 0; i < this.count + 1; i++) {
            dead = 0;
            // Age out or advance one tick.
            this.lifetimes[i] -= dt;
            if (this.lifetimes[i] > 0) {
                if (this.drag != 0) {
                    // Damping: drag 16 with dt 16 removes (16*16) >> 14 = 1/64 of the velocity
                    // this tick.
                    this.vxs[i] -= (this.vxs[i] * this.drag * dt) >> 14;
                    this.vys[i] -= (this.vys[i] * this.drag * dt) >> 14;
                }
                // Apply gravity; mode 1 also caps the fall speed.
                this.vys[i] += this.gravity * dt;
                if (this.mode == 1 && this.vys[i] > this.maxVy) {
                    this.vys[i] = this.maxVy;
                } else if (this.mode == 4) {
                    // Turbulence mode: every ~300–500 ms pick a new wiggle,
                    // then rotate the velocity vector slightly each frame.
                    this.timers[i] -= dt;
                    if (this.timers[i] <= 0) {
                        this.timers[i] = (short) (Math.abs(GameScreen.random.nextInt() % 200) + 300);
                        // & 3 gives 0..3, but only 1 and 2 turn, so half of the wiggles go
                        // straight.
                        this.kinds[i] = (byte) (Math.abs(GameScreen.random.nextInt()) & 3);
                    }
                    // The turn per frame is dt/2 degrees, so dt 40 turns 20. 359 - half is a valid
                    // index only while half is at most 359.
                    int half = dt / 2;
                    if (this.kinds[i] == 1) {
                        // Rotate by +half degrees
                        rotate(half, this.vxs[i], this.vys[i]);
                        this.vxs[i] = tmpXY[0];
                        this.vys[i] = tmpXY[1];
                    } else if (this.kinds[i] == 2) {
                        // Rotate by -half degrees
                        rotate(359 - half, this.vxs[i], this.vys[i]);
                        this.vxs[i] = tmpXY[0];
                        this.vys[i] = tmpXY[1];
                    }
                } else if (this.mode == 5) {
                    // Steady rotation of the velocity vector.
                    rotate(dt / 5, this.vxs[i], this.vys[i]);
                    this.vxs[i] = tmpXY[0];
                    this.vys[i] = tmpXY[1];
                }
                // Advance position; velocities are scaled by 16.
                this.xs[i] += ((this.vxs[i] * dt) >> 4);
                this.ys[i] += ((this.vys[i] * dt) >> 4);
            } else {
                dead = 1;
            }
            if (this.mode == 1 && this.ys[i] >= this.floorY) {
                dead = 1;  // hit the floor
            }
            if (dead != 0) {
                // Swap-remove: replace slot i with the last live particle so
                // the live region stays dense, then try the slot again next
                // iteration.
                if (i == this.count) {
                    this.count--;
                } else {
                    this.lifetimes[i] = this.lifetimes[this.count];
                    this.xs[i] = this.xs[this.count];
                    this.ys[i] = this.ys[this.count];
                    this.vxs[i] = this.vxs[this.count];
                    this.vys[i] = this.vys[this.count];
                    this.frames[i] = this.frames[this.count];
                    if (this.mode == 4) {
                        this.timers[i] = this.timers[this.count];
                        this.kinds[i] = this.kinds[this.count];
                    }
                    this.count--;
                    i--;
                }
            } else {
                // Pick the spritesheet frame based on the particle's remaining
                // lifetime as a fraction of the system's total lifeSpan.
                frameCount = Clock.frameCount(this.frameIds[this.frames[i]]);
                int ageFrame;
                // Remaining life scaled to frames: lifeSpan 1000, 5 frames and 600 ms left give
                // ageFrame 3, frameIdx 1, so frames play forward as the particle ages. A lifetime
                // above lifeSpan clamps to frame 0, and lifeSpan must be non-zero.
                if ((ageFrame = (this.lifetimes[i] * frameCount) / this.lifeSpan) > frameCount - 1) {
                    ageFrame = frameCount - 1;
                }
                int frameIdx = frameCount - 1 - ageFrame;
                // Project the particle's world position through the camera
                // and draw it at the resulting screen coordinate.
                parentTransform.transformPoint(this.xs[i], this.ys[i]);
                Clock.drawFrame(Matrix.resultX >> 16, Matrix.resultY >> 16, this.frameIds[this.frames[i]], frameIdx);
            }
        }
    }

    /**
     * Output goes to the shared tmpXY, so the caller copies both entries before the next call.
     * angle must be non-negative because % keeps the sign.
     */
    private static void rotate(int angle, int x, int y) {
        // Rotate the (x, y) vector by `angle` degrees using the sine table;
        // divides by 360 because the table is scaled by 360.
        short sin = GameScreen.sinTable[angle % 360];
        short cos = GameScreen.sinTable[(angle + 90) % 360];
        tmpXY[0] = (x * cos - y * sin) / 360;
        tmpXY[1] = (x * sin + y * cos) / 360;
    }
}
