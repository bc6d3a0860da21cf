/*
 * Simulates a circular body in one of three kinds, each with its own radius, mass, bounce, drag
 * and kick values, then sweeps it against scene nodes and draws it. Kicks and jumps add to the
 * velX/velY and extraX/extraY accumulators. updateTransform folds those into posX/posY, clears
 * them and moves localTransform, while worldTransform keeps the previous position.
 * resolveCollisions then sweeps each node between those two points and acts by node kind; mesh
 * contacts are recorded and the nearest one is resolved, which rewrites both transforms. paint
 * draws by kind, using a spring-driven wobble and the static phase/stateTimer/idleTimer state
 * shared by all instances.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class Kicker extends SceneNode {
	/**
	 * Only the top byte is used: updateTransform lowers it toward zero each frame, and paint
	 * subtracts this value from each pixel's alpha while it is non-zero.
	 */
	public int fadeAlpha;
	public int inputState;
	private int fxTimer;
	private static float gravity;
	private static float[] bounceFactors;
	private static float[] dragFactors;
	private static float[] groundCosLimits;
	public static final int[] radii;
	public static final float[] masses;
	private static float[] kickForces;
	private static float[] edgeLimits;
	private static float[] kickDivisors;
	private static float[] liftForces;
	public static int[] drawSizes;
	/**
	 * Milliseconds left in the current timed phase; while positive, updateTransform holds
	 * idleTimer at 3000 and counts this down.
	 */
	private static int stateTimer;
	public static int idleTimer;
	/**
	 * Overlay selector read by paint: 1 and 2..8 draw different sprites, and 0 draws none unless a
	 * script register asks for one.
	 */
	public static int phase;
	private static int[] frameIds;
	private static short[] spriteIds;
	/**
	 * Velocity-like state in units per second: updateTransform adds velX*invMass*dt to it, and
	 * moves localTransform by it times dt. Speed is capped from it at 999.
	 */
	public float posX;
	public float posY;
	public float speed;
	/**
	 * Force accumulator for one frame: scaled by 1/mass and dt into posX/posY, then zeroed. Kicks
	 * add to it, and resolveClosestHit subtracts its bounce.
	 */
	public float velX;
	public float velY;
	/**
	 * Per-frame impulse added to posX/posY as extraX/mass with no dt factor, then zeroed; jump
	 * writes extraY here.
	 */
	public float extraX;
	public float extraY;
	public boolean updating;
	public boolean visible;
	public boolean justReset;
	/**
	 * Four springs, each given as impulse, angle, scaled offset and velocity. Indices 0 and 1
	 * carry vertical squash (up/down) and 2 and 3 carry horizontal squash (left/right). They exist
	 * only when spinEnabled.
	 */
	private int[] pendingImpulses;
	private int[] angles;
	private int[] angleOffsets;
	private int[] angleVelocities;
	private int[] shadowOffsets;
	private int[] arcExtents;
	/**
	 * posX/posY from the previous update, used to turn the change in velocity into spring
	 * impulses.
	 */
	public float lastX;
	public float lastY;
	/**
	 * Smoothed velocity relative to the surface, blended half-and-half on each contact. Its
	 * tangential part drives aimAngle.
	 */
	public float dirX;
	public float dirY;
	private float aimAngle;
	/**
	 * Number of filled slots in the 16-entry hit arrays for the current pass; resolveClosestHit
	 * resets it to zero.
	 */
	private int hitCount;
	private final int[] hitX;
	private final int[] hitY;
	private final int[] normalX;
	private final int[] normalY;
	private final int[] hitDx;
	private final int[] hitDy;
	private final boolean[] hitFlipped;
	private float smoothing;
	private int baseColor;
	private int highlightColor;
	private int shadowColor;
	private static int[] palette;
	public int ballKind;
	private float idleTime;
	private float groundNormalX;
	private float groundNormalY;
	public boolean grounded;
	private boolean spinEnabled;
	/**
	 * Output registers shared by intersectCircle and intersectSegment and read right after a true
	 * return, so a call must be consumed before the next one overwrites them.
	 */
	private static int hitPosX;
	private static int hitPosY;
	private static int hitFraction;
	private static boolean hitOnEdge;
	private static float fixedToFloat;

	static {
		gravity = -400.0f;
		Kicker.bounceFactors = new float[] { 0.6f, 0.3f, 0.6f };
		Kicker.dragFactors = new float[] { 0.1f, 0.1f, 0.1f };
		Kicker.groundCosLimits = new float[] { (float) Math.cos(0.9599310755729675), (float) Math.cos(0.9599310755729675), (float) Math.cos(0.9599310755729675) };
		radii = new int[] { 20, 20, 20 };
		masses = new float[] { 1.0f, 1.4f, 0.5f };
		Kicker.kickForces = new float[] { 500.0f, 350.0f, 312.5f };
		Kicker.edgeLimits = new float[] { 280.0f, 350.0f, 150.0f };
		Kicker.kickDivisors = new float[] { 1.5f, 2.5f, 1.2f };
		Kicker.liftForces = new float[] { 288.0f, 255.0f, 162.5f };
		Kicker.drawSizes = new int[3];
		// One frame id per phase 4 to 8, indexed by phase - 4.
		Kicker.frameIds = new int[] { 458, 460, 454, 452, 456 };
		// Projected screen radius: with projection.m00 = 65536, radius 20 gives 20 + 1 = 21. The
		// static initializer reads SceneNode.projection, so that must be set before this class is
		// first used.
		Kicker.drawSizes[0] = Kicker.radii[0] * SceneNode.projection.m00 / 65536 + 1;
		Kicker.drawSizes[1] = Kicker.radii[1] * SceneNode.projection.m00 / 65536 + 1;
		Kicker.drawSizes[2] = Kicker.radii[2] * SceneNode.projection.m00 / 65536 + 1;
		// 32 rotation frames for kind 1, chosen by angle in 11.25 degree steps.
		Kicker.spriteIds = new short[] { 211, 212, 223, 234, 237, 238, 239, 240, 241, 242, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 235, 236, };
		// Six wedge colors for kind 2, one per 60 degree slice.
		Kicker.palette = new int[] { 15592941, 25788, 15592941, 14752000, 15592941, 15261445 };
		// 1/65536, the factor that turns 16.16 fixed point values into floats.
		Kicker.fixedToFloat = 1.5258789E-5f;
	}

	public Kicker(final boolean spinEnabled) {
		this.fadeAlpha = 0;
		this.updating = true;
		this.visible = true;
		this.justReset = false;
		this.hitX = new int[16];
		this.hitY = new int[16];
		this.normalX = new int[16];
		this.normalY = new int[16];
		this.hitDx = new int[16];
		this.hitDy = new int[16];
		this.hitFlipped = new boolean[16];
		this.smoothing = 0.5f;
		this.baseColor = 15539236;
		this.highlightColor = 16777215;
		this.shadowColor = 11473152;
		this.ballKind = 0;
		this.grounded = false;
		this.spinEnabled = false;
		this.kind = 4;
		// The spring arrays are allocated only when spinEnabled is true, so any code that touches
		// them has to run in that mode.
		this.spinEnabled = spinEnabled;
		if (spinEnabled) {
			this.pendingImpulses = new int[4];
			this.angles = new int[4];
			this.angleOffsets = new int[4];
			this.angleVelocities = new int[4];
			this.shadowOffsets = new int[4];
			this.arcExtents = new int[4];
			this.resetAngles();
		}
	}

	private void resetAngles() {
		for (int idx = 0; idx < 4; ++idx) {
			this.pendingImpulses[idx] = (this.angles[idx] = (this.angleOffsets[idx] = (this.angleVelocities[idx] = 0)));
		}
	}

	/**
	 * Kicks only while posX is still above -(limit + extra), which caps how fast a kick can push.
	 * Kind 0 on the ground subtracts 500; in the air it subtracts 500 / 1.5, about 333. Once
	 * tiersComplete, kind 0 gets a limit of 330 and a force of 550.
	 */
	public final void kickLeft() {
		float extra = 0.0f;
		if (GameScreen.tiersComplete && this.ballKind == 0) {
			extra = 50.0f;
		}
		if (this.grounded) {
			if (this.posX > -Kicker.edgeLimits[this.ballKind] - extra) {
				this.velX -= Kicker.kickForces[this.ballKind] + extra;
			}
		} else if (this.posX > -Kicker.edgeLimits[this.ballKind] - extra) {
			this.velX -= (Kicker.kickForces[this.ballKind] + extra) / Kicker.kickDivisors[this.ballKind];
		}
	}

	/**
	 * Mirror of kickLeft, limited by posX staying below limit + extra.
	 */
	public final void kickRight() {
		float extra = 0.0f;
		if (GameScreen.tiersComplete && this.ballKind == 0) {
			extra = 50.0f;
		}
		if (this.grounded) {
			if (this.posX < Kicker.edgeLimits[this.ballKind] + extra) {
				this.velX += Kicker.kickForces[this.ballKind] + extra;
			}
		} else if (this.posX < Kicker.edgeLimits[this.ballKind] + extra) {
			this.velX += (Kicker.kickForces[this.ballKind] + extra) / Kicker.kickDivisors[this.ballKind];
		}
	}

	/**
	 * Needs contact with a surface whose normal y is above cos(0.96 rad), about 0.57, so steep
	 * slopes give no jump. Kind 0 adds 288 to extraY, or 144 when small. It clears grounded so a
	 * second call does nothing until the next contact.
	 */
	public final void jump(final boolean small) {
		if (this.groundNormalY > Kicker.groundCosLimits[this.ballKind] && this.grounded) {
			if (small) {
				this.extraY += Kicker.liftForces[this.ballKind] / 2.0f;
			} else {
				this.extraY += Kicker.liftForces[this.ballKind];
			}
			this.grounded = false;
			if (this.spinEnabled) {
				if (small) {
					// Vertical squash on both up and down springs, making the body stretch at
					// takeoff.
					this.addImpulse(0, -27);
					this.addImpulse(1, -27);
				} else {
					this.addImpulse(0, -53);
					this.addImpulse(1, -53);
				}
			}
		}
	}

	/**
	 * Clamps each impulse to [-70, 70] before adding it. The sum can still pass 70 until
	 * updateTransform clamps the velocity.
	 */
	private void addImpulse(final int index, int impulse) {
		if (impulse > 0) {
			if (impulse > 70) {
				impulse = 70;
			}
		} else if (impulse < 0 && impulse < -70) {
			impulse = -70;
		}
		this.pendingImpulses[index] += impulse;
	}

	/**
	 * Sets a square box of plus or minus radius in 16.16; radius 20 gives plus or minus 1310720.
	 */
	public final void resetExtents() {
		this.minX = -Kicker.radii[this.ballKind] << 16;
		this.maxX = Kicker.radii[this.ballKind] << 16;
		this.minY = -Kicker.radii[this.ballKind] << 16;
		this.maxY = Kicker.radii[this.ballKind] << 16;
	}

	@Override
	public final void updateTransform() {
		this.markDirty();
		super.updateTransform();
		this.boxDirty = true;
		// While updating is false, the transforms are still refreshed but no physics runs;
		// TimedEffect clears it when it takes control.
		if (!this.updating) {
			return;
		}
		this.velX += 0.0f * Kicker.masses[this.ballKind];
		this.velY += Kicker.gravity * Kicker.masses[this.ballKind];
		if (this.spinEnabled) {
			if (!this.justReset) {
				// The change in posX/posY since the last update, which is a change in velocity,
				// feeds the squash springs. justReset skips one frame so that a teleport adds no
				// impulse.
				final float dxPos = this.posX - this.lastX;
				final float dyPos = this.posY - this.lastY;
				if (dxPos > 0.0f) {
					// Roughly a sixth of the change: dxPos = 60 gives 60>>2 = 15, <<1 = 30, /3 =
					// 10 on spring 3.
					this.addImpulse(3, ((int) dxPos >> 2 << 1) / 3);
				} else {
					this.addImpulse(2, (-(int) dxPos >> 2 << 1) / 3);
				}
				if (dyPos > 0.0f) {
					this.addImpulse(1, ((int) dyPos >> 2 << 1) / 3);
				} else {
					this.addImpulse(0, (-(int) dyPos >> 2 << 1) / 3);
				}
			}
			this.justReset = false;
		}
		// Frame time in seconds, with frameDelta in milliseconds.
		final float dt = Clock.frameDelta * 0.001f;
		if (this.spinEnabled) {
			this.lastX = this.posX;
			this.lastY = this.posY;
		}
		final float invMass = 1.0f / Kicker.masses[this.ballKind];
		this.posX += this.velX * invMass * dt;
		this.posY += this.velY * invMass * dt;
		this.posX += this.extraX * invMass;
		this.posY += this.extraY * invMass;
		// Moves the new position by velocity times dt in 16.16. worldTransform keeps the old
		// position for the collision sweep.
		this.localTransform.tx += (int) (this.posX * dt * 65536.0f);
		this.localTransform.ty += (int) (this.posY * dt * 65536.0f);
		// Clearing the accumulators here means each kick or bounce acts for one frame only.
		this.velX = 0.0f;
		this.velY = 0.0f;
		this.extraX = 0.0f;
		this.extraY = 0.0f;
		float dot;
		// Rolling: aimAngle advances by the length of a tangential vector derived from dirX/dirY
		// and the last ground normal, divided by the radius and times dt. The sign of the
		// normal-by-tangent cross product sets the direction.
		final float projX = (dot = this.dirX * this.groundNormalX + this.dirY * this.groundNormalY) * this.groundNormalX;
		final float projY = dot * this.groundNormalY;
		float tanX;
		float tanY;
		if (this.groundNormalX * this.dirX + this.groundNormalY * this.dirY >= 0.0f) {
			tanX = this.dirX - projX;
			tanY = this.dirY - projY;
		} else {
			tanX = this.dirX + projX;
			tanY = this.dirY + projY;
		}
		float spin = (float) Math.sqrt(tanX * tanX + tanY * tanY) / Kicker.radii[this.ballKind] * dt;
		if (this.groundNormalX * tanY - tanX * this.groundNormalY > 0.0f) {
			spin = -spin;
		}
		this.aimAngle += spin;
		this.idleTime += Clock.frameDelta / 1000.0f;
		// With no contact for over 0.25 s the body counts as airborne, which disables jump.
		if (this.idleTime > 0.25f) {
			this.grounded = false;
		}
		this.speed = (float) Math.sqrt(this.posX * this.posX + this.posY * this.posY);
		// Scales both components so the direction is kept: posX = 1200, posY = 0 gives scale
		// 0.8325 and posX = 999.
		if (this.speed > 999.0f) {
			final float scale = 999.0f / this.speed;
			this.posX *= scale;
			this.posY *= scale;
			this.speed = 999.0f;
		}
		if (this.spinEnabled) {
			for (int idx = 0; idx < 4; ++idx) {
				// Pending impulses are applied once and cleared, and the velocity is clamped to
				// [-70, 70]. The spring is then integrated over frameDelta milliseconds.
				this.angleVelocities[idx] += this.pendingImpulses[idx];
				this.pendingImpulses[idx] = 0;
				if (this.angleVelocities[idx] > 70) {
					this.angleVelocities[idx] = 70;
				} else if (this.angleVelocities[idx] < -70) {
					this.angleVelocities[idx] = -70;
				}
				this.angles[idx] += this.angleVelocities[idx] * Clock.frameDelta;
				this.angleOffsets[idx] = this.angles[idx] * SceneNode.projection.m00 / 65536;
				// The restoring force pulls the angle back toward zero, and the next line damps
				// the velocity. With frameDelta 50 and velocity 70, damping removes 50*120*70 >>
				// 16 = 6.
				this.angleVelocities[idx] += Clock.frameDelta * 7 * -this.angles[idx] >> 16;
				this.angleVelocities[idx] -= Clock.frameDelta * 120 * this.angleVelocities[idx] >> 16;
			}
		}
		if (this.spinEnabled) {
			// When a timed phase ends while in phases 2 to 8, the next phase is chosen: one chance
			// in three of phase 3 for 600 ms, otherwise 3 to 8 uniformly, for 1500 ms unless 3 is
			// drawn. This keeps the phases chaining until motion resets phase to 0.
			if (Kicker.stateTimer > 0) {
				Kicker.stateTimer -= Clock.frameDelta;
				Kicker.idleTimer = 3000;
				if (Kicker.stateTimer <= 0) {
					if (Kicker.phase >= 2 && Kicker.phase <= 8) {
						int pick;
						if (Math.abs(GameScreen.random.nextInt() % 3) == 0) {
							pick = 3;
						} else {
							pick = Math.abs(GameScreen.random.nextInt() % 6) + 3;
						}
						Kicker.stateTimer = 1500;
						Kicker.phase = pick;
						if (pick == 3) {
							Kicker.stateTimer = 600;
						}
					} else {
						Kicker.stateTimer = 0;
						Kicker.phase = 0;
					}
				}
			} else if (ScriptRunner.registers[0] == 0 && ScriptRunner.registers[1] == 0 && Math.abs(this.posX) < 40.0f && Math.abs(this.posY) < 40.0f) {
				Kicker.idleTimer -= Clock.frameDelta;
				if (Kicker.idleTimer <= 0) {
					Kicker.stateTimer = 600;
					Kicker.phase = 2;
					Kicker.idleTimer = 3000;
				}
			}
			// Any velocity component of 40 or more cancels the idle animation, except phase 1.
			// stateTimer is left running, so when it ends it finds phase 0 and stays there.
			if (Math.abs(this.posX) >= 40.0f || Math.abs(this.posY) >= 40.0f) {
				if (Kicker.phase != 1) {
					Kicker.phase = 0;
				}
				Kicker.idleTimer = 3000;
			}
		}
		// fadeAlpha is alpha << 24, so >>> reads the byte unsigned. The step is frameDelta/2, at
		// least 1, floored at 0: alpha 128 with frameDelta 40 drops to 108.
		if (this.fadeAlpha != 0) {
			int alpha = this.fadeAlpha >>> 24;
			int step;
			if ((step = Clock.frameDelta / 2) <= 0) {
				step = 1;
			}
			int remaining;
			if ((remaining = alpha - step) < 0) {
				remaining = 0;
			}
			alpha = remaining;
			this.fadeAlpha = alpha << 24;
		}
	}

	/**
	 * x and y are 16.16. Both transforms are set, so the next sweep has zero length and starts
	 * from here. The motion state is zeroed and the springs are reset.
	 */
	public final void placeAt(final int x, final int y) {
		this.stop();
		this.localTransform.tx = x;
		this.localTransform.ty = y;
		this.worldTransform.tx = x;
		this.worldTransform.ty = y;
		this.justReset = true;
		if (this.spinEnabled) {
			this.lastY = (this.lastX = 0.0f);
			for (int idx = 0; idx < 4; ++idx) {
				this.pendingImpulses[idx] = 0;
				this.angles[idx] = 0;
				this.angleOffsets[idx] = 0;
				this.angleVelocities[idx] = 0;
			}
		}
		this.boxDirty = true;
	}

	// Sweeps the kicker against the scene, resolving the nearest contact per pass (at most eight passes).
	public final void resolveCollisions(final SceneNode node) {
		int iter = 1;
		while (++iter < 10) {
			this.hitCount = 0;
			// radiusSq is r squared in 16.16 (20 gives 400 << 16), used by intersectSegment's edge
			// distance test.
			final int radius = Kicker.radii[this.ballKind] << 16;
			final int radiusSq = Kicker.radii[this.ballKind] * Kicker.radii[this.ballKind] << 16;
			// relX/relY is this frame's motion in world space; recordHit scales it by the hit
			// fraction to place the contact.
			final int relX = this.localTransform.tx - this.worldTransform.tx;
			final int relY = this.localTransform.ty - this.worldTransform.ty;
			SceneNode node2 = node;
			while (node2 != null) {
				// The previous and current positions are mapped through the node's two boxes,
				// giving start (x0,y0) and end (x2,y2) in the node's frame.
				node2.worldBox.transformPoint(this.worldTransform.tx, this.worldTransform.ty);
				final int x0 = Matrix.resultX;
				final int y0 = Matrix.resultY;
				if (node2.boxDirty) {
					node2.computeAccumulated();
				}
				node2.localBox.transformPoint(this.localTransform.tx, this.localTransform.ty);
				final int x2 = Matrix.resultX;
				final int y2 = Matrix.resultY;
				int x3 = x0;
				int x4 = x2;
				if (x3 > x4) {
					x3 = x2;
					x4 = x0;
				}
				int y3 = y0;
				int y4 = y2;
				if (y3 > y4) {
					y3 = y2;
					y4 = y0;
				}
				// Bounding box of the swept circle: the motion's extent grown by the radius on
				// every side.
				final int boxXMin2 = x3 - radius;
				final int boxYMin2 = y3 - radius;
				final int boxXMax2 = x4 + radius;
				final int boxYMax2 = y4 + radius;
				// A miss on the node's clip box skips its whole subtree.
				if (!rectsIntersect(node2.clipMinX, node2.clipMinY, node2.clipMaxX, node2.clipMaxY, boxXMin2, boxYMin2, boxXMax2, boxYMax2)) {
					node2 = node2.nextSkippingChildren(node);
					continue;
				}
				// Nodes with flag 0x20 are not tested, but nextNode still visits their children.
				if ((node2.flags & 0x20) > 0) {
					node2 = node2.nextNode(node);
					continue;
				}
				switch (node2.getKind()) {
				case 8: {
					final TimedEffect timedEffect = (TimedEffect) node2;
					// A fixed horizontal span in the effect's frame is tested against the body's
					// path, and only downward motion, posY < 0, triggers it.
					if (intersectSegment(-4587520, 6225920, 9175040, 0, x0, y0, x2, y2, 0)) {
						final float dy = this.posY;
						if (dy < 0.0f) {
							int mag;
							// Fall speed is clamped to [100, 1000]. duration = ((1100 - mag) >> 1)
							// + 20, so 100 gives 520 and 1000 gives 70: harder landings play
							// shorter.
							if ((mag = -(int) dy) < 100) {
								mag = 100;
							}
							if (mag > 1000) {
								mag = 1000;
							}
							timedEffect.duration = (1100 - mag >> 1) + 20;
							timedEffect.elapsed = timedEffect.duration / Clock.frameCount(timedEffect.animId);
							timedEffect.target = this;
							// Scale is proportional to fall speed, capped at the value for speed
							// 400. The effect then freezes the body by clearing updating and
							// zeroing posX/posY.
							timedEffect.targetScale = -dy * timedEffect.variant * 2.0f / 100.0f;
							final float maxKick = 400.0f * timedEffect.variant * 2.0f / 100.0f;
							if (timedEffect.targetScale > maxKick) {
								timedEffect.targetScale = maxKick;
							}
							timedEffect.target.updating = false;
							timedEffect.target.posX = 0.0f;
							timedEffect.target.posY = 0.0f;
							timedEffect.done = false;
							timedEffect.syncTarget();
							// Only the global kicker reports to the script, through register 1.
							if (timedEffect.target.equals(GameScreen.kicker)) {
								ScriptRunner.registers[1] = 2;
							}
						}
					}
					node2 = node2.nextNode(node);
					continue;
				}
				case 7: {
					final Launcher launcher = (Launcher) node2;
					// Launchers fire on any overlap of the swept path with their box.
					if (obbOverlap(x0, y0, x2, y2, launcher.minX2, launcher.minY2, launcher.maxX2, launcher.maxY2)) {
						launcher.tryLaunch();
					}
					node2 = node2.nextNode(node);
					continue;
				}
				case 6: {
					final WaveSurface waveRef = (WaveSurface) node2;
					final int startX = waveRef.startX << 16;
					// Crossing the horizontal line from startX to endX at endY splashes using the
					// crossing fraction. A circle bottom below baseY also pushes the surface.
					if (intersectSegment(startX, waveRef.endY << 16, (waveRef.endX << 16) - startX, 0, x0, y0, x2, y2, 0)) {
						waveRef.splash(Kicker.hitFraction, this.posY, Kicker.radii[this.ballKind], this);
					}
					if (y2 - radius < waveRef.baseY) {
						waveRef.update(x2, y2 - radius, this);
					}
					node2 = node2.nextNode(node);
					continue;
				}
				// Kind 4 is the value the constructor sets, so such nodes are passed over.
				case 4: {
					node2 = node2.nextNode(node);
					continue;
				}
				case 2: {
					final TriangleMesh triRef = (TriangleMesh) node2;
					int started = 0;
					int moveX = 0;
					int moveY = 0;
					int moveLen = 0;
					int unitX = 0;
					int unitY = 0;
					// Vertices form an open polyline with vertexCount - 1 segments, and each one
					// is tested as a capsule around the segment.
					final int segCount = triRef.vertexCount - 1;
					for (int seg = 0; seg < segCount; ++seg) {
						final int ax = triRef.vertX[seg];
						final int ay = triRef.vertY[seg];
						final int bx = triRef.vertX[seg + 1];
						final int by = triRef.vertY[seg + 1];
						int segMinX = ax;
						int segMaxX = bx;
						if (segMinX > segMaxX) {
							segMinX = bx;
							segMaxX = ax;
						}
						int segMinY = ay;
						int segMaxY = by;
						if (segMinY > segMaxY) {
							segMinY = by;
							segMaxY = ay;
						}
						if (rectsIntersect(segMinX, segMinY, segMaxX, segMaxY, boxXMin2, boxYMin2, boxXMax2, boxYMax2)) {
							// The motion vector and its 16.16 unit direction are computed once per
							// mesh, on the first segment whose box overlaps. Zero motion leaves
							// the unit vector at zero.
							if (started == 0) {
								started = 1;
								moveX = x2 - x0;
								moveY = y2 - y0;
								if ((moveLen = (int) Math.sqrt((long) moveX * moveX + (long) moveY * moveY)) != 0) {
									unitX = (int) (((long) moveX << 16) / moveLen);
									unitY = (int) (((long) moveY << 16) / moveLen);
								}
							}
							// (ay - by, bx - ax) is the segment direction turned a quarter turn.
							// The segment is offset by the radius along it, so the circle center
							// can be swept as a point.
							final int nVx = ay - by;
							final int nVy = -(ax - bx);
							final int nLen = (int) Math.sqrt((long) nVx * nVx + (long) nVy * nVy);
							final int ex = (int) (((long) nVx * Kicker.radii[this.ballKind] << 16) / nLen);
							final int ey = (int) (((long) nVy * Kicker.radii[this.ballKind] << 16) / nLen);
							final int ax0 = ax + ex;
							final int ay0 = ay + ey;
							final int bx0 = bx + ex;
							final int by0 = by + ey;
							// only segments facing against the motion can be hit
							if ((long) moveX * nVx + (long) moveY * nVy < 0L) {
								// The offset segment gives face hits, and the circles at both
								// endpoints give corner hits. Each hit is recorded and later
								// compared by distance.
								if (intersectSegment(x0, y0, moveX, moveY, ax0, ay0, bx0, by0, radiusSq)) {
									this.recordHit(triRef, Kicker.hitFraction, relX, relY, nVx, nVy, Kicker.hitOnEdge);
								}
								if (intersectCircle(x0, y0, unitX, unitY, moveLen, ax, ay, Kicker.radii[this.ballKind])) {
									this.recordHit(triRef, Kicker.hitFraction, relX, relY, Kicker.hitPosX - ax, Kicker.hitPosY - ay, Kicker.hitOnEdge);
								}
								if (intersectCircle(x0, y0, unitX, unitY, moveLen, bx, by, Kicker.radii[this.ballKind])) {
									this.recordHit(triRef, Kicker.hitFraction, relX, relY, Kicker.hitPosX - bx, Kicker.hitPosY - by, Kicker.hitOnEdge);
								}
							}
						}
					}
					node2 = node2.nextNode(node);
					continue;
				}
				case 10: {
					final Creature creature = (Creature) node2;
					// The next node is taken before any creature callback runs, so the walk does
					// not depend on what the callbacks change.
					final SceneNode next = node2.nextNode(node);
					boolean underChest = false;
					// Type 0, or type 2 in cycle 1 or enraged, checks the band from two thirds of
					// the box height to maxY first. A hit there calls onRelease and skips the
					// other checks.
					if (creature.type == 0 || creature.type == 2 && (creature.cycle == 1 || creature.enraged)) {
						underChest = obbOverlap(x0, y0, x2, y2, creature.minX, creature.minY + (creature.maxY - creature.minY << 1) / 3, creature.maxX, creature.maxY);
					}
					if (underChest) {
						creature.onRelease();
					} else {
						if (obbOverlap(x0, y0, x2, y2, creature.minX, creature.minY, creature.maxX, creature.maxY)) {
							creature.act();
						}
						if (creature.type == 2) {
							// Type 2's reach grows with phaseTime/phaseLimit: 50 of 200 gives 25%
							// of the box height from minY.
							final int pct = creature.phaseTime * 100 / creature.phaseLimit;
							final int reach = (creature.maxY - creature.minY) * pct / 100;
							if (obbOverlap(x0, y0, x2, y2, creature.minX, creature.minY, creature.maxX, creature.minY + reach)) {
								creature.nudgePlayer();
							}
						}
					}
					node2 = next;
					continue;
				}
				case 9: {
					final BackdropSprite decor = (BackdropSprite) node2;
					final SceneNode next2 = node2.nextNode(node);
					// The end point's integer part is tested against a 45-unit radius, since 45 *
					// 45 = 2025. A hit emits eight smoke particles at the sprite.
					final int sx = x2 >> 16;
					final int sy = y2 >> 16;
					if (sx * sx + sy * sy < 2025) {
						decor.transformInto(SceneNode.tempMatrix);
						final int prtX = SceneNode.tempMatrix.tx;
						final int prtY = SceneNode.tempMatrix.ty;
						GameScreen.emitterSmoke.emitBurst(8, prtX, prtY, 540, 540, 0);
						if (decor.equals(GameScreen.backdrop)) {
							++GameScreen.shotsMade;
							// The goal sprite stays in the tree but is moved out of reach and its
							// inverse box rebuilt; every other sprite is detached. shotsMade rises
							// either way.
							decor.localTransform.tx = Integer.MAX_VALUE;
							decor.localTransform.ty = Integer.MAX_VALUE;
							decor.worldTransform.copyFrom(decor.localTransform);
							decor.worldTransform.invertInto(decor.worldBox);
							decor.boxDirty = true;
						} else {
							decor.detach();
							++GameScreen.shotsMade;
						}
					}
					node2 = next2;
					continue;
				}
				default: {
					node2 = node2.nextNode(node);
					continue;
				}
				}
			}
			// A pass with no hits ends the loop; otherwise the nearest hit moves both transforms
			// and the sweep repeats from there.
			if (this.hitCount == 0) {
				break;
			}
			resolveClosestHit();
		}
		// Same 0.25 s airborne rule as updateTransform; the contact in resolveClosestHit resets
		// idleTime.
		this.idleTime += Clock.frameDelta / 1000.0f;
		if (this.idleTime > 0.25f) {
			this.grounded = false;
		}
	}

	/**
	 * Stores a contact point, normal and mesh motion in slot hitCount. t is the 16.16 fraction of
	 * this frame's motion at contact, and preferB marks a contact found while already overlapping.
	 */
	private void recordHit(final TriangleMesh meshRef, final int t, final int relX, final int relY, final int rawNx, final int rawNy, final boolean preferB) {
		if (t > 0) {
			// Contact on the path: the old world position plus t times the frame motion.
			this.hitX[this.hitCount] = this.worldTransform.tx + (int) ((long) relX * t >> 16);
			this.hitY[this.hitCount] = this.worldTransform.ty + (int) ((long) relY * t >> 16);
			this.hitFlipped[this.hitCount] = preferB;
			meshRef.worldTransform.transformVector(rawNx, rawNy);
			final int nxA = Matrix.resultX;
			final int nyA = Matrix.resultY;
			meshRef.transformInto(SceneNode.tempMatrix);
			SceneNode.tempMatrix.transformVector(rawNx, rawNy);
			final int nxB = Matrix.resultX;
			final int nyB = Matrix.resultY;
			// The normal is blended between the mesh's worldTransform, weighted 1 - t, and its
			// transformInto matrix, weighted t; at t = 32768 each contributes half.
			this.normalX[this.hitCount] = (int) ((long) nxA * (65536 - t) + (long) nxB * t >> 16);
			this.normalY[this.hitCount] = (int) ((long) nyA * (65536 - t) + (long) nyB * t >> 16);
		} else {
			// t = 0 means the body was already touching, so the contact point is hitPosX/Y mapped
			// by the mesh's worldTransform.
			if (t < 0) {
				throw new IllegalStateException(new StringBuffer().append("t < 0, t: ").append(t).toString());
			}
			meshRef.worldTransform.transformPoint(Kicker.hitPosX, Kicker.hitPosY);
			this.hitX[this.hitCount] = Matrix.resultX;
			this.hitY[this.hitCount] = Matrix.resultY;
			this.hitFlipped[this.hitCount] = preferB;
			meshRef.worldTransform.transformVector(rawNx, rawNy);
			this.normalX[this.hitCount] = Matrix.resultX;
			this.normalY[this.hitCount] = Matrix.resultY;
		}
		// How far the contact point moves between the mesh's two matrices in this frame.
		// resolveClosestHit turns this into the surface velocity.
		meshRef.worldTransform.transformPoint(Kicker.hitPosX, Kicker.hitPosY);
		final int ptxA = Matrix.resultX;
		final int ptyA = Matrix.resultY;
		meshRef.transformInto(SceneNode.tempMatrix);
		SceneNode.tempMatrix.transformPoint(Kicker.hitPosX, Kicker.hitPosY);
		final int ptxB = Matrix.resultX;
		final int ptyB = Matrix.resultY;
		this.hitDx[this.hitCount] = ptxB - ptxA;
		this.hitDy[this.hitCount] = ptyB - ptyA;
		++this.hitCount;
		// Meshes with an id notify their script with event 2 on every recorded hit.
		if (meshRef.meshId >= 0) {
			((ScriptRunner) this.getRoot().findBySerial(meshRef.meshId)).onEvent(2);
		}
	}

	/**
	 * Picks the hit nearest the old position and moves the body: position and velocity lose their
	 * normal part, reflected at the drag factor, and gain the surface motion. A bounce is taken
	 * off velX/velY, and both transforms are set for the next pass.
	 */
	private void resolveClosestHit() {
		long minDist = Long.MAX_VALUE;
		int closest = -1;
		for (int idx = 0; idx < this.hitCount; ++idx) {
			final long dx = this.hitX[idx] - this.worldTransform.tx;
			final long dy = this.hitY[idx] - this.worldTransform.ty;
			long dsq = dx * dx + dy * dy;
			// Flipped hits, found while already overlapping, get a negative distance, so they win
			// over every path hit.
			if (this.hitFlipped[idx]) {
				dsq = -dsq;
			}
			// The limit is 6553600 squared, which is 100 units in 16.16; hits farther away are
			// logged and ignored.
			if (dsq > 42949672960000L) {
				System.out.println(new StringBuffer().append("Sanity check failed! Found collision is too far, distance: ").append(Math.sqrt(dsq) / 65536.0).toString());
			} else if (dsq < minDist) {
				minDist = dsq;
				closest = idx;
			}
		}
		if (closest == -1) {
			return;
		}
		// Scales a per-frame displacement to per second: frameDelta 50 gives a factor of 20.
		final float timeToSec = 1000.0f / Clock.frameDelta;
		final float fx = this.hitX[closest] * Kicker.fixedToFloat;
		final float fy = this.hitY[closest] * Kicker.fixedToFloat;
		final float nxE = this.normalX[closest] * Kicker.fixedToFloat;
		final float nyE = this.normalY[closest] * Kicker.fixedToFloat;
		final float nmag = 1.0f / (float) Math.sqrt(nxE * nxE + nyE * nyE);
		final float groundNX = nxE * nmag;
		final float groundNY = nyE * nmag;
		final float ddx = this.hitDx[closest] * Kicker.fixedToFloat;
		final float ddy = this.hitDy[closest] * Kicker.fixedToFloat;
		float meshDot;
		// The mesh's motion along the normal, with its sign forced to point outward, so a surface
		// moving into the body pushes it out.
		float fixUp = (meshDot = ddx * groundNX + ddy * groundNY) * groundNX;
		float fixVp = meshDot * groundNY;
		if (groundNX * ddx + groundNY * ddy < 0.0f) {
			fixUp = -fixUp;
			fixVp = -fixVp;
		}
		final float meshVelX = ddx * timeToSec;
		final float meshVelY = ddy * timeToSec;
		// The part of this frame's motion past the contact. Its tangential part is kept, and its
		// normal part is reversed at the drag factor, 10% for every kind.
		final float remX = (this.localTransform.tx - this.hitX[closest]) * Kicker.fixedToFloat;
		final float remY = (this.localTransform.ty - this.hitY[closest]) * Kicker.fixedToFloat;
		final float worldX = fx + ddx;
		final float worldY = fy + ddy;
		// A 0.01-unit push along the normal keeps the resolved position just off the surface.
		final float offX = groundNX * 0.01f;
		final float offY = groundNY * 0.01f;
		float remDot;
		final float remNormX = (remDot = remX * groundNX + remY * groundNY) * groundNX;
		final float remNormY = remDot * groundNY;
		final float slideX = remX - remNormX - remNormX * Kicker.dragFactors[this.ballKind];
		final float slideY = remY - remNormY - remNormY * Kicker.dragFactors[this.ballKind];
		final float localX = fx + slideX + fixUp + offX;
		final float localY = fy + slideY + fixVp + offY;
		float velDot;
		// Velocity gets the same split: the tangential part plus the reflected normal part, and
		// then the surface's normal velocity is added.
		final float vpX = (velDot = this.posX * groundNX + this.posY * groundNY) * groundNX;
		final float vpY = velDot * groundNY;
		final float slideVelX = this.posX - vpX - vpX * Kicker.dragFactors[this.ballKind];
		final float slideVelY = this.posY - vpY - vpY * Kicker.dragFactors[this.ballKind];
		float meshVelDot;
		final float hitVpX = (meshVelDot = meshVelX * groundNX + meshVelY * groundNY) * groundNX;
		final float hitVpY = meshVelDot * groundNY;
		this.posX = hitVpX + slideVelX;
		this.posY = hitVpY + slideVelY;
		// Velocity relative to the moving surface, used both for the bounce and to smooth
		// dirX/dirY.
		final float relVelX = this.posX - meshVelX;
		final float relVelY = this.posY - meshVelY;
		final float mag = (float) Math.sqrt(relVelX * relVelX + relVelY * relVelY);
		final float nX = (mag != 0.0f) ? (relVelX / mag) : 0.0f;
		final float nY = (mag != 0.0f) ? (relVelY / mag) : 0.0f;
		// Support scales with how upward the normal points. Flat ground, kind 0: n = (0, 1),
		// support = 400, bounce = 0.6 * 1 * 400 = 240.
		final float support = -(groundNX * 0.0f + groundNY * Kicker.gravity);
		final float bounce = Kicker.bounceFactors[this.ballKind] * Kicker.masses[this.ballKind] * support;
		final float impX = nX * bounce;
		final float impY = nY * bounce;
		final float newVelX = Kicker.masses[this.ballKind] * timeToSec * relVelX;
		final float newVelY = Kicker.masses[this.ballKind] * timeToSec * relVelY;
		// The smaller of the two is taken away: the full relative momentum when it is below the
		// bounce impulse, otherwise only the impulse along the relative motion.
		if (newVelX * newVelX + newVelY * newVelY < impX * impX + impY * impY) {
			this.velX -= newVelX;
			this.velY -= newVelY;
		} else {
			this.velX -= impX;
			this.velY -= impY;
		}
		this.dirX = this.dirX * (1.0f - this.smoothing) + relVelX * this.smoothing;
		this.dirY = this.dirY * (1.0f - this.smoothing) + relVelY * this.smoothing;
		this.idleTime = 0.0f;
		this.grounded = true;
		this.groundNormalX = groundNX;
		this.groundNormalY = groundNY;
		// The world position becomes the contact carried by the mesh motion and the local position
		// the resolved point, so the next pass sweeps only the leftover movement. The inverted box
		// is rebuilt to match.
		this.worldTransform.tx = (int) (worldX * 65536.0f);
		this.worldTransform.ty = (int) (worldY * 65536.0f);
		this.localTransform.tx = (int) (localX * 65536.0f);
		this.localTransform.ty = (int) (localY * 65536.0f);
		this.computeAccumulated();
		this.worldTransform.invertInto(this.worldBox);
		this.hitCount = 0;
	}

	// Swept circle against a point in 16.16 fixed point; results go to hitFraction, hitPosX/Y and hitOnEdge.
	private static boolean intersectCircle(final int px, final int py, final int dx, final int dy, final int dist, final int cx, final int cy, final int radius) {
		// dx, dy is a 16.16 unit direction, dist the path length and radius in whole units.
		// Example: start 30 units from the point, heading straight at it with r = 20: a = -30, b =
		// 900 - 400 = 500, delta = 400, t = 30 - 20 = 10 units.
		final long lx = px - cx;
		final long ly = py - cy;
		long a;
		// A non-negative projection means the path moves away from the point, so there is no hit.
		if ((a = (lx * dx + ly * dy >> 16)) >= 0L) {
			return false;
		}
		long b;
		// b > 0 means the start is outside the circle; delta < 0 means the line passes the circle
		// by.
		if ((b = (lx * lx + ly * ly >> 16) - (radius * radius << 16)) > 0L) {
			long delta;
			if ((delta = (a * a >> 16) - b) < 0L) {
				return false;
			}
			long t;
			// The nearer root is the entry distance, kept only if it lies within this frame's
			// path; the fraction is t/dist.
			if ((t = (-a - (int) Math.sqrt(delta << 16))) <= dist) {
				Kicker.hitFraction = (int) ((t << 16) / dist);
				Kicker.hitPosX = (int) (px + (t * dx >> 16));
				Kicker.hitPosY = (int) (py + (t * dy >> 16));
				Kicker.hitOnEdge = false;
				return true;
			}
			return false;
		} else {
			// A start already inside counts as an overlap at fraction 0. The contact is pushed to
			// the circle edge along the line from the center, or to the center itself when the two
			// coincide.
			Kicker.hitFraction = 0;
			final int dlen = (int) Math.sqrt(lx * lx + ly * ly);
			int hx2 = 0;
			int hy2 = 0;
			if (dlen != 0) {
				hx2 = (int) ((lx * radius << 16) / dlen);
				hy2 = (int) ((ly * radius << 16) / dlen);
			}
			Kicker.hitPosX = cx + hx2;
			Kicker.hitPosY = cy + hy2;
			Kicker.hitOnEdge = true;
			return true;
		}
	}

	// Moving point against a segment in 16.16 fixed point; results go to hitFraction, hitPosX/Y and hitOnEdge.
	private static boolean intersectSegment(final int ox, final int oy, final int dx, final int dy, final int ax, final int ay, final int bx, final int by, final int radiusSq) {
		// Solves o + s*d = a + t*(b - a) with Cramer-style determinants in 16.16, and d == 0 means
		// parallel. Both fractions must lie in [0, 65536]; s is the fraction along the motion that
		// is reported.
		final long lxa = ax * (long) dy >> 16;
		final long lxb = ay * (long) dx >> 16;
		final long d = lxa - lxb - (bx * (long) dy >> 16) + (by * (long) dx >> 16);
		if (d == 0L) {
			return false;
		}
		long t;
		if ((t = (lxa - lxb + (dx * (long) oy >> 16) - (dy * (long) ox >> 16) << 16) / d) < 0L || t > 65536L) {
			return false;
		}
		long s;
		if ((s = (ax * (long) (by - oy) + ay * (long) (ox - bx) + bx * (long) oy - by * (long) ox) / d) < 0L || s > 65536L) {
			// s < 0 means the line was already behind the start. The start is projected onto the
			// segment, and a hit at fraction 0 is reported only when the projection falls inside
			// the segment and lies within radiusSq.
			if (s < 0L) {
				final long sxSplit = bx - ax;
				final long sySplit = by - ay;
				long lx4;
				if ((lx4 = ((ox - ax) * sxSplit + (oy - ay) * sySplit >> 16)) <= 0L) {
					return false;
				}
				final long ss2 = sxSplit * sxSplit + sySplit * sySplit >> 16;
				if (lx4 >= ss2) {
					return false;
				}
				final long ratio = (lx4 << 16) / ss2;
				final long a5 = ax + (ratio * sxSplit >> 16);
				final long ay2 = ay + (ratio * sySplit >> 16);
				final long k5 = a5 - ox;
				final long k6 = ay2 - oy;
				if ((k5 * k5 + k6 * k6 >> 16) > radiusSq) {
					return false;
				}
				Kicker.hitFraction = 0;
				Kicker.hitPosX = (int) a5;
				Kicker.hitPosY = (int) ay2;
				Kicker.hitOnEdge = true;
				return true;
			}
			return false;
		} else {
			// Normal crossing: the hit point lies along the motion at fraction s.
			Kicker.hitFraction = (int) s;
			Kicker.hitPosX = (int) (ox + (s * dx >> 16));
			Kicker.hitPosY = (int) (oy + (s * dy >> 16));
			Kicker.hitOnEdge = false;
			return true;
		}
	}

	/**
	 * t is the time passed of a 3000 ms count. After the first second the kicker descends 22500
	 * (16.16) per ms; at t = 1000 both branches use sinTable[200], so the motion is continuous.
	 */
	public final void idleAnimate() {
		// Follows fadeTimer instead of physics; the springs are cleared on every call, so no
		// wobble shows during this motion.
		this.markDirty();
		super.updateTransform();
		this.resetAngles();
		final int t = 3000 - GameScreen.fadeTimer;
		if (t <= 1000) {
			this.localTransform.ty = GameScreen.transitionLevel + (GameScreen.sinTable[t / 5 % 360] << 14);
		} else {
			this.localTransform.ty = GameScreen.transitionLevel + (GameScreen.sinTable[200] << 14) - (t - 1000) * 22500;
		}
	}

	@Override
	public final void paint(Graphics graphics, final DirectGraphics directGraphics, final Matrix camera) {
		if (!this.visible) {
			return;
		}
		// The center and the projected corner (-r, +r) give the on-screen radius dx, dy. ox, oy is
		// the top-left of the bounding box used by fillArc.
		this.transformInto(SceneNode.tempMatrix);
		Matrix.multiplyInto(camera, SceneNode.tempMatrix, Matrix.scratch);
		Matrix.scratch.transformPoint(this.localTransform.tx, this.localTransform.ty);
		int cx = Matrix.scratch.tx >> 16;
		int cy = Matrix.scratch.ty >> 16;
		Matrix.scratch.transformPoint(-(Kicker.radii[this.ballKind] << 16), Kicker.radii[this.ballKind] << 16);
		final int ox = Matrix.resultX >> 16;
		final int oy = Matrix.resultY >> 16;
		final int dx = cx - ox;
		final int dy = cy - oy;
		// A quarter of the screen radius; ex, ey is the corner of a circle of that radius centered
		// on the body.
		final int q4 = dx >> 2;
		final int ex = cx - q4;
		final int ey = cy - q4;
		if (this.spinEnabled) {
			if (this.ballKind == 0) {
				final int centerX = cx;
				final int centerY = cy;
				final Graphics savedGraphics = Clock.getGraphics();
				// While fading, the body is drawn centered in the back buffer over a blue fill,
				// which is cut out after drawing; centerX/centerY keep the real screen position.
				if (this.fadeAlpha != 0) {
					// draw into the offscreen buffer so the result can be faded
					GameScreen.backGraphics.setColor(255);
					GameScreen.backGraphics.fillRect(0, 0, GameScreen.backBuffer.getWidth(), GameScreen.backBuffer.getHeight());
					cx = GameScreen.backBuffer.getWidth() >> 1;
					cy = GameScreen.backBuffer.getHeight() >> 1;
					Clock.setGraphics(graphics = GameScreen.backGraphics);
				}
				// Each spring's offset is reduced by half of the other three, so squash on one
				// axis is partly balanced by the rest.
				for (int idx = 0; idx < 4; ++idx) {
					this.shadowOffsets[idx] = 0;
					for (int other = 0; other < 4; ++other) {
						if (idx != other) {
							this.shadowOffsets[idx] -= this.angleOffsets[other] >> 1;
						}
					}
				}
				// 999 stays only until the second drawSegments call, which has record set, writes
				// the real quadrant extents.
				for (int idx = 0; idx < 4; ++idx) {
					this.arcExtents[idx] = 999;
				}
				// The layers are an outline 2 px larger in opaque black, the body (which records
				// extents), a lower shadow at 90% width, and a highlight nudged up-right with one
				// extra pixel of width.
				drawSegments(cx, cy, Kicker.drawSizes[this.ballKind] + 2, Kicker.drawSizes[this.ballKind] + 2, -16777216, graphics, false, false);
				drawSegments(cx, cy, Kicker.drawSizes[this.ballKind], Kicker.drawSizes[this.ballKind], this.baseColor, graphics, true, false);
				drawSegments(cx, cy + 2, Kicker.drawSizes[this.ballKind] * 90 / 100, Kicker.drawSizes[this.ballKind], this.shadowColor, graphics, false, false);
				drawSegments(cx + 1, cy - 1, Kicker.drawSizes[this.ballKind] * 90 / 100, Kicker.drawSizes[this.ballKind], this.baseColor, graphics, false, true);
				Matrix.scratch.setRotation(5.3f);
				// The pupil sits at a fixed angle of 5.3 rad, about halfway out along quadrant 1's
				// extent.
				final int pupilH = this.arcExtents[1] >> 1;
				final int pupilRange = this.arcExtents[1] - pupilH + 1;
				final int pupilX = cx + (Matrix.scratch.m00 * pupilRange >> 16);
				final int pupilY = cy + (Matrix.scratch.m10 * pupilRange >> 16);
				// Twelve dots on a spiral turning with aimAngle: each is 0.8 rad further round and
				// 4% closer in, from 100% to 56%. Sprites 31 and 32 alternate.
				for (int step = 0; step < 12; ++step) {
					final int spriteId = 31 + Math.abs(step % 2);
					final float angle = this.aimAngle + step * 0.8f;
					final int distPct = 100 - (step << 2);
					final int axisCy = cy;
					final int axisCx = cx;
					Matrix.scratch.setRotation(angle);
					// The dot is placed with each quadrant's extent in turn and drawn with the
					// first one whose quadrant it actually falls in. Screen y points down, so quad
					// 0 is the upper right, matching drawSegments.
					for (int quad = 0; quad < 4; ++quad) {
						final int h2 = this.arcExtents[quad] >> 1;
						final int offset = distPct * (this.arcExtents[quad] - (h2 >> 1)) / 100;
						int sx = axisCx + (Matrix.scratch.m00 * offset >> 16);
						int sy = axisCy + (Matrix.scratch.m10 * offset >> 16);
						if (quad == 0) {
							if (sx >= axisCx && sy <= axisCy) {
								Clock.draw(sx, sy + (this.angleOffsets[1] + this.shadowOffsets[1] >> 10), spriteId);
								break;
							}
						} else if (quad == 1) {
							if (sx <= axisCx && sy <= axisCy) {
								Clock.draw(sx, sy + (this.angleOffsets[1] + this.shadowOffsets[1] >> 10), spriteId);
								break;
							}
						} else if (quad == 2) {
							if (sx <= axisCx && sy >= axisCy) {
								Clock.draw(sx, sy + (this.angleOffsets[1] + this.shadowOffsets[1] >> 10), spriteId);
								break;
							}
						} else if (sx >= axisCx && sy >= axisCy) {
							Clock.draw(sx, sy + (this.angleOffsets[1] + this.shadowOffsets[1] >> 10), spriteId);
							break;
						}
					}
				}
				Clock.draw(cx, cy, 17);
				drawSegments(pupilX, pupilY, pupilH >> 1, Kicker.drawSizes[this.ballKind], this.highlightColor, graphics, false, false);
				Clock.draw(cx, cy, 28);
				if (this.fadeAlpha != 0) {
					Clock.setGraphics(savedGraphics);
					// getRGB returns opaque ARGB, so the fill color 255 reads back as -16776961
					// and becomes transparent. Other pixels lose fadeAlpha's byte from their
					// alpha.
					GameScreen.backBuffer.getRGB(GameScreen.backPixels, 0, GameScreen.backBuffer.getWidth(), 0, 0, GameScreen.backBuffer.getWidth(), GameScreen.backBuffer.getHeight());
					int pixelIdx = 0;
					for (int row = 0; row < GameScreen.backBuffer.getHeight(); ++row) {
						for (int col = 0; col < GameScreen.backBuffer.getWidth(); ++col) {
							if (GameScreen.backPixels[pixelIdx] == -16776961) {
								GameScreen.backPixels[pixelIdx] = 0;
							} else {
								GameScreen.backPixels[pixelIdx] -= this.fadeAlpha;
							}
							++pixelIdx;
						}
					}
					final int drawX = centerX - (GameScreen.backBuffer.getWidth() >> 1);
					final int drawY = centerY - (GameScreen.backBuffer.getHeight() >> 1);
					Clock.getGraphics().drawRGB(GameScreen.backPixels, 0, GameScreen.backBuffer.getWidth(), drawX, drawY, GameScreen.backBuffer.getWidth(), GameScreen.backBuffer.getHeight(), true);
				}
				// Every 150 ms of scaled time, dust is emitted around the global kicker within
				// half a radius (r << 15 in 16.16). The count is register 4 divided by 120.
				if (GameScreen.tiersComplete && !GameScreen.backRequested) {
					final int elapsedAdd = Clock.frameDelta * Clock.speedScale();
					this.fxTimer += elapsedAdd;
					if (this.fxTimer > 150) {
						final int power = ScriptRunner.registers[4] / 120;
						GameScreen.emitterDust.emitInCircle(power, GameScreen.kicker.localTransform.tx, GameScreen.kicker.localTransform.ty, Kicker.radii[0] << 15, 1000, 166);
						this.fxTimer = 0;
					}
				}
			} else if (this.ballKind == 1) {
				// The angle is wrapped to 0 to 359 degrees and mapped to 32 frames in reverse: 0
				// picks index 31 and 90 picks 31 - 8 = 23.
				int angleDeg;
				for (angleDeg = (int) Math.toDegrees(this.aimAngle); angleDeg < 0; angleDeg += 360) {}
				while (angleDeg > 359) {
					angleDeg -= 360;
				}
				Clock.draw(cx, cy, Kicker.spriteIds[31 - (int) (angleDeg / 11.25f)]);
			} else if (this.ballKind == 2) {
				// A black disc 2 px larger, six 60 degree palette wedges turned by -aimAngle, then
				// a center disc of a quarter radius.
				final int size = Kicker.drawSizes[this.ballKind] << 1;
				graphics.setColor(0);
				graphics.fillArc(ox - 2, oy - 2, size + 4, size + 4, 0, 360);
				for (int j = 0; j < 6; ++j) {
					graphics.setColor(Kicker.palette[j]);
					graphics.fillArc(ox, oy, size, size, j * 60 - (int) Math.toDegrees(this.aimAngle), 60);
				}
				graphics.setColor(Kicker.palette[0]);
				graphics.fillArc(ex, ey, q4 << 1, q4 << 1, 0, 360);
				Clock.draw(cx, cy, 5);
			}
			// Overlays follow the phase from updateTransform, or the script registers when no
			// phase applies.
			if (Kicker.phase == 1 || ScriptRunner.registers[0] == 3) {
				Clock.draw(cx, cy, 20);
			} else if (Kicker.phase == 2 || Kicker.phase == 3) {
				int spriteFrame = 462;
				int frames = 2;
				if (Kicker.phase == 3) {
					spriteFrame = 447;
					frames = 4;
				}
				final int total = frames;
				int frameIdx;
				// Frames are taken from the 600 ms timer and played in reverse order, so they run
				// forward as it counts down. For phase 3, stateTimer 450 gives 450*4/600 = 3 and
				// frame 0, and stateTimer 100 gives frame 3.
				if ((frameIdx = Kicker.stateTimer * total / 600) > total - 1) {
					frameIdx = total - 1;
				}
				Clock.drawFrame(cx, cy, spriteFrame, total - 1 - frameIdx);
			} else if (Kicker.phase >= 4 && Kicker.phase <= 8) {
				Clock.drawFrame(cx, cy, Kicker.frameIds[Kicker.phase - 4], 0);
			} else if (ScriptRunner.registers[0] == 4) {
				Clock.drawFrame(cx, cy, 465, 0);
			}
		} else {
			// Without springs the body is a plain filled ellipse across the projected radius.
			graphics.setColor(this.baseColor);
			graphics.fillArc(ox, oy, dx << 1, dy << 1, 0, 360);
		}
	}

	/**
	 * Cycles 0 to 2 and wraps to 0 past GameScreen.selectorLevel().
	 */
	public final void nextKind() {
		++this.ballKind;
		if (this.ballKind > 2) {
			this.ballKind = 0;
		}
		final int max = GameScreen.selectorLevel();
		if (this.ballKind > max) {
			this.ballKind = 0;
		}
		this.resetExtents();
	}

	/**
	 * Clears motion and the accumulators only; grounded, aimAngle, the springs and the transforms
	 * are left as they are.
	 */
	public final void stop() {
		this.posY = (this.posX = 0.0f);
		this.extraX = (this.extraY = 0.0f);
		this.velX = (this.velY = 0.0f);
		this.dirX = 0.0f;
		this.dirY = 0.0f;
	}

	/**
	 * Draws four 90 degree arcs whose radii shrink with the spring offsets. The right quadrants
	 * use spring 2 and the left use 3 for width; the upper use spring 0 and the lower use 1 for
	 * height.
	 */
	private void drawSegments(final int cx, final int cy, final int rx, final int ry, final int color, final Graphics graphics, final boolean record, final boolean shiftRight) {
		graphics.setColor(color);
		// idx goes 2, 3, 3, 2 across quadrants 0 to 3, through the changes after quad 0 and quad
		// 2.
		int idx = 2;
		for (int quad = 0; quad < 4; ++quad) {
			// Offsets are reduced by >> 10 and scaled by rx/ry, so with rx == ry a shift of 1
			// narrows the arc by one pixel.
			int dx = rx - rx * (this.angleOffsets[idx] + this.shadowOffsets[idx] >> 10) / ry;
			final int dy = rx - rx * (this.angleOffsets[quad >> 1] + this.shadowOffsets[quad >> 1] >> 10) / ry;
			if (shiftRight) {
				++dx;
			}
			// When record is set, the smaller radius of each quadrant is kept for placing the
			// pupil and the spiral dots.
			if (record) {
				this.arcExtents[quad] = dx;
				if (dy < dx) {
					this.arcExtents[quad] = dy;
				}
			}
			// Every quadrant moves vertically by spring 1's combined offset, so the whole shape
			// bobs with the down spring.
			graphics.fillArc(cx - dx, cy - dy + (this.angleOffsets[1] + this.shadowOffsets[1] >> 10), dx << 1, dy << 1, quad * 90, 90);
			if (quad == 0) {
				++idx;
			}
			if (quad == 2) {
				--idx;
			}
		}
	}
}
