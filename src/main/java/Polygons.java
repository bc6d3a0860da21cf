/*
 * Loads a polygon mesh from level data and draws it as solid triangles in one colour. readFrom
 * decodes the outline and the triangle index list and sizes every array, and initBounds widens the
 * actor box to cover the vertices. render projects the vertices into screenX and screenY only when
 * transformDirty is set, then adds the camera translation on every frame.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class Polygons
  extends Actor
{
  public static int[] scratchA;
  public static int[] scratchB;
  private int[] screenX;
  private int[] screenY;
  public int[] vertX;
  public int[] vertY;
  private short[] triangleIndices;
  public int vertexCount;
  private int indexCount;
  private int color;
  public short trailer;
  
  public Polygons()
  {
    this.typeId = 2;
  }
  
  public final int readFrom(byte[] data, int offset)
  {
    int pos = super.readFrom(data, offset);
    // The extra slot holds the copy of vertex 0 written after decoding, so only vertexCount-1
    // coordinates are read from the data.
    this.vertexCount = ((short)(data[(pos++)] << 8 | data[(pos++)] & 0xFF)) + 1;
    this.indexCount = ((short)(data[(pos++)] << 8 | data[(pos++)] & 0xFF));
    // Four big-endian bytes packed into one int, converted with Game.toDeviceColor at draw time.
    this.color = ((data[(pos++)] & 0xFF) << 24 | (data[(pos++)] & 0xFF) << 16 | (data[(pos++)] & 0xFF) << 8 | data[(pos++)] & 0xFF);
    this.vertX = new int[this.vertexCount];
    this.vertY = new int[this.vertexCount];
    this.screenX = new int[this.vertexCount];
    this.screenY = new int[this.vertexCount];
    this.triangleIndices = new short[this.indexCount];
    // Both coordinate lists share this byte-width value and each starts from its own 16-bit first
    // value; the indices get a separate width byte.
    byte numDeltaBytes = (byte)data[(pos++)];
    short firstX = (short)(data[(pos++)] << 8 | data[(pos++)] & 0xFF);
    pos = readDeltaInts(this.vertX, this.vertexCount - 1, firstX, data, pos, numDeltaBytes);
    short firstY = (short)(data[(pos++)] << 8 | data[(pos++)] & 0xFF);
    pos = readDeltaInts(this.vertY, this.vertexCount - 1, firstY, data, pos, numDeltaBytes);
    byte numIndexBytes = (byte)data[(pos++)];
    pos = readDeltaShorts(this.triangleIndices, this.indexCount, 0, 1, data, pos, numIndexBytes);
    // close the outline by repeating the first vertex
    this.vertX[(this.vertexCount - 1)] = this.vertX[0];
    this.vertY[(this.vertexCount - 1)] = this.vertY[0];
    // The final 16-bit field; the returned pos points just past it.
    this.trailer = ((short)(data[(pos++)] << 8 | data[(pos++)] & 0xFF));
    initBounds();
    return pos;
  }
  
  public final void initBounds()
  {
    // Starts from the base box and only widens it, so the result covers both the base extent and
    // every vertex.
    super.initBounds();
    for (int i = 0; i < this.vertX.length; i++)
    {
      if (this.vertX[i] < this.minX) {
        this.minX = this.vertX[i];
      }
      if (this.vertX[i] > this.maxX) {
        this.maxX = this.vertX[i];
      }
    }
    for (int i = 0; i < this.vertY.length; i++)
    {
      if (this.vertY[i] < this.minY) {
        this.minY = this.vertY[i];
      }
      if (this.vertY[i] > this.maxY) {
        this.maxY = this.vertY[i];
      }
    }
  }
  
  public final void render(Graphics g, DirectGraphics dg, Transform camera)
  {
    if (this.transformDirty)
    {
      // project the vertices once, without the camera translation
      getWorldTransform(Actor.worldTransform);
      // The translation is zeroed only for the multiply and then restored, leaving the caller's
      // camera unchanged.
      int cox = camera.c;int coy = camera.f;
      camera.c = 0;
      camera.f = 0;
      Transform.multiply(camera, Actor.worldTransform, Transform.scratch);
      camera.c = cox;
      camera.f = coy;
      for (int i = 0; i < this.vertexCount; i++)
      {
        Transform.scratch.transformPoint(this.vertX[i], this.vertY[i]);
        this.screenX[i] = (Transform.resultX >> 16);
        this.screenY[i] = (Transform.resultY >> 16);
      }
      // The cached points are reused until something sets transformDirty again.
      this.transformDirty = false;
    }
    int right = Screen.width - 1;int bottom = Screen.height - 1;
    // The camera translation is added back each frame in whole pixels.
    int offX = camera.c >> 16;int offY = camera.f >> 16;
    g.setColor(Game.toDeviceColor(this.color));
    // indexCount is expected to be a multiple of 3, each group naming one triangle's vertices.
    for (int i = 0; i < this.indexCount; i += 3)
    {
      short i1 = this.triangleIndices[i];short i2 = this.triangleIndices[(i + 1)];short i3 = this.triangleIndices[(i + 2)];
      int sx1 = this.screenX[i1] + offX;int sx2 = this.screenX[i2] + offX;int sx3 = this.screenX[i3] + offX;
      int sy1 = this.screenY[i1] + offY;int sy2 = this.screenY[i2] + offY;int sy3 = this.screenY[i3] + offY;
      // A triangle is skipped only when all three vertices lie past the same screen edge, e.g.
      // every x below 0; one lying off past a corner, with vertices beyond different edges, is
      // still drawn.
      if (((sx1 >= 0) || (sx2 >= 0) || (sx3 >= 0)) && ((sy1 >= 0) || (sy2 >= 0) || (sy3 >= 0)) && ((sx1 <= right) || (sx2 <= right) || (sx3 <= right)) && ((sy1 <= bottom) || (sy2 <= bottom) || (sy3 <= bottom))) {
        g.fillTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
      }
    }
  }
}
