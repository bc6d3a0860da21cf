/*
 * Scene node of kind 2 that fills a flat-coloured triangle mesh. readNode unpacks the vertices and
 * triangle indices, adds a closing copy of vertex 0, and computes the extents. paint caches pixel
 * positions for the vertices with the parent translation left out, and recomputes them only when
 * renderDirty is set. So renderDirty must be set whenever anything other than the parent's
 * translation changes. Each frame it adds the current translation to the cached positions, skips
 * triangles wholly beyond one screen edge, and fills the rest with the tinted fill colour.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class TriangleMesh extends SceneNode {
    private int[] screenX;
    private int[] screenY;
    public int[] vertX;
    public int[] vertY;
    private short[] triangleIndices;
    public int vertexCount;
    private int indexCount;
    public short meshId;
    private int fillColor;
    public static int[] sharedX;
    public static int[] sharedY;

    public TriangleMesh() {
        this.kind = 2;
    }

    public final int readNode(byte[] buf, int off) {
        int i = super.readNode(buf, off);
        // One extra slot is reserved for a duplicate of vertex 0, so the stored count is one less
        // than vertexCount.
        this.vertexCount = ((short) ((buf[i++] << 8) | (buf[i++] & 255))) + 1;
        this.indexCount = (short) ((buf[i++] << 8) | (buf[i++] & 255));
        // Four bytes form the 32-bit fill colour, most significant byte first.
        this.fillColor = ((buf[i++] & 255) << 24) | ((buf[i++] & 255) << 16) | ((buf[i++] & 255) << 8) | (buf[i++] & 255);
        this.vertX = new int[this.vertexCount];
        this.vertY = new int[this.vertexCount];
        this.screenX = new int[this.vertexCount];
        this.screenY = new int[this.vertexCount];
        this.triangleIndices = new short[this.indexCount];
        // Both coordinate arrays share one bit width.
        byte bits = buf[i++];
        // Only vertexCount - 1 values are stored per axis, each as a delta of the given bit width
        // from a signed 16-bit base.
        i = unpackToInts(this.vertX, this.vertexCount - 1, (short) ((buf[i++] << 8) | (buf[i++] & 255)), buf, i, bits);
        i = unpackToInts(this.vertY, this.vertexCount - 1, (short) ((buf[i++] << 8) | (buf[i++] & 255)), buf, i, bits);
        byte indexBits = buf[i++];
        i = unpackToShorts(this.triangleIndices, this.indexCount, 0, buf, i, indexBits);
        // The last slot repeats vertex 0, so the vertex list ends where it starts.
        this.vertX[this.vertexCount - 1] = this.vertX[0];
        this.vertY[this.vertexCount - 1] = this.vertY[0];
        this.meshId = (short) ((buf[i++] << 8) | (buf[i++] & 255));
        resetExtents();
        return i;
    }

    public final void resetExtents() {
        super.resetExtents();
        // The extents cover every vertex, including the duplicate, which cannot widen the box.
        for (int vi = 0; vi < this.vertX.length; vi++) {
            if (this.vertX[vi] < this.minX) {
                this.minX = this.vertX[vi];
            }
            if (this.vertX[vi] > this.maxX) {
                this.maxX = this.vertX[vi];
            }
        }
        int vi2 = 0;
        while (true) {
            if (vi2 >= this.vertY.length) {
                return;
            }
            if (this.vertY[vi2] < this.minY) {
                this.minY = this.vertY[vi2];
            }
            if (this.vertY[vi2] > this.maxY) {
                this.maxY = this.vertY[vi2];
            }
            vi2++;
        }
    }

    public final void paint(Graphics g, DirectGraphics dg, Matrix transform) {
        if (this.renderDirty) {
            // Cache the vertices transformed without the parent translation.
            this.transformInto(SceneNode.tempMatrix);
            int originalTranslateX = transform.tx;
            int originalTranslateY = transform.ty;
            transform.tx = 0;
            transform.ty = 0;
            Matrix.multiplyInto(transform, SceneNode.tempMatrix, Matrix.scratch);
            // transform belongs to the caller, so its translation is put back.
            transform.tx = originalTranslateX;
            transform.ty = originalTranslateY;
            int transformedVertexIndex = 0;
            // The loop covers every vertex, including the closing duplicate.
            while (transformedVertexIndex < this.vertexCount) {
                Matrix.scratch.transformPoint(this.vertX[transformedVertexIndex], this.vertY[transformedVertexIndex]);
                this.screenX[transformedVertexIndex] = Matrix.resultX >> 16;
                this.screenY[transformedVertexIndex] = Matrix.resultY >> 16;
                transformedVertexIndex++;
            }
            this.renderDirty = false;
        }
        int maxScreenX = Clock.screenWidth - 1;
        int maxScreenY = Clock.screenHeight - 1;
        // The translation is added per frame in whole pixels, so moving the parent needs no
        // re-transform of the vertices.
        int translateX = transform.tx >> 16;
        int translateY = transform.ty >> 16;
        g.setColor(GameScreen.tintColor(this.fillColor));
        int baseIndex = 0;
        // Indices are read in triples, so indexCount must be a multiple of 3 and each index must
        // be below vertexCount.
        while (baseIndex < this.indexCount) {
            int firstVertexIndex = this.triangleIndices[baseIndex];
            int secondVertexIndex = this.triangleIndices[baseIndex + 1];
            int thirdVertexIndex = this.triangleIndices[baseIndex + 2];
            int v1X = this.screenX[firstVertexIndex] + translateX;
            int v2X = this.screenX[secondVertexIndex] + translateX;
            int v3X = this.screenX[thirdVertexIndex] + translateX;
            int v1Y = this.screenY[firstVertexIndex] + translateY;
            int v2Y = this.screenY[secondVertexIndex] + translateY;
            int v3Y = this.screenY[thirdVertexIndex] + translateY;
            // Skip triangles lying entirely off one side of the clip area.
            if ((v1X >= 0 || v2X >= 0 || v3X >= 0) && ((v1Y >= 0 || v2Y >= 0 || v3Y >= 0) && ((v1X <= maxScreenX || v2X <= maxScreenX || v3X <= maxScreenX) && (v1Y <= maxScreenY || v2Y <= maxScreenY || v3Y <= maxScreenY)))) {
                // A triangle is culled only when all three vertices pass the same edge: x values
                // -5, -3 and -1 are all below 0 and are skipped, while one crossing a corner is
                // still drawn and clipped by Graphics.
                g.fillTriangle(v1X, v1Y, v2X, v2Y, v3X, v3Y);
            }
            baseIndex += 3;
        }
    }
}
