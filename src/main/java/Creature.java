/*
 * Implements a scene node with four behaviours chosen by a type byte loaded from level data. Types
 * 0 to 2 patrol between two route points, type 2 only while its timed rise cycle is at rest, and
 * type 3 periodically heads past where the kicker was last seen. readNode must run first because
 * it fills the route, type and timers that the other methods read. Each frame, updateTransform
 * advances timers and moves the node, act and nudgePlayer push or otherwise react to the kicker,
 * onRelease bounces it away, and paint picks sprites per type. While level 13 runs with script
 * register 8 at 5, movement and act are frozen.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class Creature extends SceneNode {
	/**
	 * Behaviour selector read from level data; it also indexes speeds, offsets and extents, so it
	 * must be 0 to 3.
	 */
	byte type;
	/**
	 * Route end points in 16.16 fixed point, already offset by the node's loaded position;
	 * routeIndex 0 heads for start, 1 for target. Type 3 reuses start as the last remembered
	 * kicker position.
	 */
	private int startX;
	private int startY;
	private int targetX;
	private int targetY;
	/**
	 * Type 3's spawn position, where act snaps it back.
	 */
	private int homeX;
	private int homeY;
	private byte routeIndex;
	private boolean facingRight;
	/**
	 * Milliseconds left before another shove (types 0 and 2) or the next chase retarget (type 3).
	 */
	private int pauseTimer;
	/**
	 * Type 2 alternates cycle 1 for 2000 ms and cycle 0 for 5000 ms; this counts down the current
	 * one.
	 */
	private int cycleTimer;
	/**
	 * Type 2 rise progress in ms: phase 1 counts up to phaseLimit, phase 2 counts back to 0, phase
	 * 0 is rest.
	 */
	int phaseTime;
	int phaseLimit;
	private byte phase;
	boolean enraged;
	byte cycle;
	private static int waitDuration = 2000;
	/**
	 * A speed times the frame time in ms gives the step length in 16.16 units, e.g. 6000 × 50 ms =
	 * 300000, about 4.6 units.
	 */
	private static int[] speeds = new int[]{6000, 4000, 4000, 10000};
	/**
	 * Node height per type; halved, it also places the burst in spawnEffect.
	 */
	private static int[] offsets = new int[]{100, 50, 80, 150};
	private static int[] extents = new int[]{50, 100, 100, 150};

	public Creature() {
		this.kind = 10;
	}

	public final int readNode(byte[] data, int offset) {
		int cursor = super.readNode(data, offset);
		// Each coordinate is a signed big-endian 16-bit value, since the high byte is
		// sign-extended, shifted into 16.16 and made absolute by adding the loaded translation.
		this.startX = ((data[cursor++] << 8) | (data[cursor++] & 0xFF)) << 16;
		this.startX = this.startX + this.localTransform.tx;
		this.startY = ((data[cursor++] << 8) | (data[cursor++] & 0xFF)) << 16;
		this.startY = this.startY + this.localTransform.ty;
		this.targetX = ((data[cursor++] << 8) | (data[cursor++] & 0xFF)) << 16;
		this.targetX = this.targetX + this.localTransform.tx;
		this.targetY = ((data[cursor++] << 8) | (data[cursor++] & 0xFF)) << 16;
		this.targetY = this.targetY + this.localTransform.ty;
		this.type = data[cursor++];
		this.routeIndex = 0;
		this.pauseTimer = 0;
		this.phaseTime = 0;
		this.facingRight = false;
		// Faces right when the route starts toward larger x.
		if (this.startX < this.targetX) {
			this.facingRight = true;
		}

		// Type 2 starts in the 2000 ms cycle 1 with phase 1 rising over 800 ms.
		this.cycle = 1;
		this.cycleTimer = 2000;
		this.phase = 1;
		this.phaseLimit = 800;
		this.enraged = false;
		// Type 3 ignores the loaded route: it sits at home and waits one waitDuration before its
		// first chase.
		if (this.type == 3) {
			this.pauseTimer = waitDuration;
			this.homeX = this.localTransform.tx;
			this.homeY = this.localTransform.ty;
			this.startX = this.homeX;
			this.startY = this.homeY;
			this.targetX = this.homeX;
			this.targetY = this.homeY;
		}

		return cursor;
	}

	public final void resetExtents() {
		// Width is centred because the << 15 shift halves extents, so type 0 spans -25.0 to 25.0;
		// height runs from 0 to offsets, e.g. 100.0 for type 0.
		this.minX = -extents[this.type] << 15;
		this.maxX = extents[this.type] << 15;
		this.minY = 0;
		this.maxY = offsets[this.type] << 16;
	}

	public final void nudgePlayer() {
		this.transformInto(tempMatrix);
		int selfX = tempMatrix.tx;
		int ballX = GameScreen.kicker.localTransform.tx;
		// The strong shove needs no pause running and a type 2 mid-rise in cycle 0; it pushes the
		// kicker away from this node in x, adds 400 to extraY, clears its velocity and blocks
		// repeats for 500 ms.
		if (this.pauseTimer <= 0 && this.cycle == 0 && this.phase == 1) {
			this.pauseTimer = 500;
			if (selfX < ballX) {
				GameScreen.kicker.extraX += 200.0F;
				GameScreen.kicker.extraY += 400.0F;
			} else {
				GameScreen.kicker.extraX += -200.0F;
				GameScreen.kicker.extraY += 400.0F;
			}

			GameScreen.kicker.posX = 0.0F;
			GameScreen.kicker.posY = 0.0F;
		} else if (this.cycle == 1) {
			if (selfX < ballX) {
				GameScreen.kicker.extraX += 100.0F;
			} else {
				GameScreen.kicker.extraX += -100.0F;
			}

			GameScreen.kicker.posX = 0.0F;
			GameScreen.kicker.posY = 0.0F;
		}
	}

	public final void act() {
		// Skipped under the same level 13 and register 8 condition that freezes updateTransform.
		if (GameScreen.currentLevel != 13 || ScriptRunner.registers[8] != 5) {
			switch (this.type) {
				case 0:
					// Push the kicker 500 away from this node's world x and zero its velocity,
					// then block repeats for 500 ms.
					if (this.pauseTimer <= 0) {
						this.transformInto(tempMatrix);
						if (tempMatrix.tx < GameScreen.kicker.localTransform.tx) {
							GameScreen.kicker.extraX += 500.0F;
						} else {
							GameScreen.kicker.extraX += -500.0F;
						}

						GameScreen.kicker.posX = 0.0F;
						GameScreen.kicker.posY = 0.0F;
						this.pauseTimer = 500;
					}
					break;
				case 1:
					// Ball kind 1 destroys the node; any other kind sets script register 0.
					if (GameScreen.kicker.ballKind == 1) {
						this.spawnEffect();
					} else {
						ScriptRunner.registers[0] = 1;
					}
					break;
				case 2:
					// A resting type 2 in cycle 0 starts a short 200 ms rise, which
					// updateTransform then turns into a 200 ms fall.
					if (this.pauseTimer <= 0 && this.cycle == 0 && this.phase == 0) {
						this.phaseTime = 0;
						this.phase = 1;
						this.phaseLimit = 200;
					}
					break;
				case 3:
					// Type 3 sets register 0 and teleports home, clearing its chase so it stays
					// there until the next retarget.
					ScriptRunner.registers[0] = 1;
					this.localTransform.tx = this.homeX;
					this.localTransform.ty = this.homeY;
					this.startX = this.homeX;
					this.startY = this.homeY;
					this.targetX = this.homeX;
					this.targetY = this.homeY;
			}
		}
	}

	private void spawnEffect() {
		this.transformInto(tempMatrix);
		int px = tempMatrix.tx;
		int py = tempMatrix.ty;
		// The burst origin is offset in y by half the node's height, e.g. 50.0 for type 0.
		GameScreen.emitterRing.emitBurst(
			10, px, py + (offsets[this.type] << 15), 370, 920, 230
		);
		// After detaching, the backdrop node moves to this node's world x and 30.0 units further
		// in y, and its cached transforms are refreshed.
		this.detach();
		GameScreen.backdrop.localTransform.tx = px;
		GameScreen.backdrop.localTransform.ty = py + 1966080;
		GameScreen.backdrop.worldTransform.copyFrom(this.localTransform);
		GameScreen.backdrop.computeAccumulated();
		GameScreen.backdrop.worldTransform.invertInto(GameScreen.backdrop.worldBox);
	}

	public final void onRelease() {
		switch (this.type) {
			case 0:
				// Types 0 and 2 bounce the kicker off and then vanish in a burst; types 1 and 3 do
				// nothing on release.
				dampPlayerVelocity();
				this.spawnEffect();
				break;
			case 1:
			case 3:
				break;
			case 2:
				dampPlayerVelocity();
				this.spawnEffect();
				break;
			default:
		}
	}

	private static void dampPlayerVelocity() {
		// A negative posY is reflected at half speed while posX keeps 70%; otherwise posX is
		// reflected instead, e.g. posX 10, posY 4 becomes -5 and 2.8.
		if (GameScreen.kicker.posY < 0.0F) {
			GameScreen.kicker.posY = -GameScreen.kicker.posY * 0.5F;
			GameScreen.kicker.posX = GameScreen.kicker.posX * 0.7F;
		} else {
			GameScreen.kicker.posX = -GameScreen.kicker.posX * 0.5F;
			GameScreen.kicker.posY = GameScreen.kicker.posY * 0.7F;
		}
	}

	public final void updateTransform() {
		this.markDirty();
		super.updateTransform();
		if (GameScreen.currentLevel != 13 || ScriptRunner.registers[8] != 5) {
			int dt = Clock.frameDelta;
			int curX = this.localTransform.tx;
			int curY = this.localTransform.ty;
			if (this.pauseTimer > 0) {
				this.pauseTimer -= dt;
				// Clamp to 0 so an overshoot does not carry into the next wait.
				if (this.pauseTimer <= 0) {
					this.pauseTimer = 0;
					if (this.type == 3) {
						// Aim past the last seen ball position, then remember the current one.
						this.pauseTimer = waitDuration;
						this.targetX = this.startX;
						this.targetY = this.startY;
						int dx = this.targetX - curX;
						int dy = this.targetY - curY;
						float fx = dx >> 16;
						float fy = dy >> 16;
						float distSq =
							(
								fx * fx
								+ fy * fy
							);
						int dist = (int)(Math.sqrt(distSq) * 65536.0);
						int reach;
						// reach is how far the node travels in two waits (2 × 2000 × 10000 =
						// 40,000,000, about 610 units); a nearer target is pushed out along the
						// same line to that distance, so the chase passes the remembered point.
						if ((reach = (waitDuration << 1) * speeds[this.type]) > dist) {
							double ratio = reach / (double) dist;
							this.targetX += (int) (dx * (ratio - 1.0));
							this.targetY += (int) (dy * (ratio - 1.0));
						}

						this.startX = GameScreen.kicker.localTransform.tx;
						this.startY = GameScreen.kicker.localTransform.ty;
					}
				}
			}

			int dist;
			if (this.type == 3) {
				int dx = this.targetX - curX;
				int dy = this.targetY - curY;
				// The >> 16 drops fractions before the float maths, so only whole units count
				// toward dist.
				float fx = dx >> 16;
				float fy = dy >> 16;
				float distSq =
					(
						fx * fx
						+ fy * fy
					);
				if ((dist = (int)(Math.sqrt(distSq) * 65536.0)) != 0) {
					// Type 3 steps dt × speed along the line with no end clamp, so it can pass its
					// target.
					double ratio = (dt * speeds[this.type]) / (double) dist;
					curX += (int) (dx * ratio);
					curY += (int) (dy * ratio);
				}
			} else {
				if (this.type == 2) {
					// Cycle switch: ending cycle 0 restarts the 800 ms rise of cycle 1; ending
					// cycle 1 starts the 5000 ms cycle 0 with an 800 ms enraged fall from wherever
					// phaseTime stands.
					if (this.cycleTimer > 0) {
						this.cycleTimer -= dt;
						if (this.cycleTimer <= 0) {
							if (this.cycle == 0) {
								this.cycle = 1;
								this.cycleTimer = 2000;
								this.phase = 1;
								this.phaseLimit = 800;
							} else {
								this.cycle = 0;
								this.cycleTimer = 5000;
								this.phase = 2;
								this.phaseLimit = 800;
								this.enraged = true;
							}
						}
					}

					if (this.phase == 1) {
						this.phaseTime += dt;
						// The rise holds at phaseLimit; only in cycle 0 does it turn into a 200 ms
						// fall, which then starts from 200.
						if (this.phaseTime >= this.phaseLimit) {
							if (this.cycle == 0) {
								this.phase = 2;
								this.phaseLimit = 200;
							}

							this.phaseTime = this.phaseLimit;
						}
					} else if (this.phase == 2) {
						this.phaseTime -= dt;
						// Reaching 0 ends the fall: the node rests and may patrol again.
						if (this.phaseTime <= 0) {
							this.phase = 0;
							this.phaseTime = 0;
							this.enraged = false;
						}
					}
				}

				int goalX;
				int goalY;
				int altX;
				// altX is the far end of the route and keeps type 0 from turning near either end.
				if (this.routeIndex == 0) {
					goalX = this.startX;
					goalY = this.startY;
					altX = this.targetX;
				} else {
					goalX = this.targetX;
					goalY = this.targetY;
					altX = this.startX;
				}

				// Type 0 turns to chase the kicker when it is more than 70 units from both ends,
				// the kicker is within 120 units in x, and the current goal leads away from the
				// kicker.
				if (this.type == 0 && Math.abs(curX - goalX) > 4587520
					&& Math.abs(curX - altX) > 4587520) {
					this.transformInto(tempMatrix);
					int selfX = tempMatrix.tx;
					int kickX;
					if (Math.abs((kickX = GameScreen.kicker.localTransform.tx) - selfX) < 7864320 && (
						selfX < kickX && goalX < curX || selfX > kickX && goalX > curX)) {
						if (this.routeIndex == 0) {
							goalX = this.targetX;
							goalY = this.targetY;
							this.routeIndex = 1;
						} else {
							goalX = this.startX;
							goalY = this.startY;
							this.routeIndex = 0;
						}
					}
				}

				int dx = goalX - curX;
				int dy = goalY - curY;
				float fx = dx >> 16;
				float fy = dy >> 16;
				float distSq =
					(
						fx * fx
						+ fy * fy
					);
				dist = (int)(Math.sqrt(distSq) * 65536.0);
				int hitX = 0;
				int hitY = 0;
				if (dist != 0) {
					double ratio = (dt * speeds[this.type]) / (double) dist;
					int stepX = (int)(dx * ratio);
					int stepY = (int)(dy * ratio);
					curX += stepX;
					curY += stepY;
					// Each axis snaps to the goal once the step reaches or passes it; the sign
					// checks make this work in both directions, and a zero step counts as arrived
					// on that axis.
					if (stepX >= 0 && curX >= goalX || stepX <= 0 && curX <= goalX) {
						curX = goalX;
						hitX = 1;
					}

					if (stepY >= 0 && curY >= goalY || stepY <= 0 && curY <= goalY) {
						curY = goalY;
						hitY = 1;
					}
				}

				// Arriving on both axes, or a distance that rounds to 0, reverses the route.
				if (hitX != 0 && hitY != 0 || dist == 0) {
					curX = goalX;
					curY = goalY;
					if (this.routeIndex == 0) {
						this.routeIndex = 1;
					} else {
						this.routeIndex = 0;
					}
				}
			}

			// Type 2 commits the move only while resting in cycle 0; otherwise the computed
			// position is dropped this frame.
			if (this.type != 2 || this.type == 2 && this.cycle == 0 && this.phase == 0) {
				// facingRight becomes false when x increased this frame.
				this.facingRight = true;
				if (this.localTransform.tx < curX) {
					this.facingRight = false;
				}

				this.localTransform.tx = curX;
				this.localTransform.ty = curY;
				this.transformDirty = true;
				this.boxDirty = true;
			}
		}
	}

	public final void paint(Graphics g, DirectGraphics dg, Matrix viewMatrix) {
		this.transformInto(tempMatrix);
		Matrix.multiplyInto(viewMatrix, tempMatrix, Matrix.scratch);
		// Screen pixel position: the world origin passed through the view matrix, with the 16.16
		// fraction dropped.
		int x = Matrix.scratch.tx >> 16;
		int y = Matrix.scratch.ty >> 16;
		switch (this.type) {
			case 0:
				// Six-frame animation at 50 ms per frame.
				Clock.drawFrame(x, y, 467, GameScreen.totalMs / 50 % 6);
				break;
			case 1:
				if (this.facingRight) {
					Clock.draw(x, y, -43);
				} else {
					Clock.draw(x, y, -44);
				}
				break;
			case 2:
				{
					if (this.phase != 0) {
						int clipX = g.getClipX();
						int clipY = g.getClipY();
						int clipWidth = g.getClipWidth();
						int clipHeight = g.getClipHeight();
						int visH;
						// Clip to rows above the node's y; fill grows to 61 pixels as phaseTime
						// reaches phaseLimit, e.g. 400 of 800 draws at y + 31.
						if ((visH = y - clipY) > clipHeight) {
							visH = clipHeight;
						}

						g.setClip(clipX, clipY, clipWidth, visH);
						int fill = this.phaseTime * 61 / this.phaseLimit;
						if (this.facingRight) {
							Clock.draw(x, y + 61 - fill, 189);
						} else {
							Clock.draw(x, y + 61 - fill, 194);
						}

						// Restore the caller's clip.
						g.setClip(clipX, clipY, clipWidth, clipHeight);
					}

					int frame;
					if (this.phase == 0) {
						// The body animates at 150 ms per frame only while resting.
						frame = GameScreen.totalMs / 150 % 4;
					} else {
						frame = 0;
					}

					Clock.drawFrame(x, y, 504, frame);
					break;
				}
			case 3:
				Clock.draw(x, y, -30);
				break;
			default:
		}
	}
}
