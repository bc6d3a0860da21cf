/*
 * Defines a scene region that is either water or, when its three colour bytes are all zero, a
 * current. The colour sentinel 0x44000000 marks the current, and every method branches on it.
 * readNode reads the segment bounds, edge forces and colour; for non-flat water it allocates a
 * column height array at half the width and seeds pairs of permanent waves. update pushes a Kicker
 * by a force interpolated across the region, damps its motion and periodically emits sparks;
 * splash adds two decaying waves plus spray. paint moves the waves into the column heights and
 * fills the surface polygon, or for a current emits particles along the force direction.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class WaveSurface extends SceneNode {

	/**
	 * Edge forces, read in the order toY, toX, fromY, fromX; update moves from the from value at
	 * the low edge to the to value at the high edge.
	 */
	private byte fromX;
	private byte fromY;
	private byte toX;
	private byte toY;

	private int eventTimer;

	/**
	 * Number of wave slots. Each array below is indexed by slot, and an amplitude of 0 marks a
	 * free slot.
	 */
	private int pointCount;
	private int[] amplitudes;
	private int[] widths;
	private byte[] directions;
	private byte[] kinds;
	private int[] speeds;
	private int[] positions;
	/**
	 * Surface offset for each column, rebuilt from zero on every paint.
	 */
	private byte[] heights;
	
	int baseY;
	private int color;
	/**
	 * Set to 1 when the blue byte is 0x10; flat water is drawn as a plain rectangle with no waves.
	 */
	private byte flat;

	/**
	 * heights.length in 12-bit fixed point, the upper bound for wave positions.
	 */
	private int totalLength;

	private int waveTimer = 0;

	/**
	 * Frame time accumulated towards the next ambient particle burst, which fires once it passes
	 * 150.
	 */
	private int cooldown;
	int sampleCount = 0;
	private short width;

	private short startY;
	short startX;
	short endX;
	short endY;

	public WaveSurface(){
		kind = 6;// Seta o tipo do objeto para onda
	}

	/**
	 * After the parent's data, reads four big-endian shorts for the segment corners, four force
	 * bytes, one skipped byte and three colour bytes, then returns the offset after them.
	 */
	public final int readNode(byte[] data, int offset){
		int pos = super.readNode(data, offset);// Chama o método da classe pai para ler a geometria básica//
		startX = (short)(data[pos++] << 8 | data[pos++] & 255);//lê o x de início do segmento//
		startY = (short)(data[pos++] << 8 | data[pos++] & 255);//lê o y de início do segmento//
		endX = (short)(data[pos++] << 8 | data[pos++] & 255);//lê o x de fim do segmento//
		endY = (short)(data[pos++] << 8 | data[pos++] & 255);//lê o y de fim do segmento//
		toY = data[pos++];//lê as forças aplicadas nas extremidades//
		toX = data[pos++];
		fromY = data[pos++];
		fromX = data[pos++];
		pos++; // byte ignorado
		int red, green, blue, blend;
		red = (data[pos++] & 0xFF);
        green = (data[pos++] & 0xFF);
        blue = (data[pos++] & 0xFF);
		blend = (red<<16) | (green<<8) | blue;
		if (blue == 0x10) {// if Flat
			flat = 1;
		} else {
			flat = 0;
		}
		// Any non-zero colour is replaced by one fixed tint, so only an all-zero colour gives a
		// current region.
		color = 0x44000000 | blend;
		if (color != 0x44000000) {
			color = 0x441111EE;
		}

		//Calcula a largura total da superfície aquática
		width = (short)(endX - startX);
		if (color != 0x44000000 && flat == 0) {

			// For example, width 200 gives 100 columns, totalLength 409600, sampleCount 102,
			// waveCount 5 and 12 slots; i runs from 2 to 3, so four waves are seeded. Widths under
			// 160 give waveCount 1 or less and seed none.
			int length = width * 50 / 100; //usa 50% da largura
			heights = new byte[length]; // cria o vetor de alturas
			totalLength = (length <<  12);
			cooldown = 0;
			sampleCount = length + 2;
			for (int i = 0; i < length; i++) { //zera as alturas
				heights[i] = 0;
			}
			for (int i = 0; i < pointCount; i++) {
				amplitudes[i] = 0;
			}
			int waveCount = length / 20;
			pointCount = (waveCount << 1) + 2;

			amplitudes = new int[pointCount];
			widths = new int[pointCount];
			directions = new byte[pointCount];
			kinds = new byte[pointCount];
			speeds = new int[pointCount];
			positions = new int[pointCount];
			for (int i = 2; i <= waveCount - 2; i++) {
				// Seed positions are spaced evenly in 12-bit fixed point: i 2 of 5 over 100
				// columns gives (99<<12)*2/5 = 162201, about column 39.6.
				int waveL = (((heights.length - 1) << 12) * i) / waveCount;
				// abs(nextInt() % 2) is 0 or 1, so amplitude is 2/9 of 24 or 25 units and speed is
				// a third of 10 or 11 units. Type 1 keeps these waves from decaying in paint.
				int randV = (24 + Math.abs(GameScreen.random.nextInt() % 2)) << 12;
				int leftSpeed = ((10 + Math.abs(GameScreen.random.nextInt() % 2)) << 12) / 3;
				int heightTemp = (randV << 1) / 9;

				spawnWave(heightTemp, heightTemp * 3, -1, leftSpeed, waveL, 1);
				randV = (24 + Math.abs(GameScreen.random.nextInt() % 2)) << 12;
				heightTemp = (randV << 1) / 9;
				int rightSpeed = ((10 + Math.abs(GameScreen.random.nextInt() % 2)) << 12) / 3;

				spawnWave(heightTemp, heightTemp * 3, 1, rightSpeed , waveL, 1);
			}
		}
		return pos;
	}

	/**
	 * Sets the extents in 16.16 fixed point; 131072 * 15 pads the vertical range by 30 units on
	 * each side, and baseY is the endY line.
	 */
	public final void resetExtents(){
		minX = startX << 16;
		maxX = endX << 16;
		minY = (startY << 16) - 131072 * 15;
		maxY = (endY << 16) + 131072 * 15;
		baseY = endY << 16;
	}


	/**
	 * Water only. Depth is clamped to ±230 and used as a magnitude. x is a 16.16 fraction of the
	 * width, so 32768 over 100 columns gives (99<<12)*32768/65536 = 202752, column 49.5. Depth 230
	 * gives amplitude (23000<<12)/1500 = 62805, about 15.3 units.
	 */
	public final void splash(int x, float depth, int dir, Kicker user){
		if (color != 0x44000000) {
		eventTimer = 0;
		if (depth > 230) {
			depth = 230;
		} else if (depth < -230) {
			depth = -230;
		}

		depth = Math.abs(depth);
		int hitPos;
		if (flat == 0) {
			hitPos = (int)(((long)((heights.length - 1) << 12) * x) / 65536);

			int waveSpeed = (((int)depth * 100) << 12) / 1500;
			int waveWidth = (waveSpeed << 1);
			// Two type-0 waves run outward from the hit, each offset by dir<<2 in fixed point, and
			// decay in paint.
			spawnWave(waveSpeed, waveWidth, -1, (5 << 12), (hitPos - (dir << 2)), 0);
			spawnWave(waveSpeed, waveWidth, 1, (5 << 12), (hitPos + (dir << 2)), 0);
		}

		// The user's motion is cut to a third even on flat water.
		user.dirX /= 3;
		user.dirY /= 3;
		// Água splash
		if (flat == 0) {

			transformInto(tempMatrix);
			int dY = tempMatrix.ty + (endY << 16);
			// Spray scales linearly with depth; 230 gives scale 500, six particles and vertical
			// speed 800, sent in two bursts at 325 and 35 degrees.
			int waterScale = ((int)depth * 500) / 230;
			int waterAmount = ((int)depth * 6) / 230;
			int waterDirY = ((int)depth * 800) / 230;
			int rightAngle = 35;
			int leftAngle = 325;
			GameScreen.emitterDust.emitSpread(waterAmount, GameScreen.kicker.localTransform.tx, dY, waterScale, waterScale >> 2, leftAngle, 30, waterDirY, waterDirY / 6);
			GameScreen.emitterDust.emitSpread(waterAmount, GameScreen.kicker.localTransform.tx, dY, waterScale, waterScale >> 2, rightAngle, 30, waterDirY, waterDirY / 6);
		}
		}
	}

	/**
	 * Applies the region's force to k and damps motion. GameScreen.redrawPending lets only the first surface
	 * that runs in a frame act, but eventTimer still advances on every surface.
	 */
	public final void update(int x, int y, Kicker k){
		eventTimer += Clock.frameDelta;

		if (GameScreen.redrawPending) {
			return;
		}
		// Fraction of the position across the extents, 0 at the min edge and 1 at the max edge.
		float dX = (float)(x - minX) / (maxX - minX);
		float dY = (float)(y - minY) / (maxY - minY);

		int dirX, dirY;

		// Both branches give the from value at fraction 0 and the to value at 1; the split keeps
		// the difference non-negative before truncation. fromX -4, toX 8 and dX 0.5 give -4 + 6 =
		// 2.
		if (fromX < toX) {
			int difX = (toX - fromX);
			dirX = fromX + (int)(dX * difX);
		} else {
			int difX = (fromX - toX);
			dirX = toX + (int)((1-dX) * difX);
		}
		if (fromY < toY) {
			int difY = (toY - fromY);
			dirY = fromY + (int)(dY * difY);
		}else {
			int difY = (fromY - toY);
			dirY = toY + (int)((1-dY) * difY);
		}

		// The interpolated force is scaled by 32 before it is added to velocity.
		k.velX = k.velX + (dirX<<5);
		k.velY = k.velY + (dirY<<5);

		// Each axis loses frameDelta/400 of itself per call, so frameDelta 40 removes 10%.
		// Clamping at zero stops the sign from flipping.
		if (k.dirX > 0) {
			float degenXL = Clock.frameDelta * k.dirX / 400.0F;
			k.dirX -= degenXL;
			if (k.dirX < 0) {
				k.dirX = 0;
			}
		} else if (k.dirX < 0) {
			float degenXL = Clock.frameDelta * k.dirX / 400.0F;
			k.dirX -= degenXL;
			if (k.dirX > 0) {
				k.dirX= 0;
			}
		}

		if (k.dirY > 0) {
			float degenYL = Clock.frameDelta * k.dirY / 400.0F;
			k.dirY -= degenYL;
			if (k.dirY < 0) {
				k.dirY= 0;
			}
		} else if (k.dirY < 0) {
			float degenYL = Clock.frameDelta * k.dirY / 400.0F;
			k.dirY -= degenYL;
			if (k.dirY > 0) {
				k.dirY = 0;
			}
		}

		if (color != 0x44000000) {
			// Damping is divided by the mass of GameScreen.kicker's kind, so heavier kinds slow down
			// less.
			float invMass = 1 / (float)Kicker.masses[GameScreen.kicker.ballKind];
			// frameDelta 40 gives dampStep 0.056 before it is scaled by invMass.
			float dampStep = (float)Clock.frameDelta * 0.0014f;

			if (GameScreen.kicker.posX > 0) {
				GameScreen.kicker.posX -= GameScreen.kicker.posX * invMass * (dampStep);
				if (GameScreen.kicker.posX < 0) {
					GameScreen.kicker.posX = 0;
				}
			} else {
				GameScreen.kicker.posX -= GameScreen.kicker.posX * invMass * (dampStep);
				if (GameScreen.kicker.posX > 0) {
					GameScreen.kicker.posX = 0;
				}
			}

			if (GameScreen.kicker.posY > 0) {
				GameScreen.kicker.posY -= GameScreen.kicker.posY * invMass * (dampStep);
				if (GameScreen.kicker.posY < 0) {
					GameScreen.kicker.posY = 0;
				}
			} else {
				GameScreen.kicker.posY -= GameScreen.kicker.posY * invMass * (dampStep);
				if (GameScreen.kicker.posY > 0) {
					GameScreen.kicker.posY = 0;
				}
			}
		}

		// Faíscas de água
		if (eventTimer > 150 && color != 0x44000000) {
			transformInto(tempMatrix);
			int waterY = tempMatrix.ty + (endY << 16);
			GameScreen.emitterMain.floorY = waterY;
			GameScreen.emitterMain.maxVy = 60000;
			int emF = ScriptRunner.registers[4];
			int emA = emF / 60;

			GameScreen.emitterMain.emitInCircle(emA, GameScreen.kicker.localTransform.tx, GameScreen.kicker.localTransform.ty, Kicker.radii[0] << 15, 4000, 666);

			eventTimer = 0;
		}

		// Define a camada do personagem
		if (color != 0x44000000) {
			GameScreen.kicker.layer = 8;
		}
		GameScreen.redrawPending = true;
	}

	/**
	 * All three magnitudes are halved on entry. If every slot is taken, the wave is dropped.
	 */
	private void spawnWave(int amplitude, int waveWidth, int dir, int speed, int position, int type) { // Ocupa o primeiro slot livre com uma nova onda
		for (int i = 0; i < pointCount; i++) {
			if (amplitudes[i] == 0) {
				amplitudes[i] = (amplitude * 50) / 100;
				widths[i] = (waveWidth * 50) / 100;
				directions[i] = (byte)(dir);
				kinds[i] = (byte)type;
				speeds[i] = (speed * 50) / 100;
				positions[i] = position;
				return;
			}
		}
	}


	public final void paint(Graphics g, DirectGraphics dg, Matrix camera){
		// Elapsed time scaled by Clock.speedScale; it drives the cooldown and every wave change in
		// this call.
		int dT = Clock.frameDelta * Clock.speedScale();

		if (color != 0x44000000) {
			// While backRequested is set, no particles or wave motion happen, but the surface is
			// still drawn.
			if (!GameScreen.backRequested) {
				cooldown += dT;

				if (cooldown > 150) {
					transformInto(tempMatrix);
					int startXWav = tempMatrix.tx + (startX << 16);
					int endXWav = tempMatrix.tx + (endX << 16);
					int startYWav = tempMatrix.ty + (startY << 16);
					int endYWav = tempMatrix.ty + (endY << 16);
					GameScreen.emitterMain.floorY = endYWav;
					GameScreen.emitterMain.maxVy = 60000;
					// Emits one particle along the startY edge between the x bounds.
					GameScreen.emitterMain.emitInRect(1, startXWav, startYWav, endXWav, startYWav, 0, 0, 0, 0, 4000, 666);
					cooldown = 0;
				}
			}

			if (!GameScreen.backRequested && flat == 0) {
				waveTimer += dT;

				for (int i = 0; i < heights.length; i++) {
					heights[i] = 0;
				}

				for (int i = 0; i < pointCount; i++) {
					if (amplitudes[i] == 0) continue;
					// Only type-0 splash waves lose amplitude, width and speed each frame.
					// Position moves by direction times speed times dT, shifted right by 6.
					if (kinds[i] != 1) {
						amplitudes[i] -= (28 * dT) >> 3;
						widths[i] -= (12 * dT) >> 3;
						speeds[i] -= (dT << 2) >> 3;
					}
					positions[i] += ((directions[i] * speeds[i]) * dT) >> 6;

					// A wave dies when its width or speed runs out, even if amplitude remains.
					if (widths[i] <= 0 || speeds[i] <= 0) {
						amplitudes[i] = 0;
					}
					if (amplitudes[i] <= 0) {
						amplitudes[i] = 0;
						continue;
					} else if (positions[i] < 0 || (positions[i]>>12) >= (totalLength >> 12)) {
						directions[i] = (byte)(-directions[i]);
						if (positions[i] < 0) {
							positions[i] = 0;
						} else if ((positions[i]>>12) >= (totalLength >> 12)) {
							positions[i] = ((totalLength >> 12) - 1) <<  12;
						}
						if (kinds[i] != 1) {
							amplitudes[i] -= (28 * (dT << 1)) >> 3;
							widths[i] -= (12 * (dT << 1)) >> 3;
							speeds[i] -= (4 * (dT << 1)) >> 3;
						}
					}

					if (amplitudes[i] > 0) {
						// Adds the full amplitude at the wave's column and a falloff on both
						// sides. divide spreads 180 table steps over widthT columns, so widthT 6
						// reads sinTable at 120, 150, 180, 210 and 240.
						int waveL = positions[i] >> 12;
						if (waveL >= 0 && waveL < heights.length) {
							heights[waveL] += amplitudes[i] >> 12;
							int widthT = (widths[i] >> 12);
							if (widthT == 0) {
								widthT = 1;
							}
							int divide = 180 / widthT;
							for (int z = 1; z < widthT; z++) {
								int d = amplitudes[i] * (GameScreen.sinTable[90 + (divide * z)] + 360>>1) / 360;
								d >>= 12;
								if ((waveL) - z >= 0) {
									heights[waveL - z] += d;
								}
								if ((waveL) + z < heights.length) {
									heights[waveL + z] += d;
								}
							}
						}
					}
				}

				// Any column higher than both neighbours drops by one, which softens single-column
				// spikes. The pass runs in place, so the left neighbour is already adjusted.
				for (int i = 0; i < heights.length; i++) {
					if (i > 0 && heights[i - 1] < heights[i]) {
						if (i < heights.length - 1 && heights[i + 1] < heights[i]) {
							heights[i]--;
						}
					}
				}
			}
			// Maps the segment corners through the camera and node transforms to screen space;
			// these locals shadow the extent fields.
			transformInto(tempMatrix);
			Matrix.multiplyInto(camera, tempMatrix, Matrix.scratch);
			Matrix.scratch.transformPoint(startX << 16, endY << 16);
			int minX = Matrix.resultX >> 16;
			int maxY = Matrix.resultY >> 16;
			Matrix.scratch.transformPoint(endX << 16, startY << 16);
			int maxX = Matrix.resultX >> 16;
			int minY = Matrix.resultY >> 16;
			int waterWidth = maxX - minX;
			if (flat == 0) {
				// Screen width per column in 10-bit fixed point: 200 pixels over 100 columns gives
				// 2048.
				int factor = (( (waterWidth << 8) << 10) / heights.length) >> 8;
				int[] wavePolX = TriangleMesh.sharedX;
				int[] wavePolY = TriangleMesh.sharedY;
				// The outline closes along the startY edge and follows the wave profile along the
				// endY edge. TriangleMesh.sharedX and sharedY must hold heights.length + 2
				// entries.
				wavePolX[0] = maxX;
				wavePolY[0] = minY;
				wavePolX[1] = minX;
				wavePolY[1] = minY;
				int ofsH = 2;
				for (int i = 2; i < heights.length + 2; i++) {
					// agrupa alturas iguais consecutivas em um único vértice
					if (i > 2) {
						byte h = heights[i - 2];
						int z = 0;
						for (int next = i + 1; next < heights.length + 2 && heights[next - 2] == h; next++) {
							z++;
						}
						i += z;
					}
					// The last index is pinned to the corner, so the profile always meets the edge
					// at maxX.
					if (i == heights.length + 1) {
						wavePolX[ofsH] = maxX;
						wavePolY[ofsH] = maxY;
					} else {
						wavePolX[ofsH] = minX + ((factor * (i - 2)) >> 10);
						wavePolY[ofsH] = maxY + ((-heights[i - 2] * factor) >> 10);
					}
					ofsH++;
				}
				dg.fillPolygon(wavePolX, 0, wavePolY, 0, ofsH, GameScreen.tintColor(color));
			} else {
				// Flat water fills the screen rectangle of the segment.
				int waterColor = GameScreen.tintColor(color);
				int[] wavePolX = TriangleMesh.sharedX;
				int[] wavePolY = TriangleMesh.sharedY;
				wavePolX[0] = minX;
				wavePolY[0] = maxY;
				wavePolX[1] = maxX;
				wavePolY[1] = maxY;
				wavePolX[2] = maxX;
				wavePolY[2] = minY;
				wavePolX[3] = minX;
				wavePolY[3] = minY;
				dg.fillPolygon(wavePolX, 0, wavePolY, 0, 4, waterColor);
			}
		}
		else { // região de correnteza: partículas seguem a direção da força
			if (!GameScreen.backRequested) {
				cooldown += dT;

				if (cooldown > 150) {
					transformInto(tempMatrix);
					int startXWav = tempMatrix.tx + (startX << 16);
					int endXWav = tempMatrix.tx + (endX << 16);
					int startYWav = tempMatrix.ty + (startY << 16);
					int endYWav = tempMatrix.ty + (endY << 16);
					int x1 = startXWav;
					int x2 = endXWav;
					int y1 = startYWav;
					int y2 = endYWav;
					// Net X force decides first and net Y only when X cancels. The emit rectangle
					// collapses onto the upwind edge, and speed is the largest force magnitude
					// shifted left by 7. fromX 3 and toX 5 give speed 640 at angle 90 from the
					// startX edge.
					int maxForceX = Math.abs(fromX);
					if (Math.abs(toX) > maxForceX) {
						maxForceX = Math.abs(toX);
					}
					int maxForceY = Math.abs(fromY);
					if (Math.abs(toY) > maxForceY) {
						maxForceY = Math.abs(toY);
					}
					int startS;
					int angle;
					if ((fromX + toX) > 0) {
						startS = maxForceX << 7;
						angle = 90;
						x2 = x1;
					} else if ((fromX + toX) < 0) {
						startS = maxForceX << 7;
						angle = 270;
						x1 = x2;
					} else if ((fromY + toY) > 0) {
						startS = maxForceY << 7;
						angle = 0;
						y2 = y1;
					} else {
						startS = maxForceY << 7;
						angle = 180;
						y1 = y2;
					}

					GameScreen.emitterHeavy.emitInRect(1, x1, y1, x2, y2, startS, startS / 8, angle, 0, 2000, 333);
					cooldown = 0;
				}
			}
		}
	}
}
