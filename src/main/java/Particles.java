/*
 * Keeps up to 150 sprite particles in parallel arrays, adding at most one per spawn call and
 * advancing, culling and drawing them all in render. count is the index of the last live particle,
 * -1 when empty, and removal keeps slots 0 to count packed. attach parents the system to an actor
 * with an identity transform. Motion and expiry only happen inside render, so particles freeze
 * when it is not called.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class Particles
  extends Actor
{
  private static boolean initialized = false;
  private int[] lifetimes;
  private int[] xs;
  private int[] ys;
  private int[] vxs;
  private int[] vys;
  private short[] timers;
  private byte[] modes;
  private byte[] sprites;
  private int accelX;
  private int accelY;
  private int windX;
  private int windY;
  private int drag;
  public int count;
  private int capacity;
  private int mode;
  private int[] frameIds;
  private int maxLife;
  private static int[] rotated = new int[2];
  
  /**
   * Most arguments are not read: the arrays are fixed at 150, mode at 7 and maxLife at 2000, and
   * only frames is kept, as the sprite ids that each particle's sprite byte indexes.
   */
  public Particles(int maxCount, int minVx, int minVy, int maxVx, int maxVy, int minLife, int maxLife, int[] frames, int modeVar, int varRange)
  {
    if (!initialized) {
      initialized = true;
    }
    this.lifetimes = new int[150];this.xs = new int[150];this.ys = new int[150];
    this.vxs = new int[150];this.vys = new int[150];this.sprites = new byte[150];
    this.capacity = 150;this.accelX = 0;this.accelY = 0;this.windX = 0;this.windY = 0;this.drag = 0;
    this.count = -1;
    this.mode = 7;
    this.typeId = 11;
    this.frameIds = frames;
    this.maxLife = 2000;
    this.layer = 15;
  }
  
  public final void attach(Actor target)
  {
    setParent(target);
    // 65536 is 1.0 in 16.16, so the local transform is reset to identity before it is copied to
    // the node and bounds are recomputed.
    this.transform.a = 65536;this.transform.b = 0;this.transform.c = 0;
    this.transform.d = 0;this.transform.e = 65536;this.transform.f = 0;
    this.node.setTransform(this.transform);
    initBounds();
  }
  
  public final void spawn(int sminx, int minx, int smaxx, int maxx, int miny, int maxy, int svx, int vx, int vy, int minlife, int maxlife)
  {
    for (int i = 0; i < 1; i++)
    {
      // Math.abs of a remainder gives 0 to range-1, so x falls in minx..maxx inclusive and y in
      // smaxx..miny.
      int x = minx + Math.abs(Game.random.nextInt() % (maxx - minx + 1));
      int y = smaxx + Math.abs(Game.random.nextInt() % (miny - smaxx + 1));
      
      // Lifetime is 2000 give or take up to 332, and with base 0 the spread term is nextInt() % 1,
      // always 0, so the angle is exactly vx.
      int range = 2000;
      int var = 333;
      int base = 0;
      int angleBase = vx;
      int velVariance = svx;
      int velBase = maxy;
      Particles r = this;
      // Adds one particle, or none once count has reached 149 and the arrays are full.
      int n = r.count + 1 + 1 > r.capacity ? r.capacity - r.count - 1 : 1;
      for (int v = 0; v < n; v++)
      {
        int rawAngle = angleBase + Game.random.nextInt() % (base / 2 + 1);
        // Brings the angle into 0..359 provided vx is off by at most one turn; complementAngle is
        // 90 degrees ahead, so its table entry serves as the cosine.
        int angle = rawAngle >= 360 ? rawAngle - 360 : rawAngle;
        angle = angle < 0 ? angle + 360 : angle;
        int complementAngle = angle + 90 >= 360 ? angle - 270 : angle + 90;
        // Speed is maxy, varied by up to svx-1 either way when svx is nonzero; vx uses the sine of
        // the angle and vy the cosine.
        int velocityVar = velVariance != 0 ? velBase + Game.random.nextInt() % velVariance : velBase;
        
        r.count += 1;
        r.lifetimes[r.count] = (var != 0 ? range + Game.random.nextInt() % var : range);
        r.xs[r.count] = x;r.ys[r.count] = y;
        r.vxs[r.count] = (velocityVar * Game.sinTable[angle]);
        r.vys[r.count] = (velocityVar * Game.sinTable[complementAngle]);
        if (r.mode == 0)
        {
          if ((angle >= 35) && (angle <= 90)) {
            r.sprites[r.count] = 2;
          } else if (angle < 35) {
            r.sprites[r.count] = 3;
          } else if (angle > 325) {
            r.sprites[r.count] = 1;
          } else {
            r.sprites[r.count] = 0;
          }
        }
        else if (r.mode == 7)
        {
          // The constructor fixes mode at 7, so every particle's sprite comes from this branch: 0
          // for angles 0 and 180, otherwise 1.
          if ((angleBase != 0) && (angleBase != 180)) {
            r.sprites[r.count] = 1;
          } else {
            r.sprites[r.count] = 0;
          }
        }
        else {
          r.sprites[r.count] = ((byte)Math.abs(Game.random.nextInt() % r.frameIds.length));
        }
      }
    }
  }
  
  public final void render(Graphics g, DirectGraphics dg, Transform camera)
  {
    // Every countdown and integration step below is scaled by this value.
    int framesElapsed = Screen.frameDelta * Screen.timeScale();
    for (int i = 0; i < this.count + 1; i++)
    {
      boolean remove = false;
      this.lifetimes[i] -= framesElapsed;
      if (this.lifetimes[i] > 0)
      {
        if (this.drag != 0)
        {
          // Drag removes drag/16384 of the velocity per elapsed unit, e.g. drag 1638 takes off
          // about 10%.
          this.vxs[i] -= this.vxs[i] * this.drag * framesElapsed >> 14;
          this.vys[i] -= this.vys[i] * this.drag * framesElapsed >> 14;
        }
        this.vxs[i] += this.accelX * framesElapsed;
        this.vys[i] += this.accelY * framesElapsed;
        if ((this.mode == 1) && (this.vys[i] > 0)) {
          this.vys[i] = 0;
        }
        if (this.mode == 4)
        {
          this.timers[i] = ((short)(this.timers[i] - framesElapsed));
          if (this.timers[i] <= 0)
          {
            this.timers[i] = ((short)(300 + Math.abs(Game.random.nextInt() % 200)));
            this.modes[i] = ((byte)(Math.abs(Game.random.nextInt()) & 0x3));
          }
          int rotateAmount = framesElapsed / 2;
          if (this.modes[i] == 1)
          {
            rotateVec(rotateAmount, this.vxs[i], this.vys[i]);
            this.vxs[i] = rotated[0];
            this.vys[i] = rotated[1];
          }
          else if (this.modes[i] == 2)
          {
            rotateVec(359 - rotateAmount, this.vxs[i], this.vys[i]);
            this.vxs[i] = rotated[0];
            this.vys[i] = rotated[1];
          }
        }
        else if (this.mode == 5)
        {
          int rotateAmount = framesElapsed / 5;
          rotateVec(rotateAmount, this.vxs[i], this.vys[i]);
          this.vxs[i] = rotated[0];
          this.vys[i] = rotated[1];
        }
        // Position moves by velocity plus wind times elapsed, divided by 16 through the shift.
        this.xs[i] += (this.vxs[i] + this.windX) * framesElapsed >> 4;
        this.ys[i] += (this.vys[i] + this.windY) * framesElapsed >> 4;
      }
      else
      {
        remove = true;
      }
      if ((this.mode == 1) && (this.ys[i] >= 0)) {
        remove = true;
      }
      if (remove)
      {
        if (i == this.count) {
          this.count -= 1;
        } else {
          // move the last particle into this slot and process the slot again
          this.lifetimes[i] = this.lifetimes[this.count];
          // The moved particle comes from a slot not yet visited this pass, so it is still updated
          // exactly once.
          this.xs[i] = this.xs[this.count];this.ys[i] = this.ys[this.count];
          this.vxs[i] = this.vxs[this.count];this.vys[i] = this.vys[this.count];
          this.sprites[i] = this.sprites[this.count];
          this.count -= 1;i--;
        }
      }
      else
      {
        int n = Screen.frameCount(this.frameIds[this.sprites[i]]);
        // The frame index rises as life runs out: with 4 frames, lifetime 2000 gives 4, clamped to
        // 3 and reversed to 0, while lifetime 400 gives 0, reversed to 3.
        int fi = this.lifetimes[i] * n / this.maxLife;
        if (fi > n - 1) {
          fi = n - 1;
        }
        fi = n - 1 - fi;
        camera.transformPoint(this.xs[i], this.ys[i]);
        Screen.drawFrame(Transform.resultX >> 16, Transform.resultY >> 16, this.frameIds[this.sprites[i]], fi);
      }
    }
  }
  
  /**
   * Rotates (x, y) by angle degrees using the table entry at angle as sine and at angle+90 as
   * cosine, divided by 360; the result goes into the shared static rotated pair, which callers
   * read before the next call.
   */
  private static void rotateVec(int angle, int x, int y)
  {
    int sin = Game.sinTable[(angle % 360)];
    int cos = Game.sinTable[((angle + 90) % 360)];
    rotated[0] = ((x * cos - y * sin) / 360);
    rotated[1] = ((x * sin + y * cos) / 360);
  }
}
