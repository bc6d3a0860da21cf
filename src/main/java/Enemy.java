/*
 * Drives a map enemy whose behaviour is picked by its kind byte: kinds 0 to 2 patrol between two
 * endpoints read from level data, kind 3 repeatedly charges at an earlier player position, and
 * kind 2 also rises and sinks on a timed cycle. readFrom decodes the endpoints and resets the
 * timers, update moves the enemy each frame and runs its countdowns, think and hitPlayer react by
 * adding forces to Game.player, and render draws the sprite for the kind. Positions are 16.16
 * fixed point, and update and think both do nothing on level 13 while Flags.values[8] is 5.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class Enemy
  extends Actor
{
  /**
   * Indexes speeds, baseSpeeds and rangeSpeeds, so it must be 0 to 3.
   */
  byte kind;
  /**
   * Endpoints A and B, stored absolute by adding the loaded offsets to the spawn position; for
   * kind 3, A instead holds the player position recorded for the next charge and B the current
   * charge target.
   */
  private int pathAx;
  private int pathAy;
  private int pathBx;
  private int pathBy;
  /**
   * Spawn point of kind 3, which think sends it back to.
   */
  private int homeX;
  private int homeY;
  /**
   * 0 while heading for endpoint A, 1 while heading for B; update flips it on arrival.
   */
  private byte pathIndex;
  private boolean facingRight;
  /**
   * Counted down by frameDelta in update; the contact reactions in think and hitPlayer only fire
   * once it is back at zero.
   */
  private int cooldown;
  /**
   * Kind 2 only: time left before state toggles.
   */
  private int phaseTimer;
  /**
   * Kind 2 progress, counted up to phaseLength in phase 1 and back down in phase 2; render maps it
   * to a 0 to 31 pixel vertical offset.
   */
  int phaseProgress;
  int phaseLength;
  /**
   * Kind 2 phase: 1 while phaseProgress grows, 2 while it shrinks, 0 once it is back at zero.
   */
  private byte phase;
  boolean retreating;
  /**
   * Only kind 2 ever leaves state 1; state 0 lasts 5000 and is the only state in which kind 2
   * moves or gets the strong push in hitPlayer.
   */
  byte state;
  /**
   * Delay between kind 3 charges; twice this times speeds[3] also sets the minimum charge length.
   */
  private static int chargeTime = 2000;
  
  /**
   * Per-kind movement per unit of frameDelta, in 16.16 units.
   */
  private static int[] speeds = { 6000, 4000, 4000, 10000 };
  /**
   * Read only by initBounds, together with rangeSpeeds, as the per-kind box height and width in
   * pixels.
   */
  private static int[] baseSpeeds = { 100, 50, 80, 150 };
  private static int[] rangeSpeeds = { 50, 100, 100, 150 };
  
  public Enemy()
  {
    this.typeId = 10;
  }
  
  /**
   * Returns the offset just past the kind byte, 9 bytes beyond the end of the base actor record.
   */
  public final int readFrom(byte[] data, int offset)
  {
    int pos = super.readFrom(data, offset);
    // Each endpoint is a big-endian signed 16-bit pixel offset; shifting by 16 makes it 16.16,
    // e.g. bytes 0x00 0x0A place the point 10 px right of spawn.
    this.pathAx = ((data[(pos++)] << 8 | data[(pos++)] & 0xFF) << 16) + this.transform.c;
    this.pathAy = ((data[(pos++)] << 8 | data[(pos++)] & 0xFF) << 16) + this.transform.f;
    this.pathBx = ((data[(pos++)] << 8 | data[(pos++)] & 0xFF) << 16) + this.transform.c;
    this.pathBy = ((data[(pos++)] << 8 | data[(pos++)] & 0xFF) << 16) + this.transform.f;
    this.kind = data[(pos++)];
    this.pathIndex = 0;
    this.cooldown = 0;
    this.phaseProgress = 0;
    this.facingRight = false;
    if (this.pathAx < this.pathBx) {
      this.facingRight = true;
    }
    this.state = 1;
    this.phaseTimer = 2000;
    this.phase = 1;
    this.phaseLength = 800;
    this.retreating = false;
    // Kind 3 waits one full chargeTime at spawn, with both endpoints collapsed onto it so the
    // first countdown targets home.
    if (this.kind == 3)
    {
      this.cooldown = chargeTime;
      this.homeX = this.transform.c;
      this.homeY = this.transform.f;
      this.pathBx = (this.pathAx = this.homeX);
      this.pathBy = (this.pathAy = this.homeY);
    }
    return pos;
  }
  
  public final void initBounds()
  {
    // The box is centred horizontally and runs from 0 to baseSpeeds on y: kind 0 gets x from -25
    // to 25 px and y from 0 to 100 px, since 50 << 15 is 25 px in 16.16.
    this.minX = (-rangeSpeeds[this.kind] << 15);
    this.maxX = (rangeSpeeds[this.kind] << 15);
    this.minY = 0;
    this.maxY = (baseSpeeds[this.kind] << 16);
  }
  
  public final void hitPlayer()
  {
    // The push sign is chosen from the enemy's world x, so the player is always driven away from
    // it, and zeroing velocity leaves only the added force.
    getWorldTransform(Actor.worldTransform);
    int ex = Actor.worldTransform.c;
    int px = Game.player.transform.c;
    // The strong push needs an expired cooldown plus state 0 and phase 1, which only kind 2
    // reaches, and it restarts a 500 cooldown.
    if ((this.cooldown <= 0) && (this.state == 0) && (this.phase == 1))
    {
      this.cooldown = 500;
      if (ex < px)
      {
        Game.player.forceX += 200.0F;
        Game.player.forceY += 400.0F;
      }
      else
      {
        Game.player.forceX += -200.0F;
        Game.player.forceY += 400.0F;
      }
      Game.player.velocityX = 0.0F;
      Game.player.velocityY = 0.0F;
    }
    else if (this.state == 1)
    {
      // This weaker 100 push ignores the cooldown, so it applies on every call while state is 1.
      if (ex < px) {
        Game.player.forceX += 100.0F;
      } else {
        Game.player.forceX += -100.0F;
      }
      Game.player.velocityX = 0.0F;
      Game.player.velocityY = 0.0F;
    }
  }
  
  public final void think()
  {
    if ((Game.level == 13) && (Flags.values[8] == 5)) {
      return;
    }
    switch (this.kind)
    {
    case 0: 
      // Kind 0 shoves the player 500 away horizontally, at most once per 500 of cooldown.
      if (this.cooldown <= 0)
      {
        getWorldTransform(Actor.worldTransform);
        if (Actor.worldTransform.c < Game.player.transform.c) {
          Game.player.forceX += 500.0F;
        } else {
          Game.player.forceX += -500.0F;
        }
        Game.player.velocityX = 0.0F;
        Game.player.velocityY = 0.0F;
        this.cooldown = 500;
      }
      return;
    case 1: 
      // Kind 1 fires a shot while the player's mode is 1 and otherwise sets Flags.values[0].
      if (Game.player.mode == 1) {
        fireShot();
      } else {
        Flags.values[0] = 1;
      }
      return;
    case 2: 
      // Kind 2 starts a short 200-long rise only when fully idle in state 0; entering phase 1
      // makes hitPlayer's strong push possible.
      if ((this.cooldown <= 0) && (this.state == 0) && (this.phase == 0))
      {
        this.phaseProgress = 0;
        this.phase = 1;
        this.phaseLength = 200;
      }
      return;
    case 3: 
      // Kind 3 is snapped back to spawn with both endpoints collapsed there, so its next charge
      // starts from home.
      Flags.values[0] = 1;
      this.transform.c = this.homeX;
      this.transform.f = this.homeY;
      this.pathBx = (this.pathAx = this.homeX);
      this.pathBy = (this.pathAy = this.homeY);
      break;
    }
  }
  
  private void fireShot()
  {
    // updateTransform runs after the new position is set and before the effect's shape is handed
    // to the emitter.
    getWorldTransform(Actor.worldTransform);
    int ex = Actor.worldTransform.c;
    int ey = Actor.worldTransform.f;
    activateEffect();
    Game.effect.transform.c = ex;
    // 30 pixels below, in 16.16 fixed point
    Game.effect.transform.f = (ey + 1966080);
    ((EffectActor)Game.effect).emitter.setTransform(this.transform);
    Game.effect.updateTransform();
    ((EffectActor)Game.effect).emitter.setShape(Game.effect.shape);
  }
  
  /**
   * Kinds 0 and 2 bounce the player and fire a shot; kinds 1 and 3 ignore the call.
   */
  public final void recoilAndFire()
  {
    switch (this.kind)
    {
    case 0: 
    case 2: 
      reverseVelocity();
      fireShot();
      break;
    }
  }
  
  /**
   * Reflects the player's velocity on one axis: while velocityY is negative it flips and halves Y
   * and keeps 70% of X, e.g. (4, -10) becomes (2.8, 5); otherwise it flips and halves X and keeps
   * 70% of Y.
   */
  private static void reverseVelocity()
  {
    if (Game.player.velocityY < 0.0F)
    {
      Game.player.velocityY = (-Game.player.velocityY * 0.5F);
      Game.player.velocityX = (Game.player.velocityX * 0.7F);
    }
    else
    {
      Game.player.velocityX = (-Game.player.velocityX * 0.5F);
      Game.player.velocityY = (Game.player.velocityY * 0.7F);
    }
  }
  
  public final void update()
  {
    // Both base update steps run before the level 13 check, so a halted enemy still gets them.
    beginUpdate();
    super.update();
    if ((Game.level == 13) && (Flags.values[8] == 5)) {
      return;
    }
    int dt = Screen.frameDelta;
    int ex = this.transform.c;
    int ey = this.transform.f;
    if (this.cooldown > 0)
    {
      this.cooldown -= dt;
      if (this.cooldown <= 0)
      {
        this.cooldown = 0;
        if (this.kind == 3)
        {
          this.cooldown = chargeTime;
          // charge toward the last recorded player position, stretched to the full charge distance
          this.pathBx = this.pathAx;
          this.pathBy = this.pathAy;
          // The distance is measured in whole pixels, because >> 16 drops the fraction, and is
          // then scaled back to 16.16.
          int ddx = this.pathBx - ex;int ddy = this.pathBy - ey;
          float fx = ddx >> 16;float fy = ddy >> 16;
          int len = (int)(Math.sqrt(fx * fx + fy * fy) * 65536.0D);
          // The reach is 2 × 2000 × 10000 = 40,000,000, about 610 px; a nearer target is pushed
          // out along the same line to that length, so a 100 px gap is scaled by about 6.1.
          int reach = (chargeTime << 1) * speeds[this.kind];
          if (reach > len)
          {
            double scale = (double)reach / len;
            this.pathBx += (int)(ddx * (scale - 1.0D));
            this.pathBy += (int)(ddy * (scale - 1.0D));
          }
          // Stored for the following charge, so each charge aims where the player stood one
          // cooldown earlier.
          this.pathAx = Game.player.transform.c;
          this.pathAy = Game.player.transform.f;
        }
      }
    }
    if (this.kind == 3)
    {
      // Kind 3 moves dt × speeds[3] toward its target each update, with no snap or endpoint swap
      // on arrival.
      int tx = this.pathBx;int ty = this.pathBy;
      int ddx = tx - ex;int ddy = ty - ey;
      float fx = ddx >> 16;float fy = ddy >> 16;
      int len = (int)(Math.sqrt(fx * fx + fy * fy) * 65536.0D);
      if (len != 0)
      {
        double step = (double)(dt * speeds[this.kind]) / len;
        ex += (int)(ddx * step);
        ey += (int)(ddy * step);
      }
    }
    else
    {
      if (this.kind == 2)
      {
        if (this.phaseTimer > 0)
        {
          this.phaseTimer -= dt;
          // Leaving state 0 starts a 2000 hold with an 800-long rise; leaving state 1 starts 5000
          // with an 800-long sink from the current progress and sets retreating.
          if (this.phaseTimer <= 0) {
            if (this.state == 0)
            {
              this.state = 1;
              this.phaseTimer = 2000;
              this.phase = 1;
              this.phaseLength = 800;
            }
            else
            {
              this.state = 0;
              this.phaseTimer = 5000;
              this.phase = 2;
              this.phaseLength = 800;
              this.retreating = true;
            }
          }
        }
        if (this.phase == 1)
        {
          this.phaseProgress += dt;
          // At the top, state 0 turns straight into a 200-long sink while state 1 holds at full
          // height; progress is clamped to the new phaseLength, so that sink starts from 200.
          if (this.phaseProgress >= this.phaseLength)
          {
            if (this.state == 0)
            {
              this.phase = 2;
              this.phaseLength = 200;
            }
            this.phaseProgress = this.phaseLength;
          }
        }
        else if (this.phase == 2)
        {
          this.phaseProgress -= dt;
          if (this.phaseProgress <= 0)
          {
            this.phase = 0;
            this.phaseProgress = 0;
            this.retreating = false;
          }
        }
      }
      int tx;int ty;int ax;
      // tx and ty are the endpoint being approached, and ax is the x of the other endpoint.
      if (this.pathIndex == 0)
      {
        tx = this.pathAx;ty = this.pathAy;
        ax = this.pathBx;
      }
      else
      {
        tx = this.pathBx;ty = this.pathBy;
        ax = this.pathAx;
      }
      // 70 and 120 pixels in 16.16 fixed point
      if ((this.kind == 0) && (Math.abs(ex - tx) > 4587520) && (Math.abs(ex - ax) > 4587520))
      {
        // Kind 0 reverses toward the other endpoint when the player is horizontally close and its
        // current target leads away from the player.
        getWorldTransform(Actor.worldTransform);
        int px = Actor.worldTransform.c;
        int cx = Game.player.transform.c;
        if ((Math.abs(cx - px) < 7864320) && (
          ((px < cx) && (tx < ex)) || ((px > cx) && (tx > ex))))
        {
          if (this.pathIndex == 0)
          {
            tx = this.pathBx;ty = this.pathBy;
            this.pathIndex = 1;
          }
          else
          {
            tx = this.pathAx;ty = this.pathAy;
            this.pathIndex = 0;
          }
        }
      }
      boolean reachedX = false;
      boolean reachedY = false;
      int dx = tx - ex;int dy = ty - ey;
      float fx = dx >> 16;float fy = dy >> 16;
      // Each update moves dt × speeds[kind] along the line, e.g. dt 50 with speed 4000 gives
      // 200,000, about 3 px.
      int len = (int)(Math.sqrt(fx * fx + fy * fy) * 65536.0D);
      if (len != 0)
      {
        double step = (double)(dt * speeds[this.kind]) / len;
        int ddx = (int)(dx * step);int ddy = (int)(dy * step);
        ex += ddx;ey += ddy;
        // An axis counts as reached once the step lands on or passes the target, or when its step
        // is zero, and it then snaps so it never overshoots.
        if (((ddx >= 0) && (ex >= tx)) || ((ddx <= 0) && (ex <= tx)))
        {
          ex = tx;
          reachedX = true;
        }
        if (((ddy >= 0) && (ey >= ty)) || ((ddy <= 0) && (ey <= ty)))
        {
          ey = ty;
          reachedY = true;
        }
      }
      // Arriving on both axes, or starting exactly on the target, snaps to it and swaps endpoints.
      if (((reachedX) && (reachedY)) || (len == 0))
      {
        ex = tx;
        ey = ty;
        if (this.pathIndex == 0) {
          this.pathIndex = 1;
        } else {
          this.pathIndex = 0;
        }
      }
    }
    // Kind 2 only commits movement when idle in state 0 and phase 0; every other kind commits it
    // on every update that gets this far.
    if ((this.kind != 2) || ((this.kind == 2) && (this.state == 0) && (this.phase == 0)))
    {
      // Ends false only when the new x is greater than the old one.
      this.facingRight = true;
      if (this.transform.c < ex) {
        this.facingRight = false;
      }
      this.transform.c = ex;
      this.transform.f = ey;
      this.positionChanged = true;
      this.boundsChanged = true;
    }
  }
  
  public final void render(Graphics g, DirectGraphics dg, Transform camera)
  {
    getWorldTransform(Actor.worldTransform);
    Transform.multiply(camera, Actor.worldTransform, Transform.scratch);
    int screenX = Transform.scratch.c >> 16;
    int screenY = Transform.scratch.f >> 16;
    switch (this.kind)
    {
    case 0: 
      // A six-frame loop stepping every 50 of Game.animClock.
      Screen.drawFrame(screenX, screenY, 393, Game.animClock / 50 % 6);
      break;
    case 1: 
      if (this.facingRight) {
        Screen.drawSprite(screenX, screenY, -79);
      } else {
        Screen.drawSprite(screenX, screenY, -80);
      }
      break;
    case 2: 
      if (this.phase != 0)
      {
        // The clip bottom is cut to screenY, hiding whatever part of the sprite falls below the
        // enemy's point, and the old clip is restored afterwards.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();int ch2 = screenY - cy;
        if (ch2 > ch) {
          ch2 = ch;
        }
        g.setClip(cx, cy, cw, ch2);
        // offy grows from 0 to 31 with progress, e.g. 400 of 800 gives 15, so the sprite climbs
        // from 31 px below screenY up to screenY.
        int offy = this.phaseProgress * 31 / this.phaseLength;
        if (this.facingRight) {
          Screen.drawSprite(screenX, screenY + 31 - offy, 167);
        } else {
          Screen.drawSprite(screenX, screenY + 31 - offy, 172);
        }
        g.setClip(cx, cy, cw, ch);
      }
      // The base animates through four frames every 150 of Game.worldClock only in phase 0 and
      // otherwise stays on frame 0.
      int f2 = this.phase == 0 ? Game.worldClock / 150 % 4 : 0;
      Screen.drawFrame(screenX, screenY, 430, f2);
      break;
    case 3: 
      Screen.drawSprite(screenX, screenY, -45);
    }
  }
}
