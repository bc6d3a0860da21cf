/*
 * Models an aimable launcher that holds the kicker, turns, charges and fires it. tryLaunch loads
 * the kicker found by serial, hides it and sets script register 1 as the loaded flag. moveLeft and
 * moveRight turn the node within a quarter-turn arc, and startCharge begins a 900 ms charge.
 * During the charge, paint blends three keyframe triangle meshes into the display meshes at
 * GameScreen.nodes 9 to 11. updateTransform fires the kicker from the barrel tip once 300 ms
 * remain and restores the rest pose when the charge ends.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class Launcher extends SceneNode {
	private short kickerSerial;
	private byte launchPower;
	private int cooldown;
	private boolean facingLeft;
	private int loadTimer;
	private static int totalTime;
	private static int holdTime;
	private static int[] phaseDurations;
	int minX2;
	int maxX2;
	int minY2;
	int maxY2;

	public Launcher() {
		this.kind = 7;
	}

	public final int readNode(byte[] data, int offset) {
		int cursor = super.readNode(data, offset);
		// Serial of the kicker this launcher loads, as signed big-endian 16-bit, followed by a
		// launch power byte.
		this.kickerSerial = (short) (data[cursor++] << 8 | data[cursor++] & 255);
		this.launchPower = data[cursor++];
		this.cooldown = 0;
		this.facingLeft = false;
		this.loadTimer = 0;
		// A non-negative m00 in the loaded matrix selects the facingLeft arc, which moveLeft and
		// moveRight clamp against.
		if (this.localTransform.m00 >= 0) {
			this.facingLeft = true;
		}

		return cursor;
	}

	public final void resetExtents() {
		// Bounds of ±120 units in 16.16, with a second inner box of ±40 units.
		this.minX = -7864320;
		this.maxX = 7864320;
		this.minY = -7864320;
		this.maxY = 7864320;
		this.minX2 = -2621440;
		this.maxX2 = 2621440;
		this.minY2 = -2621440;
		this.maxY2 = 2621440;
	}

	public final void tryLaunch() {
		// Loads only when the fire cooldown has elapsed and nothing is loaded.
		if (this.cooldown == 0 && ScriptRunner.registers[1] == 0) {
			ScriptRunner.registers[1] = 1;
			GameScreen.launcher = this;
			Kicker kicker = (Kicker) this.getRoot().findBySerial(this.kickerSerial);
			this.transformInto(tempMatrix);
			// Parks the kicker 35 units from the launcher origin in y and takes it out of updates
			// and drawing until it is fired.
			kicker.placeAt(tempMatrix.tx, tempMatrix.ty + 2293760);
			kicker.updating = false;
			kicker.visible = false;
		}
	}

	public final void moveLeft() {
		if (this.loadTimer == 0) {
			// Turns at 3 radians per second, e.g. 0.15 rad for a 50 ms frame; aiming is locked
			// while charging.
			float angle = 3.0F * (Clock.frameDelta * 0.001F);
			Matrix.scratch.setRotation(angle);
			Matrix.scratch.tx = 0;
			Matrix.scratch.ty = 0;
			this.localTransform.multiplyBy(Matrix.scratch);
			// Past the end of the arc, the matrix snaps to the exact quarter-turn rotation,
			// mirrored when not facingLeft.
			if (this.facingLeft && this.localTransform.m00 < 0) {
				this.localTransform.m00 = 0;
				this.localTransform.m10 = 65536;
				this.localTransform.m01 = -65536;
				this.localTransform.m11 = 0;
			}

			if (!this.facingLeft && this.localTransform.m00 > 0) {
				this.localTransform.m00 = 0;
				this.localTransform.m10 = 65536;
				this.localTransform.m01 = 65536;
				this.localTransform.m11 = 0;
			}

			this.markDirty();
		}
	}

	public final void moveRight() {
		if (this.loadTimer == 0) {
			float angle = -3.0F * (Clock.frameDelta * 0.001F);
			Matrix.scratch.setRotation(angle);
			Matrix.scratch.tx = 0;
			Matrix.scratch.ty = 0;
			this.localTransform.multiplyBy(Matrix.scratch);
			// The other end of the arc snaps back to the unrotated matrix, or its x-mirror when
			// not facingLeft.
			if (this.facingLeft && this.localTransform.m01 > 0) {
				this.localTransform.m00 = 65536;
				this.localTransform.m10 = 0;
				this.localTransform.m01 = 0;
				this.localTransform.m11 = 65536;
			}

			if (!this.facingLeft && this.localTransform.m01 < 0) {
				this.localTransform.m00 = -65536;
				this.localTransform.m10 = 0;
				this.localTransform.m01 = 0;
				this.localTransform.m11 = 65536;
			}

			this.markDirty();
		}
	}

	public final void startCharge() {
		// Ignored while a charge is running, so repeated presses do not restart it.
		if (this.loadTimer == 0) {
			this.loadTimer = totalTime;
		}
	}

	public final void updateTransform() {
		super.updateTransform();
		// Cooldown counts down to 0 and blocks tryLaunch until then.
		this.cooldown -= Clock.frameDelta;
		if (this.cooldown < 0) {
			this.cooldown = 0;
		}

		if (this.loadTimer > 0) {
			this.loadTimer -= Clock.frameDelta;
			// Fires 600 ms into the charge if loaded; clearing register 1 stops a second launch in
			// the same charge.
			if (this.loadTimer <= holdTime && ScriptRunner.registers[1] == 1) {
				Kicker kicker = (Kicker) this.getRoot().findBySerial(this.kickerSerial);
				kicker.lastX = 0.0F;
				kicker.lastY = 0.0F;
				// Launch speed follows the barrel's first column scaled by launchPower. With launchPower 10
				// and a at 65536, posX is 160.
				kicker.posX = (this.launchPower * this.localTransform.m00) >> 12;
				kicker.posY = (this.launchPower * this.localTransform.m10) >> 12;
				kicker.grounded = false;
				kicker.justReset = true;
				kicker.updating = true;
				kicker.visible = true;
				kicker.dirX = 0.0F;
				kicker.dirY = 0.0F;
				ScriptRunner.registers[1] = 0;
				this.cooldown = 500;
				this.transformInto(tempMatrix);
				// The kicker goes to the barrel tip, 120 units along the launcher's local x axis
				// in world space, and sparks follow the barrel direction.
				tempMatrix.transformPoint(7864320, 0);
				int tipX = Matrix.resultX;
				int tipY = Matrix.resultY;
				kicker.localTransform.tx = tipX;
				kicker.localTransform.ty = tipY;
				GameScreen.emitterSpark.emitRising(
					10, tipX, tipY, this.localTransform.m00, this.localTransform.m10
				);
			}

			if (this.loadTimer <= 0) {
				this.loadTimer = 0;

				// Restore the displayed meshes from the rest-pose keyframe.
				for (int k = 0; k < 3; k++) {
					TriangleMesh out = (TriangleMesh) GameScreen.nodes[k + 9];
					TriangleMesh src = (TriangleMesh) GameScreen.nodes[k];

					// The loop length comes from the output mesh, so each keyframe mesh needs at
					// least as many vertices.
					for (int v = 0; v < out.vertX.length; v++) {
						out.vertX[v] = src.vertX[v];
						out.vertY[v] = src.vertY[v];
					}
				}
			}
		}
	}

	public final void paint(Graphics g, DirectGraphics dg, Matrix viewMatrix) {
		if (this.loadTimer > 0) {
			int elapsed = totalTime - this.loadTimer;
			int acc = 0;
			int seg = 0;

			// Picks the segment by summing durations: elapsed 550 passes 500 but not 600, giving
			// seg 1 and frac 0.5.
			for (int k = 0; k < 3 && elapsed >= acc + phaseDurations[k]; k++) {
				acc += phaseDurations[k];
				seg++;
			}

			float frac = (float) (elapsed - acc) / phaseDurations[seg];
			float inv = 1.0F - frac;

			// Blend the current keyframe meshes towards the next one.
			for (int j = 0; j < 3; j++) {
				TriangleMesh cur = (TriangleMesh) GameScreen.nodes[seg * 3 + j];
				TriangleMesh out = (TriangleMesh) GameScreen.nodes[j + 9];
				TriangleMesh next;
				// The last segment blends back toward keyframe 0 so the pose returns to rest.
				if (seg == 2) {
					next = (TriangleMesh) GameScreen.nodes[j];
				} else {
					next = (TriangleMesh) GameScreen.nodes[(seg + 1) * 3 + j];
				}

				for (int v = 0; v < out.vertX.length; v++) {
					out.vertX[v] = (int) (cur.vertX[v] * inv + next.vertX[v] * frac);
					out.vertY[v] = (int) (cur.vertY[v] * inv + next.vertY[v] * frac);
				}
			}
		}

		this.transformInto(tempMatrix);
		Matrix.multiplyInto(viewMatrix, tempMatrix, Matrix.scratch);
		int x = Matrix.scratch.tx >> 16;
		int y = Matrix.scratch.ty >> 16;

		for (int k = 0; k < 3; k++) {
			SceneNode node = GameScreen.nodes[k + 9];
			// The display meshes take this node's local transform, so they draw where the launcher
			// is.
			node.localTransform.tx = this.localTransform.tx;
			node.localTransform.ty = this.localTransform.ty;
			node.localTransform.m00 = this.localTransform.m00;
			node.localTransform.m10 = this.localTransform.m10;
			node.localTransform.m01 = this.localTransform.m01;
			node.localTransform.m11 = this.localTransform.m11;
			node.markDirty();
			node.paint(g, dg, viewMatrix);
		}

		Clock.draw(x, y, 48);
	}

	static {
		// totalTime is 900 ms, and holdTime is 300 ms, the final segment's length.
		totalTime = (phaseDurations = new int[]{500, 100, 300})[0] + phaseDurations[1] + phaseDurations[2];
		holdTime = phaseDurations[2];
	}
}
