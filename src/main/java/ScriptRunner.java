/*
 * Runs byte-coded per-node scripts as trigger regions. collide records which kickers overlap each
 * runner's widened box this frame. updateAll compares that set with last frame's to send activate
 * events on entry or exit, then steps the runners through their scripts. Each script array is one
 * instruction whose first byte is the opcode, and execute returns false when that instruction must
 * wait, which ends that runner's stepping for the frame. onEvent moves a runner among four states,
 * and only the activated state advances pc. Timed instructions keep their countdowns inside the
 * script bytes, and reset restores them.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class ScriptRunner extends SceneNode {

    private byte state = STATE_UNREGISTERED;
    /**
     * 0 fires on nodes that newly arrived this frame; any other value fires on nodes that left.
     */
    private byte mode;
    /**
     * A negative value accepts any node; otherwise only the node with this serial sends the
     * activate event.
     */
    private short filterId;
    /**
     * 1 makes the runner rearm, returning to unregistered with timers reset, when it stops or
     * finishes; any other value pauses it.
     */
    private byte loopFlag;

    /**
     * One instruction per array. Timed opcodes 6, 16 and 17 overwrite their own countdown bytes
     * while running.
     */
    private byte[][] scripts;
    /**
     * pc of -1 means no instruction is selected yet.
     */
    private byte scriptCount = 0, pc = -1;

    private static final byte STATE_UNREGISTERED = 0;
    private static final byte STATE_PAUSED = 1;
    private static final byte STATE_ACTIVATED = 2;
    /**
     * Entered from activated on a pause event. An activate event returns to activated without
     * touching pc, so execution resumes where it stopped.
     */
    private static final byte STATE_REACH = 3;

    /**
     * incoming is filled by collide this frame and active holds last frame's set. Each holds at
     * most two entries.
     */
    private int incomingCount, activeCount;
    private SceneNode[] incoming = new SceneNode[2];
    private SceneNode[] active = new SceneNode[2];

    /**
     * Shared by all runners. updateAll clears it after each runner.
     */
    private static SceneNode[] scratchTargets = new SceneNode[2];
    /**
     * Set on each updateAll call, so broadcast opcodes 2 to 5 only reach runners from that array.
     */
    private static ScriptRunner[] all;
    /**
     * Integer slots shared by every runner. Float registers are stored as raw float bits in the
     * same slots.
     */
    public static int[] registers;

    /**
     * Set by the operand readers to the byte just after the operand. The branch opcodes read their
     * jump target there.
     */
    private static int cursor = 0;

    public ScriptRunner() {
        kind = 3;
    }

    // returns false when the script stays on this instruction for now
    private boolean execute(byte[] currScript) {
        // Operands sit at fixed offsets after the opcode byte, read as 16- or 32-bit values with
        // readShort and readInt.
        byte op = currScript[0];
        switch (op) {
            case 0: // enter mapped state
                short targetId0 = readShort(currScript, 1);
                // Maps the serial through GameScreen.keyCodes and pushes the result only while
                // GameScreen.isUnlocked(13) is false.
                short next = GameScreen.keyCodes[targetId0];
                if (!GameScreen.isUnlocked(13)) {
                    GameScreen.pushMessage(next);
                }
                break;

            case 1: // refresh timed sprite list
                short targetId = readShort(currScript, 1);
                SceneNode target = getRoot().findBySerial(targetId);
                if (target != null) {
                    // The cast has no kind check, so this serial must name a TimedSpriteList.
                    TimedSpriteList tsl = (TimedSpriteList) target;
                    tsl.resolveTypes();
                }
                break;

            case 2: // broadcast triggered
                // Byte 1 indexes the all array. The event codes follow onEvent's table.
                all[currScript[1]].onEvent(1);
                break;
            case 3: // broadcast resume
                all[currScript[1]].onEvent(0);
                break;
            case 4: // broadcast activate
                all[currScript[1]].onEvent(2);
                break;
            case 5: // broadcast pause
                all[currScript[1]].onEvent(3);
                break;
            case 6: // wait (countdown timer)
                // Bytes 1-2 hold the reload value and bytes 3-4 the running countdown. With
                // countdown 5 and frameDelta 3 it drops to 2, then -1; the negative value reloads
                // it and the script moves on.
                short delay = readShort(currScript, 3);
                if (delay < 0) {
                    currScript[3] = currScript[1];
                    currScript[4] = currScript[2];
                    break;
                }
                // Storing the new countdown and returning false leaves pc in place, so the wait
                // runs again next frame.
                writeShortOperand(currScript, (short) (delay - Clock.frameDelta));
                return false;
            case 7: // set register (1 = float, 2 = integer)
                // Byte 1 selects the operand type: 1 is float and 2 is integer, and any other
                // value does nothing. Byte 2 is the destination register.
                if (currScript[1] == 1) {
                    writeFloatRegister(currScript[2], readFloatOperand(currScript));
                }
                if (currScript[1] == 2) {
                    registers[currScript[2]] = readIntOperand(currScript);
                }
                break;
            case 8: // add
                if (currScript[1] == 1) {
                    // The register's bits are read as a float, combined, and written back as bits.
                    writeFloatRegister(currScript[2], readFloatRegister(currScript[2]) + readFloatOperand(currScript));
                }
                if (currScript[1] == 2) {
                    registers[currScript[2]] += readIntOperand(currScript);
                }
                break;

            case 9: // sub
                if (currScript[1] == 1) {
                    writeFloatRegister(currScript[2], readFloatRegister(currScript[2]) - readFloatOperand(currScript));
                }
                if (currScript[1] == 2) {
                    registers[currScript[2]] -= readIntOperand(currScript);
                }
                break;
            case 10: // mul
                if (currScript[1] == 1) {
                    writeFloatRegister(currScript[2], readFloatRegister(currScript[2]) * readFloatOperand(currScript));
                }
                if (currScript[1] == 2) {
                    registers[currScript[2]] *= readIntOperand(currScript);
                }
                break;
            case 11: // div
                if (currScript[1] == 1) {
                    writeFloatRegister(currScript[2], readFloatRegister(currScript[2]) / readFloatOperand(currScript));
                }
                if (currScript[1] == 2) {
                    // An integer operand of 0 throws ArithmeticException, while the float path
                    // above yields infinity or NaN.
                    registers[currScript[2]] /= readIntOperand(currScript);
                }
                break;
            case 12: // ifEQ
                // When the test holds, execution falls through to the next instruction; otherwise
                // it branches to the index stored at cursor.
                if (currScript[1] == 2) {
                    if (registers[currScript[2]] == readIntOperand(currScript)) {
                        break;
                    }
                } else if (currScript[1] == 1) {
                    if (readFloatRegister(currScript[2]) == readFloatOperand(currScript)) {
                        break;
                    }
                }
                // pc is set two below the stored byte, and updateAll then adds one. A stored 5
                // therefore runs script 4 next, and a stored 0 gives -2, which is clamped to -1
                // and then becomes 0.
                pc = (byte) (currScript[cursor] - 2);
                break;
            case 13: // ifNotEQ
                if (currScript[1] == 2) {
                    if (registers[currScript[2]] != readIntOperand(currScript)) {
                        break;
                    }
                } else if (currScript[1] == 1) {
                    if (readFloatRegister(currScript[2]) != readFloatOperand(currScript)) {
                        break;
                    }
                }
                pc = (byte) (currScript[cursor] - 2);
                break;
            case 14: // ifLT
                if (currScript[1] == 2) {
                    if (registers[currScript[2]] < readIntOperand(currScript)) {
                        break;
                    }
                } else if (currScript[1] == 1) {
                    if (readFloatRegister(currScript[2]) < readFloatOperand(currScript)) {
                        break;
                    }
                }
                pc = (byte) (currScript[cursor] - 2);
                break;
            case 15: // ifGT
                if (currScript[1] == 2) {
                    if (registers[currScript[2]] > readIntOperand(currScript)) {
                        break;
                    }
                } else if (currScript[1] == 1) {
                    if (readFloatRegister(currScript[2]) > readFloatOperand(currScript)) {
                        break;
                    }
                }
                pc = (byte) (currScript[cursor] - 2);
                break;
            case 16: // move target over time
                targetId = readShort(currScript, 1);
                target = getRoot().findBySerial(targetId);
                if (target == null) {
                    break;
                }

                // Layout: bytes 3-6 hold dx per tick, 7-10 dy per tick, 11-14 the total tick count
                // and 15-18 the ticks left.
                int ticksLeft = readInt(currScript, 15);
                int clocksIn = Clock.frameDelta;
                // On the last step the ticks left are reloaded for the next run, and clocksIn is
                // cut to what remained. With 4 ticks left and frameDelta 6, the node moves only 4
                // ticks' worth.
                if (ticksLeft - clocksIn <= 0) {
                    currScript[15] = currScript[11];
                    currScript[16] = currScript[12];
                    currScript[17] = currScript[13];
                    currScript[18] = currScript[14];
                    clocksIn = ticksLeft;
                }
                // The per-tick step is multiplied by the ticks used this frame, so motion follows
                // elapsed time rather than frame count.
                target.localTransform.tx += readInt(currScript, 3) * clocksIn;
                target.localTransform.ty += readInt(currScript, 7) * clocksIn;

                int leftover = ticksLeft - clocksIn;
                target.markDirty();
                target.markExtentsDirty();
                if (leftover <= 0) {
                    break;
                }

                // Returning false keeps pc here until the ticks run out.
                writeIntOperand(currScript, 15, leftover);
                return false;

            case 17: // rotate target over time
                targetId = readShort(currScript, 1);
                target = getRoot().findBySerial(targetId);
                if (target == null) {
                    break;
                }

                long ticksTotal;

                // Layout: bytes 3-6 hold the total angle in 16.16 radians, 7-10 the total ticks,
                // 11-14 the ticks left and 15-30 the saved starting 2x2 matrix.
                ticksLeft = readInt(currScript, 11);
                ticksTotal = readInt(currScript, 7);
                clocksIn = Clock.frameDelta;
                // Only the first step sees ticks left equal to the total, since reset and
                // completion both reload that count.
                if (ticksLeft == ticksTotal) { // first step: remember the starting orientation
                    writeIntOperand(currScript, 15, target.localTransform.m00);
                    writeIntOperand(currScript, 19, target.localTransform.m01);
                    writeIntOperand(currScript, 23, target.localTransform.m10);
                    writeIntOperand(currScript, 27, target.localTransform.m11);
                }

                // Finishing reloads the count and sets ticksLeft to 0, so the angle below uses the
                // full elapsed span.
                if (ticksLeft - clocksIn <= 0) {
                    currScript[11] = currScript[7];
                    currScript[12] = currScript[8];
                    currScript[13] = currScript[9];
                    currScript[14] = currScript[10];
                    ticksLeft = 0;
                }

                // The angle is the total scaled by the fraction elapsed. With a total of 65536 (1
                // rad), 10 ticks total, 10 left and frameDelta 4, it gives 0.4 rad.
                float dAngle = (float)(readInt(currScript, 3) * (ticksTotal - Math.max(ticksLeft - clocksIn, 0)) / ticksTotal) / 65536.0f;
                Matrix.scratch.setRotation(dAngle);
                // Zeroing translation makes multiplyBy keep the node's own tx and ty unchanged.
                Matrix.scratch.tx = 0;
                Matrix.scratch.ty = 0;

                // Restoring the saved orientation before each multiply means rounding from earlier
                // frames does not accumulate.
                target.localTransform.m00 = readInt(currScript, 15);
                target.localTransform.m01 = readInt(currScript, 19);
                target.localTransform.m10 = readInt(currScript, 23);
                target.localTransform.m11 = readInt(currScript, 27);

                target.localTransform.multiplyBy(Matrix.scratch);
                leftover = ticksLeft - clocksIn;
                target.markDirty();
                target.markExtentsDirty();
                if (leftover <= 0) {
                    break;
                }

                writeIntOperand(currScript, 11, leftover);
                return false;

            case 18: // syncPos
                targetId = readShort(currScript, 1);
                target = getRoot().findBySerial(targetId);
                if (target == null) {
                    break;
                }

                // A negative value in bytes 3-4 means absolute coordinates follow in bytes 5-12;
                // otherwise it is the serial of the node whose world position is copied.
                short readReg = readShort(currScript, 3);
                if (readReg < 0) {
                    target.localTransform.tx = readInt(currScript, 5);
                    target.localTransform.ty = readInt(currScript, 9);
                } else {
                    SceneNode absorbee = getRoot().findBySerial(readReg);
                    if (absorbee != null) {
                        absorbee.transformInto(tempMatrix);
                        int rx = tempMatrix.tx;
                        int ry = tempMatrix.ty;

                        // Translation is cleared first, then the target's world transform is
                        // recomputed, inverted and applied to the other node's world point; the
                        // result becomes the new translation.
                        target.localTransform.tx = 0;
                        target.localTransform.ty = 0;
                        target.boxDirty = true;

                        target.transformInto(tempMatrix);
                        tempMatrix.invertInto(Matrix.scratch);
                        Matrix.scratch.transformPoint(rx, ry);
                        target.localTransform.tx = Matrix.resultX;
                        target.localTransform.ty = Matrix.resultY;
                    }
                }

                target.markDirty();
                target.markExtentsDirty();
                // worldTransform is recomputed right here instead of being left to a later pass.
                target.transformInto(target.worldTransform);
                break;

            case 19: // setParent
                readReg = readShort(currScript, 1);
                targetId = readShort(currScript, 3);
                target = getRoot();

                // The node being moved is searched from defaultNode, while the new parent is
                // searched from the root.
                SceneNode source = defaultNode.findBySerial(readReg);
                if (source == null) {
                    break;
                }

                SceneNode dest = target.findBySerial(targetId);
                if (dest == null) {
                    break;
                }

                source.attachTo(dest);
                source.markExtentsDirty();
                break;

            case 20: // unsetParent
                readReg = readShort(currScript, 1);
                target = getRoot().findBySerial(readReg);
                if (target == null) {
                    break;
                }
                target.markExtentsDirty();
                // Detaching means reattaching to defaultNode.
                target.attachTo(defaultNode);
                break;
            case 21: // jump
                // Uses the same pc arithmetic as the branch opcodes.
                pc = (byte) (currScript[1] - 2);
                break;
            case 22: // no-op
                break;
            case 23: // stop: rearm when looping, else pause
                // Returning false stops the frame's stepping. After stopping with a loop, the
                // runner waits unregistered for the next activate, but pc and timers are not reset
                // here.
                if (loopFlag == 1) {
                    state = STATE_UNREGISTERED;
                } else {
                    state = STATE_PAUSED;
                }
                return false;
            case 24: // hold while the target is still inside
                readReg = readShort(currScript, 1);
                target = getRoot().findBySerial(readReg);
                // Looks in last frame's active list. An unknown serial gives null, which matches
                // no entry, so the script moves on.
                if (contains(active, activeCount, target)) {
                    return false;
                }
                break;
            case 25: // update game cam
                // Copies this runner's world translation into GameScreen's spawn position.
                GameScreen.spawnX = worldTransform.tx;
                GameScreen.spawnY = worldTransform.ty;
                break;
            case 26: // update kicker position
                readReg = readShort(currScript, 1);
                target = getRoot().findBySerial(readReg);
                // Opcodes 26-28 act only on kind 4 nodes and add the signed 16-bit offsets in
                // bytes 3-6 to a pair of the kicker's float fields.
                if (target != null && target.kind == 4) {
                    Kicker k = (Kicker) target;
                    float x = k.extraX;
                    float y = k.extraY;

                    x += readShort(currScript, 3);
                    y += readShort(currScript, 5);
                    k.extraX = x;
                    k.extraY = y;
                }
                break;
            case 27: // update kicker velocity
                readReg = readShort(currScript, 1);
                target = getRoot().findBySerial(readReg);
                if (target != null && target.kind == 4) {
                    Kicker k = (Kicker) target;
                    float dx = k.velX;
                    float dy = k.velY;

                    dx += readShort(currScript, 3);
                    dy += readShort(currScript, 5);

                    k.velX = dx;
                    k.velY = dy;
                }
                break;
            case 28: // add offset to kicker position
                readReg = readShort(currScript, 1);
                target = getRoot().findBySerial(readReg);
                if (target != null && target.kind == 4) {
                    Kicker k = (Kicker) target;
                    float dx = k.posX;
                    float dy = k.posY;

                    dx += readShort(currScript, 3);
                    dy += readShort(currScript, 5);

                    k.posX = dx;
                    k.posY = dy;
                }
                break;
                
            case 29: // update node flags
                targetId = readShort(currScript, 1);
                target = getRoot().findBySerial(targetId);
                if (target == null) {
                    break;
                }

                // options chooses which flag groups change, and bytes 7-10 supply the new bits for
                // those groups only.
                int options = readInt(currScript, 3);
                int flagIndex = readInt(currScript, 7);

                if ((options & 0x0001) > 0) { // layer
                    target.flags &= ~0x001f;
                    target.flags |= (flagIndex & 0x001f);
                    // The low five bits give layer minus 16, so values 0 to 31 map to layers -16
                    // to 15; for example, 20 gives layer 4.
                    target.layer = (byte) ((target.flags & 0x001f) - 16);
                }

                if ((options & 0x0020) > 0) {
                    target.flags &= ~0x0020;
                    target.flags |= (flagIndex & 0x0020);
                }

                if ((options & 0x0080) > 0) {
                    target.flags &= ~0x0080;
                    target.flags |= (flagIndex & 0x0080);
                    if (target.getKind() == 5) {
                        TimedSpriteList targetList = (TimedSpriteList) target;
                        if (targetList.types[0] == 0x166) { // special case
                            targetList.transformInto(tempMatrix);
                            // The burst rectangle is the list's world bounds shrunk by 60 units
                            // (60<<16) on each side.
                            int minx = tempMatrix.tx + ((targetList.minX + (60 << 16)));
                            int miny = tempMatrix.ty + ((targetList.minY + (60 << 16)));

                            int maxx = tempMatrix.tx + ((targetList.maxX - (60 << 16)));
                            int maxy = tempMatrix.ty + ((targetList.maxY - (60 << 16)));
                            GameScreen.emitterBurst.emitInRect(0x18, minx, miny, maxx, maxy,
                                0x348, 0, 0, 0x168, 0x7f8, 0x1fe);
                        }
                    }
                }

                if ((options & 0x0100) > 0) {
                    target.flags &= ~0x0100;
                    target.flags |= (flagIndex & 0x0100);
                }
                break;
            case 30: // register root node
                targetId = readShort(currScript, 1);
                target = getRoot().findBySerial(targetId);
                if (target == null) {
                    break;
                }
                // Replaces the inherited rootNode with the found node.
                rootNode = target;
                break;

            case 31: // resume camera panning
                // Byte 1 equal to 1 locks the camera. accel and damping come from bytes 2-5.
                GameScreen.cameraLocked = currScript[1] == 1;
                accel = readShort(currScript, 2);
                damping = readShort(currScript, 4);
                break;
            case 32: // reset camera panning
                GameScreen.cameraLocked = false;
                // Reset restores these fixed accel and damping values and unlocks the camera.
                accel = 90;
                damping = 140;
                break;
        }
        return true;
    }

    public final int readNode(byte[] buffer, int readPtr) {
        readPtr = super.readNode(buffer, readPtr);

        // Bounds are read as signed 16-bit values and shifted into 16.16, in the order minX, maxY,
        // maxX, minY.
        minX = (buffer[readPtr++] << 8 | buffer[readPtr++] & 0xff) << 16;
        maxY = (buffer[readPtr++] << 8 | buffer[readPtr++] & 0xff) << 16;
        maxX = (buffer[readPtr++] << 8 | buffer[readPtr++] & 0xff) << 16;
        minY = (buffer[readPtr++] << 8 | buffer[readPtr++] & 0xff) << 16;

        state = buffer[readPtr++];
        // A runner loaded already activated starts at script 0.
        if (state == STATE_ACTIVATED) {
            pc = 0;
        }

        mode = buffer[readPtr++];
        loopFlag = buffer[readPtr++];

        filterId = readShort(buffer, readPtr);
        readPtr += 2;

        // Each script is prefixed by a one-byte length, followed by that many instruction bytes.
        scriptCount = buffer[readPtr++];
        scripts = new byte[scriptCount][];

        for (int j = 0; j < scriptCount; ++j) {
            byte scriptLength = buffer[readPtr++];
            scripts[j] = new byte[scriptLength];

            for (int k = 0; k < scriptLength; ++k) {
                scripts[j][k] = buffer[readPtr++];
            }
        }

        // Sets bit 0x80, the same bit opcode 29 can clear or set.
        flags |= 0x80;
        return readPtr;
    }

    // events: 0 = resume, 1 = triggered, 2 = activate, 3 = pause
    protected final void onEvent(int eventId) {
        // Unregistered goes to activated (pc 0) on activate and to paused on triggered. Paused
        // goes back to unregistered with a reset on resume. Activated goes to paused on triggered
        // and to reach on pause.
        switch (state) {
            case STATE_UNREGISTERED:
                if (eventId == 2) {
                    state = STATE_ACTIVATED;
                    pc = 0;
                }
                if (eventId == 1) {
                    state = STATE_PAUSED;
                }
                return;

            case STATE_PAUSED:
                if (eventId == 0) {
                    state = STATE_UNREGISTERED;
                    reset();
                }
                return;

            case STATE_ACTIVATED:
                if (eventId == 1) {
                    state = STATE_PAUSED;
                }

                if (eventId == 3) {
                    state = STATE_REACH;
                }
                return;

            case STATE_REACH:

                if (eventId == 2) {
                    state = STATE_ACTIVATED;
                    return;
                }
        }
    }

    private final void reset() {
        pc = -1;
        // Clears pc and reloads the countdown bytes of every wait, move and rotate instruction so
        // the next run starts fresh.
        for (int s = 0; s < scripts.length; ++s) {
            final byte[] script = scripts[s];
            switch (script[0]) {
                case 6:
                    script[3] = script[1];
                    script[4] = script[2];
                    break;
                case 16: // move
                    script[15] = script[11];
                    script[16] = script[12];
                    script[17] = script[13];
                    script[18] = script[14];
                    break;
                case 17: // rotate
                    script[11] = script[7];
                    script[12] = script[8];
                    script[13] = script[9];
                    script[14] = script[10];
                    break;
            }
        }
    }

    /**
     * Runners draw nothing.
     */
    public final void paint(Graphics g, DirectGraphics dg, Matrix view) {
    }

    /**
     * Records each kicker into the incoming list of every non-paused runner it touches. The
     * incoming lists are consumed by the next updateAll.
     */
    public static void collide(ScriptRunner[] lst, Kicker kicker) {
        int halfExtent;
        int w = (kicker.maxX - kicker.minX);
        int h = (kicker.maxY - kicker.minY);
        // The margin is half the kicker's larger side; for a kicker 10 units wide and 20 tall it
        // is 10 units, in 16.16.
        halfExtent = w < h ? h >> 1 : w >> 1;       

        for (int i = 0; i < lst.length; ++i) {
            final ScriptRunner self = lst[i];
            if (self.state == STATE_PAUSED) {
                continue;
            }

            self.transformInto(tempMatrix);
            // Throws ArithmeticException if a runner's world transform is not invertible.
            tempMatrix.invertInto(Matrix.scratch);

            // Both the kicker's world and local translations are mapped into the runner's frame,
            // and the tests below use the two points together.
            Matrix.scratch.transformPoint(kicker.worldTransform.tx, kicker.worldTransform.ty);
            int centerX0 = Matrix.resultX;
            int centerY0 = Matrix.resultY;

            Matrix.scratch.transformPoint(kicker.localTransform.tx, kicker.localTransform.ty);
            int centerX1 = Matrix.resultX;
            int centerY1 = Matrix.resultY;

            
            // The runner's box is widened by the margin, so the kicker can be tested as a point.
            int minX = self.minX - halfExtent;
            int minY = self.minY - halfExtent;
            int maxX = self.maxX + halfExtent;
            int maxY = self.maxY + halfExtent;

            // The non-short-circuit | means both tests always run.
            if (obbOverlap(centerX0, centerY0, centerX1, centerY1, minX, minY, maxX, maxY)
                | pointInRect(centerX1, centerY1, minX, minY, maxX, maxY)) {
                // Beyond two kickers in one frame, further ones are not recorded.
                if (self.incomingCount < 2) {
                    self.incoming[self.incomingCount] = kicker;
                    self.incomingCount++;
                }
            }
        }
    }

    /**
     * Compares by identity over the first endIndex entries only.
     */
    private static final boolean contains(final Object[] lst, int endIndex, Object target) {
        for (int j = 0; j < endIndex; ++j) {
            if (lst[j] == target) {
                return true;
            }
        }
        return false;
    }

    public static void updateAll(final ScriptRunner[] cache) {
        all = cache;
        for (int i = 0; i < cache.length; ++i) {
            ScriptRunner self = cache[i];
            // Enter mode collects nodes in incoming that were not in active; leave mode collects
            // nodes in active that are not in incoming.
            if (self.mode == 0) { // enter
                for (int j = 0; j < self.incomingCount; ++j) {
                    SceneNode node = self.incoming[j];
                    if (contains(self.active, self.activeCount, node)) {
                        continue;
                    }
                    // scratchTargets uses the same index as the source list, so unused slots stay
                    // null.
                    scratchTargets[j] = node;
                }
            } else { // leave
                for (int j = 0; j < self.activeCount; ++j) {
                    SceneNode node = self.active[j];
                    if (contains(self.incoming, self.incomingCount, node)) {
                        continue;
                    }
                    scratchTargets[j] = node;
                }
            }

            for (int j = 0; j < scratchTargets.length; ++j) {
                if (scratchTargets[j] == null) {
                    continue;
                }
                // Each qualifying node sends a separate activate event, which only changes state
                // from unregistered or reach.
                if (self.filterId < 0 || scratchTargets[j].getSerial() == self.filterId) { // wildcard or filtered trigger event
                    self.onEvent(2);
                }
            }

            // shallow update lists
            for (int j = 0; j < self.incoming.length; ++j) {
                // The two-slot lists are copied and cleared in place, making this frame's set last
                // frame's for the next call.
                self.active[j] = self.incoming[j];
                self.incoming[j] = null;
                scratchTargets[j] = null;
            }
            self.activeCount = self.incomingCount;
            self.incomingCount = 0;
        }

        // fire script
        for (int j = 0; j < cache.length; ++j) {
            boolean beginFire;
            // Keeps stepping a runner while each instruction completes, so a chain of instant
            // instructions finishes in one frame, stopping at the first that waits or at the end
            // of the script.
            do {
                beginFire = false;
                ScriptRunner self = cache[j];
                // GameScreen.currentScript is executed for every runner on every pass, and a false
                // result skips that runner's own instruction.
                boolean normal = self.execute(GameScreen.currentScript);
                if (normal && self.state == STATE_ACTIVATED) {
                    beginFire = self.execute(
                            self.scripts[self.pc]);

                    if (beginFire) {
                        // A branch to index 0 leaves pc at -2, so it is raised to -1 before the
                        // increment.
                        if (self.pc < -1) {
                            self.pc = -1;
                        }

                        self.pc++;
                        // Running past the last script either rearms and resets the runner or
                        // pauses it, depending on loopFlag.
                        if (self.pc >= self.scriptCount) {
                            if (self.loopFlag == 1) {
                                self.state = STATE_UNREGISTERED;
                                self.reset();
                            } else {
                                self.state = STATE_PAUSED;
                            }
                            beginFire = false;
                        }
                    }
                }
            } while (beginFire);
        }
    }

    /**
     * Byte 3 is the operand type: 2 reads the register named by byte 4, and 32 reads a 32-bit
     * literal from bytes 4-7. cursor ends at 5 or 8 respectively, and an unknown type yields 0
     * with cursor at 4.
     */
    private static final int readIntOperand(byte[] buffer) {
        byte type = buffer[3];
        int v = 0;
        cursor = 4;
        switch (type) {
            case 2: // register
                cursor += 1;
                v = registers[buffer[4]];
                break;
            case 32: // integer
                cursor += 4;
                v = readInt(buffer, 4);
                break;
        }
        return v;
    }

    private static float readFloatRegister(byte registerIndex) {
        return Float.intBitsToFloat(registers[registerIndex]);
    }

    private static final void writeFloatRegister(byte registerIndex, float value) {
        registers[registerIndex] = Float.floatToIntBits(value);
    }

    /**
     * Types 1 and 2 read a register as float bits or as an integer converted to float. Types 16
     * and 32 read four bytes as raw float bits or as an integer converted to float.
     */
    private static final float readFloatOperand(byte[] buffer) {
        byte type = buffer[3];
        float v = 0.0f;
        cursor = 4;
        switch (type) {
            case 1: // float register
                cursor += 1;
                v = readFloatRegister(buffer[4]);
                break;
            case 2: // integer register
                cursor += 1;
                v = registers[buffer[4]];
                break;
            case 16: // ieee 754
                cursor += 4;
                // Assembles the four bytes big-endian into raw float bits.
                int bits = ((buffer[4] << 8 | buffer[5] & 0xff) << 8 | buffer[6] & 0xff) << 8 | buffer[7] & 0xff;
                v = Float.intBitsToFloat(bits);
                break;
            case 32: // integer
                cursor += 4;
                v = readInt(buffer, 4);
                break;
        }
        return v;
    }

    /**
     * Writes only bytes 3-4, the countdown slot of the wait opcode.
     */
    private static void writeShortOperand(byte[] buffer, int v) {
        buffer[3] = (byte) (v >> 8);
        buffer[4] = (byte) v;
    }

    /**
     * Writes big-endian, matching the layout the timed opcodes read back with readInt.
     */
    private static void writeIntOperand(byte[] buffer, int o, int v) {
        buffer[o] = (byte) (v >> 24);
        buffer[o + 1] = (byte) (v >> 16);
        buffer[o + 2] = (byte) (v >> 8);
        buffer[o + 3] = (byte) v;
    }
}
