/*
 * Keeps a tree of drawable nodes, each linked to its parent, first child and siblings, with a
 * local 2D affine transform, cached world transforms and a clip box meant to cover the node and
 * its descendants. A tree is built by calling readNode on each record of a byte buffer, then
 * linkNodes on the whole array, which turns stored indices into links and seeds every world
 * transform. Each frame renderScene culls nodes against the screen using the clip boxes that
 * updateExtents leaves, sorts the survivors by layer in a 60-slot static array and calls paint on
 * each. updateCamera steers the static camera after rootNode with a spring-like velocity. The
 * statics, tempMatrix and Matrix.resultX/resultY are shared scratch that any of these calls may
 * overwrite.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public class SceneNode
{
    /**
     * Shared scratch matrix written by linkNodes, updateCamera and renderScene; its contents are
     * valid only until the next of those calls.
     */
    public static final Matrix tempMatrix = new Matrix();
    /**
     * Parent's worldTransform times localTransform, refreshed by updateTransform only while
     * transformDirty is set; worldBox holds its inverse.
     */
    public final Matrix worldTransform;
    public final Matrix localTransform;
    /**
     * Product of the local transforms of every ancestor and this node, built by computeAccumulated
     * without relying on any cached worldTransform; localBox holds its inverse.
     */
    private Matrix accumTransform;
    public final Matrix worldBox;
    public final Matrix localBox;
    private SceneNode parent;
    private SceneNode firstChild;
    private SceneNode nextSibling;
    private SceneNode prevSibling;
    /**
     * Array indices read by readNode and resolved by linkNodes; a negative value means no parent
     * or no previous sibling.
     */
    private short parentIndex;
    private short prevSiblingIndex;
    /**
     * The node's own extents, set empty by resetExtents. The clip fields add the children's boxes,
     * mapped into this node's frame by updateExtents.
     */
    public int minX, minY, maxX, maxY;
    public int clipMinX, clipMinY, clipMaxX, clipMaxY;
    /**
     * flags & 0x1F minus 16, so always in -16..15; renderScene paints higher layers first.
     */
    public byte layer;
    public int flags;
    public boolean transformDirty;
    private boolean extentsDirty;
    public boolean boxDirty;
    public boolean renderDirty;
    /**
     * Taken from serialCounter at construction; defaultNode is built in the static block before
     * any other node, so it takes serial 0 and the next node built gets 1.
     */
    private short serial;
    /**
     * 1 unless a subclass changes it; renderScene skips the screen test for kind 11.
     */
    protected byte kind;
    private static short serialCounter;
    /**
     * Ticks not yet used by updateCamera's fixed 15-tick steps, carried over between frames.
     */
    private static int tickAccum;
    public static final Matrix camera;
    private static Matrix cameraCopy;
    public static final Matrix projection;
    private static Matrix viewMatrix;
    private static Matrix viewInverse;
    public static SceneNode rootNode;
    /**
     * Camera spring state, in camera units per tick. accel and damping are gains scaled so that
     * 16384 stands for 1 per tick; updateCamera applies them once per 15-tick step.
     */
    public static int velocityX;
    public static int velocityY;
    public static int accel;
    public static int damping;
    private static int visibleCount;
    /**
     * Fixed 60-entry buffer of nodes collected by renderScene, cleared at the end of each render.
     */
    private static SceneNode[] visibleNodes;
    protected static SceneNode defaultNode;
    
    public SceneNode() {
        // Every dirty flag starts set so the first update, extents pass and accumulation all
        // recompute from scratch.
        this.transformDirty = true;
        this.extentsDirty = true;
        this.boxDirty = true;
        this.renderDirty = true;
        this.kind = 1;
        this.serial = SceneNode.serialCounter++;
        this.worldTransform = new Matrix();
        this.localTransform = new Matrix();
        this.accumTransform = new Matrix();
        this.worldBox = new Matrix();
        this.localBox = new Matrix();
    }
    
    public final byte getKind() {
        return this.kind;
    }
    
    /**
     * Updates only this node, from the parent's cached worldTransform, so a parent must be updated
     * before its children or the child inherits a stale value. The inverse goes to worldBox.
     */
    public void updateTransform() {
        if (this.transformDirty) {
            if (this.parent != null) {
                Matrix.multiplyInto(this.parent.worldTransform, this.localTransform, this.worldTransform);
            }
            else {
                this.worldTransform.copyFrom(this.localTransform);
            }
            this.worldTransform.invertInto(this.worldBox);
            this.transformDirty = false;
        }
    }
    
    /**
     * Walks this node and its whole subtree, because nextNode(this) never leaves the subtree
     * rooted at this. extentsDirty is not touched; markExtentsDirty covers it.
     */
    public final void markDirty() {
        for (SceneNode node = this; node != null; node = node.nextNode(this)) {
            node.transformDirty = true;
            node.boxDirty = true;
            node.renderDirty = true;
        }
    }
    
    /**
     * Walks up to the tree root. updateExtents returns early on a node whose flag is clear,
     * without visiting its children, so the flag must be set along the whole path from the root.
     */
    public final void markExtentsDirty() {
        for (SceneNode node = this; node != null; node = node.parent) {
            node.extentsDirty = true;
        }
    }
    
    /**
     * Empty by default; subclasses override these hooks.
     */
    public void onAttach(final SceneNode node) {
    }
    
    public void resolveCollisions(final SceneNode root) {
    }
    
    /**
     * renderScene calls this with viewMatrix, whose translation is rounded down to whole 16.16
     * units.
     */
    public void paint(final Graphics graphics, final DirectGraphics directGraphics, final Matrix view) {
    }
    
    /**
     * hasAncestor skips the node itself, so the separate parent == this test is what stops
     * self-attachment; both checks keep the tree free of cycles. The node is pushed at the head of
     * the child list, so the newest child is visited first. No dirty flags are set here.
     */
    public final void attachTo(final SceneNode parent) {
        if (parent.hasAncestor(this)) {
            throw new IllegalArgumentException();
        }
        if (parent == this) {
            throw new IllegalArgumentException();
        }
        this.detach();
        this.nextSibling = parent.firstChild;
        if (this.nextSibling != null) {
            this.nextSibling.prevSibling = this;
        }
        this.parent = parent;
        this.parent.firstChild = this;
    }
    
    /**
     * Does nothing when there is no parent. The head of a child list has no prevSibling, so the
     * parent's firstChild link must move to the next sibling instead.
     */
    public final void detach() {
        if (this.parent != null) {
            if (this.parent.firstChild == this) {
                this.parent.firstChild = this.nextSibling;
                if (this.nextSibling != null) {
                    this.nextSibling.prevSibling = null;
                }
            }
            else {
                if (this.prevSibling != null) {
                    this.prevSibling.nextSibling = this.nextSibling;
                }
                if (this.nextSibling != null) {
                    this.nextSibling.prevSibling = this.prevSibling;
                }
            }
            this.parent = null;
            this.nextSibling = null;
            this.prevSibling = null;
        }
    }
    
    /**
     * Recomputes the accumulated transform only when boxDirty is set, which markDirty and
     * linkNodes do, then copies it into target.
     */
    public final void transformInto(final Matrix target) {
        if (this.boxDirty) {
            this.computeAccumulated();
        }
        target.copyFrom(this.accumTransform);
    }
    
    /**
     * Each ancestor's local transform is multiplied on the left. For a chain R to A to this node
     * the result is R.local * A.local * this.local, walking up the parent links.
     */
    public final void computeAccumulated() {
        this.accumTransform.copyFrom(this.localTransform);
        for (SceneNode ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
            Matrix.multiplyInto(ancestor.localTransform, this.accumTransform, this.accumTransform);
        }
        this.accumTransform.invertInto(this.localBox);
        this.boxDirty = false;
    }
    
    /**
     * Checks strict ancestors only; a node is not its own ancestor.
     */
    public final boolean hasAncestor(final SceneNode node) {
        for (SceneNode ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
            if (node == ancestor) {
                return true;
            }
        }
        return false;
    }
    
    // Depth-first successor within the subtree rooted at root.
    public final SceneNode nextNode(final SceneNode root) {
        if (root == null) {
            return null;
        }
        if (this.firstChild != null) {
            return this.firstChild;
        }
        if (this == root) {
            return null;
        }
        if (this.nextSibling != null) {
            return this.nextSibling;
        }
        for (SceneNode ancestor = this.parent; ancestor != null && ancestor != root; ancestor = ancestor.parent) {
            if (ancestor.nextSibling != null) {
                return ancestor.nextSibling;
            }
        }
        return null;
    }
    
    /**
     * Like nextNode but never descends into this node's children; renderScene uses it to skip a
     * whole culled subtree.
     */
    public final SceneNode nextSkippingChildren(final SceneNode root) {
        if (root == null) {
            return null;
        }
        if (this == root) {
            return null;
        }
        if (this.nextSibling != null) {
            return this.nextSibling;
        }
        for (SceneNode ancestor = this.parent; ancestor != null && ancestor != root; ancestor = ancestor.parent) {
            if (ancestor.nextSibling != null) {
                return ancestor.nextSibling;
            }
        }
        return null;
    }
    
    public final short getSerial() {
        return this.serial;
    }
    
    public final void setSerial(final short serial) {
        this.serial = serial;
    }
    
    /**
     * Preorder search of this subtree. It returns the first match in traversal order when serials
     * repeat, and null when none matches.
     */
    public final SceneNode findBySerial(final short target) {
        SceneNode node;
        for (node = this; node != null && node.serial != target; node = node.nextNode(this)) {}
        return node;
    }
    
    public final SceneNode getRoot() {
        SceneNode node;
        for (node = this; node.parent != null; node = node.parent) {}
        return node;
    }
    
    public void resetExtents() {
        // An empty box (min above max), so the first point compared against it replaces both
        // bounds.
        this.minX = Integer.MAX_VALUE;
        this.minY = Integer.MAX_VALUE;
        this.maxX = Integer.MIN_VALUE;
        this.maxY = Integer.MIN_VALUE;
    }
    
    // Grows the clip box by each child's transformed clip corners.
    public final void updateExtents() {
        // Starts from the node's own extents. Each child is refreshed first through the recursion,
        // then the four corners of its clip box are mapped through its local transform into this
        // frame and folded in. All four corners are needed because a rotated box's hull is not
        // given by two. For a pure translation by (tx, ty), a child box simply shifts by that
        // amount.
        if (this.extentsDirty) {
            this.clipMinX = this.minX;
            this.clipMinY = this.minY;
            this.clipMaxX = this.maxX;
            this.clipMaxY = this.maxY;
            for (SceneNode child = this.firstChild; child != null; child = child.nextSibling) {
                child.updateExtents();
                child.localTransform.transformPoint(child.clipMinX, child.clipMinY);
                if (Matrix.resultX < this.clipMinX) {
                    this.clipMinX = Matrix.resultX;
                }
                if (Matrix.resultY < this.clipMinY) {
                    this.clipMinY = Matrix.resultY;
                }
                if (Matrix.resultX > this.clipMaxX) {
                    this.clipMaxX = Matrix.resultX;
                }
                if (Matrix.resultY > this.clipMaxY) {
                    this.clipMaxY = Matrix.resultY;
                }
                child.localTransform.transformPoint(child.clipMinX, child.clipMaxY);
                if (Matrix.resultX < this.clipMinX) {
                    this.clipMinX = Matrix.resultX;
                }
                if (Matrix.resultY < this.clipMinY) {
                    this.clipMinY = Matrix.resultY;
                }
                if (Matrix.resultX > this.clipMaxX) {
                    this.clipMaxX = Matrix.resultX;
                }
                if (Matrix.resultY > this.clipMaxY) {
                    this.clipMaxY = Matrix.resultY;
                }
                child.localTransform.transformPoint(child.clipMaxX, child.clipMaxY);
                if (Matrix.resultX < this.clipMinX) {
                    this.clipMinX = Matrix.resultX;
                }
                if (Matrix.resultY < this.clipMinY) {
                    this.clipMinY = Matrix.resultY;
                }
                if (Matrix.resultX > this.clipMaxX) {
                    this.clipMaxX = Matrix.resultX;
                }
                if (Matrix.resultY > this.clipMaxY) {
                    this.clipMaxY = Matrix.resultY;
                }
                child.localTransform.transformPoint(child.clipMaxX, child.clipMinY);
                if (Matrix.resultX < this.clipMinX) {
                    this.clipMinX = Matrix.resultX;
                }
                if (Matrix.resultY < this.clipMinY) {
                    this.clipMinY = Matrix.resultY;
                }
                if (Matrix.resultX > this.clipMaxX) {
                    this.clipMaxX = Matrix.resultX;
                }
                if (Matrix.resultY > this.clipMaxY) {
                    this.clipMaxY = Matrix.resultY;
                }
            }
            this.extentsDirty = false;
        }
    }
    
    public int readNode(final byte[] data, int offset) {
        // Record layout: parent index (2 bytes), previous sibling index (2), mask byte (1),
        // transform data that depends on the mask, then a 4-byte flags word. Every value is
        // big-endian.
        this.parentIndex = readShort(data, offset);
        offset += 2;
        this.prevSiblingIndex = readShort(data, offset);
        offset += 2;
        final byte mask = data[offset];
        ++offset;
        // With all three mask bits set, a full matrix of six 4-byte ints follows: 24 bytes. A
        // record with mask 0x7 is therefore 2+2+1+24+4 = 33 bytes long.
        if ((mask & 0x7) == 0x7) {
            this.localTransform.m00 = readInt(data, offset);
            offset += 4;
            this.localTransform.m01 = readInt(data, offset);
            offset += 4;
            this.localTransform.tx = readInt(data, offset);
            offset += 4;
            this.localTransform.m10 = readInt(data, offset);
            offset += 4;
            this.localTransform.m11 = readInt(data, offset);
            offset += 4;
            this.localTransform.ty = readInt(data, offset);
            offset += 4;
        }
        else {
            // Translation is stored as whole units and shifted into 16.16. A record with mask 0x1
            // is 2+2+1+4+4 = 13 bytes long.
            if ((mask & 0x1) > 0) {
                this.localTransform.tx = readShort(data, offset) << 16;
                offset += 2;
                this.localTransform.ty = readShort(data, offset) << 16;
                offset += 2;
            }
            // The stored int is a 16.16 value turned into a float angle for setRotation.
            if ((mask & 0x2) > 0) {
                this.localTransform.setRotation(readInt(data, offset) / 65536.0f);
                offset += 4;
            }
            // Read after the rotation, so with mask 0x6 these scale values overwrite the diagonal
            // that setRotation just set. Fields not named by the mask keep their previous values.
            if ((mask & 0x4) > 0) {
                this.localTransform.m00 = readInt(data, offset);
                offset += 4;
                this.localTransform.m11 = readInt(data, offset);
                offset += 4;
            }
        }
        this.flags = readInt(data, offset);
        // Example: flags ending in 0x13 give 19 - 16 = 3.
        this.layer = (byte)((this.flags & 0x1F) - 16);
        // Seeds the world transform with the local one; linkNodes later replaces it with the full
        // chain product.
        this.worldTransform.m00 = this.localTransform.m00;
        this.worldTransform.m01 = this.localTransform.m01;
        this.worldTransform.tx = this.localTransform.tx;
        this.worldTransform.m10 = this.localTransform.m10;
        this.worldTransform.m11 = this.localTransform.m11;
        this.worldTransform.ty = this.localTransform.ty;
        offset += 4;
        // Offset just past the record, where the next readNode call starts.
        return offset;
    }
    
    public static void linkNodes(final SceneNode[] nodes) {
        for (int i = 0; i < nodes.length; ++i) {
            SceneNode node;
            // firstChild becomes the lowest-indexed node naming that parent. The records must
            // therefore list the head of each sibling chain before its siblings, or the list would
            // start mid-chain.
            if ((node = nodes[i]).parentIndex >= 0) {
                final SceneNode parent = nodes[node.parentIndex];
                node.parent = parent;
                if (parent.firstChild == null) {
                    parent.firstChild = node;
                }
            }
            if (node.prevSiblingIndex >= 0) {
                final SceneNode prevSibling = nodes[node.prevSiblingIndex];
                node.prevSibling = prevSibling;
                prevSibling.nextSibling = node;
            }
        }
        // Runs only after every link exists, because computeAccumulated walks parent links. Node
        // order does not matter here, since no cached ancestor value is read. transformInto then
        // only copies, as boxDirty was just cleared. transformDirty stays set, so a later
        // updateTransform recomputes from the parent.
        for (int j = 0; j < nodes.length; ++j) {
            nodes[j].transformDirty = true;
            nodes[j].extentsDirty = true;
            nodes[j].boxDirty = true;
            nodes[j].computeAccumulated();
            nodes[j].transformInto(SceneNode.tempMatrix);
            nodes[j].worldTransform.copyFrom(SceneNode.tempMatrix);
            nodes[j].worldTransform.invertInto(nodes[j].worldBox);
        }
    }
    
    public static final short readShort(final byte[] data, final int offset) {
        // Big-endian signed 16-bit value; bytes 0xFF 0xFE give -2.
        return (short)(data[offset] << 8 | (data[offset + 1] & 0xFF));
    }
    
    public static final int readInt(final byte[] data, final int offset) {
        // Big-endian 32-bit value; bytes 0x00 0x01 0x00 0x00 give 65536, which is 1.0 in the 16.16
        // form used elsewhere here.
        return (int)((((0L | data[offset]) << 8 | data[offset + 1] & 0xFF) << 8 | data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF);
    }
    
    // Unpacks signed values of the given bit width, adds bias and stores them as 16.16 fixed point.
    public static int unpackToInts(final int[] out, final int count, final int bias, final byte[] data, int offset, final int bits) {
        // Bits are packed least significant first. A count of 0 reads nothing and returns offset
        // unchanged.
        int buffer = 0;
        int bufferedBits = 0;
        int written = 0;
        final int signBit = 1 << bits - 1;
        final int valueMask = (1 << bits) - 1;
        while (written < count) {
            // Java bytes are signed, so the shift can carry sign bits above the buffered bits; the
            // next mask clears them. The loop drains the buffer below bits before each read, so
            // bufferedBits never exceeds bits + 7. That keeps the masks valid for widths up to 24.
            buffer |= data[offset++] << bufferedBits;
            bufferedBits += 8;
            buffer &= (1 << bufferedBits) - 1;
            while (bufferedBits >= bits) {
                int value = buffer & valueMask;
                // Sign-extends a field whose top bit is set. With bits = 4, byte 0x3E yields 0xE
                // (-2) and then 0x3 (3); with bias 1 they are stored as 0 - 1 << 16 and 4 << 16.
                if ((value & signBit) > 0) {
                    value |= ~valueMask;
                }
                // One byte may hold more fields than are still wanted; the extras and any leftover
                // bits of the last byte are dropped.
                if (written < count) {
                    // Addition binds tighter than the shift, so the bias is added before
                    // conversion to 16.16.
                    out[written++] = value + bias << 16;
                }
                bufferedBits -= bits;
                buffer >>>= bits;
            }
        }
        // Offset of the first byte not consumed.
        return offset;
    }
    
    // Unpacks signed values of the given bit width and adds bias.
    public static int unpackToShorts(final short[] out, final int count, final int bias, final byte[] data, int offset, final int bits) {
        int buffer = 0;
        int bufferedBits = 0;
        int written = 0;
        final int signBit = 1 << bits - 1;
        final int valueMask = (1 << bits) - 1;
        while (written < count) {
            // Same bit reader as unpackToInts, except each biased value is cut to a short instead
            // of being shifted into 16.16.
            buffer |= data[offset++] << bufferedBits;
            bufferedBits += 8;
            buffer &= (1 << bufferedBits) - 1;
            while (bufferedBits >= bits) {
                int value = buffer & valueMask;
                if ((value & signBit) > 0) {
                    value |= ~valueMask;
                }
                if (written < count) {
                    out[written++] = (short)(value + bias);
                }
                bufferedBits -= bits;
                buffer >>>= bits;
            }
        }
        return offset;
    }
    
    // Separating-axis test of segment (ax0, ay0)-(ax1, ay1) against box (bx0, by0)-(bx1, by1).
    public static final boolean obbOverlap(final int ax0, final int ay0, final int ax1, final int ay1, final int bx0, final int by0, final int bx1, final int by1) {
        // Works in doubled units: the centre differences are sums of both endpoints, and widths
        // are full extents, so no halving is needed. Longs hold the products in the third test.
        // The box needs bx0 <= bx1 and by0 <= by1. Example: segment (0,0)-(10,0) against box
        // (20,-1)-(22,1) gives |centerDx| = 32 > 2 + 10, so the result is false.
        final long boxWidth = bx1 - bx0;
        final long boxHeight = by1 - by0;
        final long dx = ax1 - ax0;
        final long dy = ay1 - ay0;
        final long centerDx = ax0 + ax1 - bx0 - bx1;
        final long centerDy = ay0 + ay1 - by0 - by1;
        final long absDx = (dx > 0L) ? dx : (-dx);
        if (((centerDx > 0L) ? centerDx : (-centerDx)) > boxWidth + absDx) {
            return false;
        }
        final long absDy = (dy > 0L) ? dy : (-dy);
        if (((centerDy > 0L) ? centerDy : (-centerDy)) > boxHeight + absDy) {
            return false;
        }
        // Cross product of the centre offset with the segment direction, compared with the box's
        // projection onto the segment's normal.
        final long cross = centerDx * dy - centerDy * dx;
        if (((cross > 0L) ? cross : (-cross)) > boxWidth * absDy + boxHeight * absDx) {
            return false;
        }
        return true;
    }
    
    public static final boolean rectsIntersect(final int minX1, final int minY1, final int maxX1, final int maxY1, final int minX2, final int minY2, final int maxX2, final int maxY2) {
        // Bounds are inclusive, so rectangles that only touch count as intersecting.
        return maxX1 >= minX2 && minX1 <= maxX2 && maxY1 >= minY2 && minY1 <= maxY2;
    }
    
    public static boolean pointInRect(final int x, final int y, final int minX, final int minY, final int maxX, final int maxY) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }
    
    public static void resetScene() {
        // Velocity is cleared here because a snap in updateCamera moves the camera without
        // touching it.
        velocityX = 0;
        velocityY = 0;
        updateCamera(true);
    }
    
    // Moves the camera towards a point ahead of the root node, in fixed steps of 15 ticks.
    public static void updateCamera(final boolean snap) {
        final int frameTicks = Clock.frameDelta;
        int stepX = 0;
        int stepY = 0;
        SceneNode.rootNode.transformInto(SceneNode.tempMatrix);
        // With zero frame ticks there is no lead, and tickAccum does not grow, so no step runs.
        // The per-tick step compares the fresh accumulated position with the cached worldTransform
        // translation, which updateTransform refreshes only while transformDirty is set.
        if (frameTicks != 0) {
            stepX = (SceneNode.tempMatrix.tx - SceneNode.rootNode.worldTransform.tx) / frameTicks;
            stepY = (SceneNode.tempMatrix.ty - SceneNode.rootNode.worldTransform.ty) / frameTicks;
        }
        // The lead covers 128 ticks of that motion, with the y sign flipped like a screen vector;
        // the inverse projection below turns it into world units, as it does the offset.
        final int leadX = stepX << 7;
        final int leadY = -stepY << 7;
        final int tx = SceneNode.tempMatrix.tx;
        final int ty = SceneNode.tempMatrix.ty;
        // Offset of a fifth of the screen height, in 16.16 screen units; a 320-pixel screen gives
        // -64 << 16.
        final int offsetY = -Clock.screenHeight / 5 << 16;
        SceneNode.projection.invertInto(Matrix.scratch);
        Matrix.scratch.transformVector(0, offsetY);
        final int offsetWorldX = Matrix.resultX;
        final int offsetWorldY = Matrix.resultY;
        Matrix.scratch.transformVector(leadX, leadY);
        final int targetX = tx + offsetWorldX + Matrix.resultX;
        final int targetY = ty + offsetWorldY + Matrix.resultY;
        if (snap) {
            SceneNode.camera.tx = targetX;
            SceneNode.camera.ty = targetY;
            return;
        }
        int errorX = targetX - SceneNode.camera.tx;
        int errorY = targetY - SceneNode.camera.ty;
        // Dead zone: errors under 327680, which is 5 << 16, are ignored so the camera settles
        // instead of jittering.
        if (Math.abs(errorX) < 327680) {
            errorX = 0;
        }
        if (Math.abs(errorY) < 327680) {
            errorY = 0;
        }
        // Error is fixed before the loop, so every step in one call pulls toward the same target.
        SceneNode.tickAccum += frameTicks;
        while (SceneNode.tickAccum >= 15) {
            // Position moves with the old velocity before the velocity is updated. Example: accel
            // 64 and an error of 10 << 16 add (15 * 64 * 10240) >> 14 = 600 to the velocity per
            // step. Damping d removes 15 * d / 16384 of the velocity per step.
            SceneNode.camera.tx += SceneNode.velocityX * 15;
            SceneNode.camera.ty += SceneNode.velocityY * 15;
            SceneNode.velocityX += 15 * SceneNode.accel * (errorX >> 6) >> 14;
            SceneNode.velocityY += 15 * SceneNode.accel * (errorY >> 6) >> 14;
            SceneNode.velocityX -= 15 * SceneNode.damping * SceneNode.velocityX >> 14;
            SceneNode.velocityY -= 15 * SceneNode.damping * SceneNode.velocityY >> 14;
            SceneNode.tickAccum -= 15;
        }
    }
    
    // Collects nodes whose bounds meet the screen, sorts them by layer and paints them.
    public static void renderScene(final SceneNode root, final Graphics graphics, final DirectGraphics directGraphics) {
        // View = projection * inverse(camera).
        SceneNode.camera.invertInto(SceneNode.cameraCopy);
        Matrix.multiplyInto(SceneNode.projection, SceneNode.cameraCopy, SceneNode.viewMatrix);
        // The arithmetic shifts round the translation down to a whole 16.16 unit, so 3.5 becomes
        // 3.0 and -0.5 becomes -1.0. The screen bounds below are computed from this rounded view.
        SceneNode.viewMatrix.tx >>= 16;
        SceneNode.viewMatrix.tx <<= 16;
        SceneNode.viewMatrix.ty >>= 16;
        SceneNode.viewMatrix.ty <<= 16;
        // Maps two opposite screen corners back into world space. Min and max are then taken
        // because the negated y scale makes the corners come back in swapped order.
        SceneNode.viewMatrix.invertInto(SceneNode.viewInverse);
        SceneNode.viewInverse.transformPoint(0, 0);
        final int cornerX0 = Matrix.resultX;
        final int cornerY0 = Matrix.resultY;
        SceneNode.viewInverse.transformPoint(Clock.screenWidth << 16, Clock.screenHeight << 16);
        final int cornerX1 = Matrix.resultX;
        final int cornerY1 = Matrix.resultY;
        final int viewMaxX = (cornerX0 > cornerX1) ? cornerX0 : cornerX1;
        final int viewMinX = (cornerX0 > cornerX1) ? cornerX1 : cornerX0;
        final int viewMaxY = (cornerY0 > cornerY1) ? cornerY0 : cornerY1;
        final int viewMinY = (cornerY0 > cornerY1) ? cornerY1 : cornerY0;
        SceneNode.visibleCount = 0;
        SceneNode node = root;
        while (node != null) {
            // World-space box of the node's clip box, built from all four transformed corners.
            node.transformInto(SceneNode.tempMatrix);
            SceneNode.tempMatrix.transformPoint(node.clipMinX, node.clipMinY);
            int boundsMinX = Matrix.resultX;
            int boundsMinY = Matrix.resultY;
            int boundsMaxX = Matrix.resultX;
            int boundsMaxY = Matrix.resultY;
            SceneNode.tempMatrix.transformPoint(node.clipMinX, node.clipMaxY);
            if (Matrix.resultX < boundsMinX) {
                boundsMinX = Matrix.resultX;
            }
            if (Matrix.resultY < boundsMinY) {
                boundsMinY = Matrix.resultY;
            }
            if (Matrix.resultX > boundsMaxX) {
                boundsMaxX = Matrix.resultX;
            }
            if (Matrix.resultY > boundsMaxY) {
                boundsMaxY = Matrix.resultY;
            }
            SceneNode.tempMatrix.transformPoint(node.clipMaxX, node.clipMaxY);
            if (Matrix.resultX < boundsMinX) {
                boundsMinX = Matrix.resultX;
            }
            if (Matrix.resultY < boundsMinY) {
                boundsMinY = Matrix.resultY;
            }
            if (Matrix.resultX > boundsMaxX) {
                boundsMaxX = Matrix.resultX;
            }
            if (Matrix.resultY > boundsMaxY) {
                boundsMaxY = Matrix.resultY;
            }
            SceneNode.tempMatrix.transformPoint(node.clipMaxX, node.clipMinY);
            if (Matrix.resultX < boundsMinX) {
                boundsMinX = Matrix.resultX;
            }
            if (Matrix.resultY < boundsMinY) {
                boundsMinY = Matrix.resultY;
            }
            if (Matrix.resultX > boundsMaxX) {
                boundsMaxX = Matrix.resultX;
            }
            if (Matrix.resultY > boundsMaxY) {
                boundsMaxY = Matrix.resultY;
            }
            if (node.kind != 11) {
                if (!rectsIntersect(boundsMinX, boundsMinY, boundsMaxX, boundsMaxY, viewMinX, viewMinY, viewMaxX, viewMaxY)) {
                    // The clip box covers all descendants once updateExtents has run, so a box off
                    // screen drops the whole subtree.
                    node = node.nextSkippingChildren(root);
                    continue;
                }
            }
            // Nodes flagged 0x80 are not painted, but their children are still visited.
            if ((node.flags & 0x80) > 0) {
                node = node.nextNode(root);
                continue;
            }
            SceneNode.visibleNodes[SceneNode.visibleCount++] = node;
            node = node.nextNode(root);
        }
        final SceneNode[] nodes = SceneNode.visibleNodes;
        // Two nodes need only a single swap; larger sets are sorted. The result puts higher layers
        // first.
        if (nodes != null && visibleCount > 1) {
            if (visibleCount == 2) {
                if (nodes[0].layer < nodes[1].layer) {
                    final SceneNode swap = nodes[0];
                    nodes[0] = nodes[1];
                    nodes[1] = swap;
                }
            }
            else {
                sortByLayer(nodes, 0, visibleCount - 1);
            }
        }
        for (int i = 0; i < SceneNode.visibleCount; ++i) {
            SceneNode.visibleNodes[i].paint(graphics, directGraphics, SceneNode.viewMatrix);
        }
        // Clears count and slots so nodes are not referenced after the frame.
        SceneNode.visibleCount = 0;
        for (int j = 0; j < SceneNode.visibleNodes.length; ++j) {
            SceneNode.visibleNodes[j] = null;
        }
    }
    
    // Quicksort by descending layer.
    private static final void sortByLayer(final SceneNode[] nodes, int low, final int high) {
        // Lomuto partition: nodes with a layer above the pivot move to the front, then the pivot
        // sits just after them. Recursion covers the left part while the loop handles the right.
        // Equal layers may change relative order. Example: layers [1,3,2] become [3,2,1].
        while (low < high) {
            final SceneNode pivot = nodes[high];
            int last = low - 1;
            for (int j = low; j < high; ++j) {
                if (pivot.layer < nodes[j].layer) {
                    ++last;
                    final SceneNode swap = nodes[last];
                    nodes[last] = nodes[j];
                    nodes[j] = swap;
                }
            }
            nodes[high] = nodes[last + 1];
            nodes[last + 1] = pivot;
            final int pivotIndex = last + 1;
            sortByLayer(nodes, low, pivotIndex - 1);
            low = pivotIndex + 1;
        }
    }
    
    static {
        // Runs at class load and reads Clock.screenWidth, so Clock's screen size must be set
        // before SceneNode is first used.
        SceneNode.tickAccum = 0;
        camera = new Matrix();
        SceneNode.cameraCopy = new Matrix();
        projection = new Matrix();
        SceneNode.viewMatrix = new Matrix();
        SceneNode.viewInverse = new Matrix();
        SceneNode.visibleCount = 0;
        SceneNode.visibleNodes = new SceneNode[60];
        SceneNode.defaultNode = new SceneNode();
        // The negative y scale flips y between world and screen; screens narrower than 200 pixels
        // get the smaller scale.
        SceneNode.projection.m00 = 43266;
        SceneNode.projection.m11 = -43266;
        if (Clock.screenWidth < 200) {
            SceneNode.projection.m00 = 22306;
            SceneNode.projection.m11 = -22306;
        }
    }
}
