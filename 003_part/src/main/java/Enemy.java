/*
 * Models an on-screen enemy made of several parts, each with its own hp. Static tables hold the
 * per-kind sizes, frame ranges and part layouts that every instance shares. setup fills an
 * instance from those tables and, except for kind 2, sets frame to -1. In that state updateState
 * first slides each live part's y offset into place, then runs per-kind behaviour through move and
 * stepFrame and reloads part data with loadFrame when the frame changes. checkHit turns an attack
 * into damage on a shared pool or on part hp. draw paints live parts, the hit effect and a talk
 * bubble, and calls Game.hitPlayer on contact. initTables needs typeData loaded and must run
 * before setup.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy
{
   /**
    * Part images indexed by partImages values; facing 3 adds 23 to reach the mirrored copy. Shared
    * by all instances and replaced by each constructor call.
    */
   public static Image images[];
   /**
    * One flag per kind so each kind's hint is shown once; kind must stay below 20.
    */
   public static boolean hintShown[] = new boolean[20];
   public static byte frameStart[];
   /**
    * Indexed by Game.weapon; divides the scaled damage in checkHit.
    */
   public static byte damageDivisors[];
   /**
    * Per frame, an x,y byte pair per part, read as offsets from posX and posY.
    */
   public static byte frameOffsets[][];
   /**
    * Per frame, one image index per part.
    */
   public static byte frameParts[][];
   /**
    * Two bytes per image: the first is the vertical extent used to find a part's hit height, the
    * second the part's starting hp.
    */
   public static byte partSizes[];
   /**
    * Per kind, one link byte per part used by checkHit: 255 ends the chain, a value over 16 packs
    * two part indices in its high and low nibbles, and any other value names one part.
    */
   public static byte linkTable[][];
   /**
    * Five bytes per kind: width, height, frame count, the index of the part whose loss ends the
    * enemy, and move speed.
    */
   public static byte typeData[];
   /**
    * An x,y pair for each of the three hit-effect frames.
    */
   public static byte effectOffsets[] = { -3, -3, -3, 0, -8, 1 };
   /**
    * Per frame, the part that hurts the player on contact.
    */
   public static byte hitPart[];
   public boolean active, idle, killed, sharesHealth, wasHit, dropsPickup;
   /**
    * facing 2 moves toward smaller x and makes posX the right edge (drawX = posX - width); facing
    * 3 makes it the left edge. counter is shared by elapsed, stepFrame and the counter-driven
    * switches in updateState.
    */
   public int posX, posY, kind, partCount, counter, facing, effectFrame, hitDir, effectX, effectY, effectTimer, drawX, drawY, frame, partHp[],  width, height,
         baseFrame, phase, cycleCount, mode, range, flashTimer, spareTimer, alertLevel, alertMax, extra, pushDir, moveSpeed;
   public byte baseOffX[], baseOffY[], partImages[], partOffsets[], partLinks[];

   /**
    * A kind's frames follow the previous kind's, so frameStart[i] sums the frame counts of kinds 0
    * to i-1. Example: counts 4 and 6 for kinds 0 and 1 give starts 0, 4 and 10.
    */
   public static void initTables()
   {
      frameStart = new byte[20];
      for(int i = 1; i < 20; i++)
      {
         frameStart[i] = (byte) (frameStart[i - 1] + typeData[(i - 1) * 5 + 2]);
      }
      // Marking kind 3 as seen keeps its hint from ever being shown.
      hintShown[3] = true;
   }

   public Enemy(Image images[])
   {
      Enemy.images = images;
      active = false;

      // Sized 25, so no frame may list more than 25 parts.
      partHp = new int[25];
      baseOffX = new byte[25];
      baseOffY = new byte[25];
   }

   /**
    * Moves dir*2 pixels in the facing direction. With collision it tests the tile half a width
    * from posX. If that tile equals Game.openTile, the enemy reverses and shifts posX by half a
    * width. Kind 13 within 64 px of the player does not reverse; it sets mode to facing+1 (3 or 4)
    * and stops. Otherwise the enemy reverses when the tile 16 px higher is not openTile.
    */
   public void move(int dir, boolean collision)
   {
      int step = dir << 1;
      if(facing == 2)
      {
         posX -= step;
         drawX = posX - width;
      }
      else
      {
         posX += step;
         drawX = posX;
      }

      if(collision)
      {
         int half = facing == 2 ? width >> 1 : -(width >> 1);
         if(Game.getTile(posX - half, posY, 1, 1) == Game.openTile)
         {

            if(kind == 13 && Math.abs(Game.playerX - posX) < 64)
            {
               mode = facing + 1;
               return;
            }

            if(facing == 2)
            {
               facing = 3;
               posX -= width >> 1;
            }
            else
            {
               facing = 2;
               posX += width >> 1;
            }
         }
         else
         {

            if(Game.getTile(posX - half, posY - 16, facing, 1) != Game.openTile)
            {
               if(facing == 2)
                  facing = 3;
               else
                  facing = 2;
            }
         }
      }
   }

   /**
    * Returns true once every count+1 calls and resets counter. Example, elapsed(1): counter goes 1
    * (false), then 2 (true, back to 0). The counter is shared, so mixing this with stepFrame in
    * one tick changes the timing.
    */
   public boolean elapsed(int count)
   {
      counter++;
      boolean b = counter > count;
      if(b)
         counter = 0;
      return b;
   }

   public void updateState()
   {
      // The rise phase. Each live part's y offset moves toward its frame target, 4 px per tick
      // upward and 1 px downward, so it may overshoot and settle back. Example target -10: 0, -4,
      // -8, -12, -11, -10. The phase ends once every live part has arrived.
      if(frame == -1)
      {
         boolean updateFrame = true;
         for(int i = partCount; --i >= 0;)
         {
            if(partHp[i] <= 0)
               continue;
            int y = partOffsets[(i << 1) + 1];
            if(y < baseOffY[i])
            {
               baseOffY[i] -= 4;
               updateFrame = false;
            }
            else if(y > baseOffY[i])
            {
               baseOffY[i]++;
               updateFrame = false;
            }
         }
         if(updateFrame)
            frame = baseFrame;
         return;
      }

      boolean loadFrame = false;
      switch(kind)
      {
         case 9:
            switch(mode)
            {
               case 0:
                  // Kind 9 tries to hold about 110 px from the player; within 10 px of that it
                  // starts the two-frame mode 2 from baseFrame+range.
                  int targetDist = 110, err = 10;
                  int xd = posX - Game.playerX;
                  boolean toLeft = xd > 0;
                  if(facing == 2 && !toLeft || facing == 3 && toLeft)
                     turnTowardPlayer();
                  xd = Math.abs(xd);
                  if(Math.abs(xd - targetDist) < err)
                  {
                     mode = 2;
                     counter = 0;
                     frame = baseFrame + range;
                     break;
                  }
                  // The animation runs forward while too far and backward while too close; move
                  // still steps toward facing either way.
                  loadFrame = stepFrame(1, 3, xd > targetDist);
                  break;

               case 2:
                  // Toggles between baseFrame+range and the frame after it every second tick. Each
                  // toggle has a 1 in 3 chance to start attack mode 6 (frames +8 to +16) or mode 7
                  // (+17 to +27), chosen evenly.
                  if(elapsed(1))
                  {
                     if(frame == baseFrame + range)
                        frame++;
                     else
                        frame--;
                     loadFrame = true;
                     if(Game.random(3) == 0)
                     {
                        if(Game.random(2) == 0)
                        {
                           mode = 6;
                           frame = baseFrame + 8;
                           counter = 0;
                        }
                        else
                        {
                           mode = 7;
                           frame = baseFrame + 17;
                           counter = 0;
                        }
                     }
                  }
                  break;

               case 6:
               case 7:
                  if(elapsed(1))
                  {
                     frame++;
                     // Each attack ends on the first frame past its run and returns to mode 0 at
                     // baseFrame.
                     if(mode == 6 && frame == baseFrame + 17 || mode == 7 && frame == baseFrame + 28)
                     {
                        frame = baseFrame;
                        mode = 0;
                     }
                     loadFrame = true;
                  }
                  break;
            }
            break;

         case 10:
            switch(mode)
            {
               case 0:
                  // Same approach as kind 9 but at 50 px, leading into mode 5.
                  int targetDist = 50, err = 10;
                  int xd = posX - Game.playerX;
                  boolean toLeft = xd > 0;
                  if(facing == 2 && !toLeft || facing == 3 && toLeft)
                     turnTowardPlayer();
                  xd = Math.abs(xd);
                  if(Math.abs(xd - targetDist) < err)
                  {
                     mode = 5;
                     counter = 0;
                     frame = baseFrame + range;
                     break;
                  }
                  loadFrame = stepFrame(1, 3, xd > targetDist);
                  break;

               case 5:
                  // With range 5 this shows frames baseFrame+5 to +8 and resets on reaching +9.
                  if(elapsed(1))
                  {
                     frame++;
                     loadFrame = true;
                     if(frame == baseFrame + range + 4)
                     {
                        frame = baseFrame;
                        mode = 0;
                     }
                  }
                  break;
            }
            break;

         case 13:
            // Modes 3 and 4 come from move when the enemy met an edge near the player; it waits
            // until the player stands on its row on the far side, then steps back half a width.
            if(mode == 3)
            {
               if(posX >= Game.playerX || posY != Game.playerY)
                  return;
               posX += width >> 1;
               mode = 0;
            }
            else if(mode == 4)
            {
               if(posX <= Game.playerX || posY != Game.playerY)
                  return;
               mode = 0;
               posX -= width >> 1;
            }

            int dir = 0;
            moveSpeed = 2;
            // Mode 1 advances every second call for 4 px; mode 0 advances every call for 8 px. The
            // random rolls switch between them.
            if(mode == 1)
            {
               dir = 1;
               if(Game.random(30) == 0)
                  mode = 0;
            }
            else
            {
               moveSpeed = 4;
               if(Game.random(50) == 0)
                  mode = 1;
            }
            loadFrame = stepFrame(dir, moveSpeed, true);
            if(Math.abs(Game.playerY - posY) < 16)
               turnTowardPlayer();
            break;

         case 16:
            // Mode 2 is the dormant start set in setup; checkHit wakes it into mode 0.
            if(mode == 2)
               return;

            dir = 0;
            moveSpeed = 1;
            // Mode 1 advances every third call for 2 px; mode 0 every call for 6 px.
            if(mode == 1)
            {
               dir = 2;
               if(Game.random(50) == 0)
                  mode = 0;
            }
            else
            {
               moveSpeed = 3;
               if(Game.random(50) == 0)
                  mode = 1;
            }
            loadFrame = stepFrame(dir, moveSpeed, true);
            break;

         case 8:
            if(mode == 2)
               return;

            // Mode 1 advances every third call for 4 px; mode 0 every second call for 8 px.
            dir = 1;
            moveSpeed = 2;
            if(mode == 1)
            {
               dir = 2;
               if(Game.random(60) == 0)
                  mode = 0;
            }
            else
            {
               moveSpeed = 4;
               if(Game.random(30) == 0)
                  mode = 1;
            }
            loadFrame = stepFrame(dir, moveSpeed, true);
            break;

         case 7:
         case 18:
            if(mode == 4)
               return;
            // Standing mode: swaps between two frames every sixth call. On level 0 with storyFlag
            // set it switches to mode 3 facing toward smaller x.
            if(mode == 2)
            {
               if(Game.level == 0 && Game.storyFlag)
               {
                  mode = 3;
                  facing = 2;

               }
               if(elapsed(5))
               {
                  if(frame == baseFrame)
                     frame = baseFrame + (kind == 7 ? 3 : 1);
                  else
                     frame = baseFrame;
                  loadFrame = true;
               }
               break;
            }
            if(elapsed(1))
            {
               frame++;
               // After a cycle, counter -16 makes the next step wait 18 calls (0 in mode 3). In
               // mode 0, every third cycle reverses facing with a shorter -8 delay.
               if(frame >= baseFrame + range)
               {
                  frame = baseFrame;
                  if(mode == 3)
                     counter = 0;
                  else
                     counter = -16;
                  if(mode == 0)
                  {
                     cycleCount++;
                     if(cycleCount > 2)
                     {
                        cycleCount = 0;
                        if(facing == 2)
                           facing = 3;
                        else
                           facing = 2;
                        counter = -8;
                     }
                  }

               }
               loadFrame = true;
               if(mode == 3)
               {
                  // Mode 3 moves 40 px per step; once move turns it around, it is parked at x 8 in
                  // mode 4, which updateState then skips.
                  move(20, true);
                  if(facing == 3)
                  {
                     drawX = 8;
                     posX = 8;
                     mode = 4;
                  }
               }
               else if(kind != 18)
               {
                  move(2, true);
               }
            }
            break;

         case 0:
         case 4:
            loadFrame = stepFrame(2, moveSpeed, true);
            // With part 0 gone and part 4 alive, it throws particles from a point just ahead at
            // part 4's y offset (partOffsets[9]) on the second and third walk frames.
            if(partHp[0] == 0 && partHp[4] > 0)
            {

               int direction = 1;
               int bx = posX;
               if(facing == 2)
                  bx -= 16;
               else
               {
                  bx += 7;
                  direction = -1;
               }
               int by = posY + (partOffsets[9]) - 2;

               if(frame == baseFrame + 1)
                  Game.spawnParticle(0, bx, by, (byte) direction, (byte) (-3), false);
               else if(frame == baseFrame + 2)
               {
                  Game.spawnParticle(0, bx, by, (byte) (-direction), (byte) (-4), false);
                  Game.spawnParticle(0, bx, by, (byte) direction, (byte) (-6), false);
               }
            }
            break;

         case 3:
            // Kind 3 is what kind 0 becomes in checkHit; it stops acting once part 1 is gone.
            if(partHp[1] <= 0)
               break;

            // An eight-tick cycle driven by counter (elapsed(7)): frame reset at 0, then advance
            // with 2 px at 2, advance with 4 px at 4, and step back at 6.
            switch(counter)
            {
               case 0:
                  frame = baseFrame;
                  loadFrame = true;
                  break;
               case 2:
                  frame++;
                  move(1, true);
                  loadFrame = true;
                  break;
               case 4:
                  frame++;
                  move(2, true);
                  loadFrame = true;
                  break;
               case 6:
                  frame--;
                  loadFrame = true;
                  break;
            }
            elapsed(7);
            break;

         case 2:
            switch(counter)
            {
               case 0:
                  frame = baseFrame;
                  loadFrame = true;
                  break;
               case 2:
                  frame++;
                  loadFrame = true;
                  break;
            }
            elapsed(5);

            // drift toward the hover height above the player
            int rise = (Game.playerY - Game.flyHeight) - posY;
            // Closes a quarter of the gap each tick; a gap of 40 gives 10. The arithmetic shift
            // leaves gaps of 1 to 3 unchanged but still moves 1 px on -1 to -3.
            posY += (rise >> 2);
            drawY = posY - height;
            move(moveSpeed, false);
            // Deactivated once more than 176 px from the player horizontally.
            if(Math.abs(Game.playerX - posX) > 176)
               active = false;
            break;

         case 1:
            // A ten-tick cycle: 12 px at 0, the next frame and 8 px at 6, and 4 px at 7.
            switch(counter)
            {
               case 0:
                  frame = baseFrame;
                  move(6, true);
                  loadFrame = true;
                  break;
               case 6:
                  frame++;
                  move(4, true);
                  loadFrame = true;
                  break;
               case 7:
                  move(2, true);
                  break;
            }
            elapsed(9);
            break;

         case 5:
            switch(phase)
            {
               case 0:
                  loadFrame = stepFrame(2, 1, true);
                  // Walking phase. At the first frame with part 5 alive, a 1 in 5 chance starts
                  // the jump.
                  if(frame == baseFrame && partHp[5] > 0 && Game.random(5) == 0)
                  {
                     phase = 1;
                     counter = 0;
                  }
                  break;

               case 1:
                  // Each four-tick round raises posY by 1 then 6, i.e. 7 px. Three rounds lift it
                  // 21 px before phase 2.
                  switch(counter)
                  {
                     case 0:
                        frame = baseFrame + 4;
                        posY--;
                        loadFrame = true;
                        break;
                     case 2:
                        frame = baseFrame + 5;
                        posY -= 6;
                        loadFrame = true;
                        break;
                  }
                  if(elapsed(3))
                  {
                     cycleCount++;
                     if(cycleCount == 3)
                     {
                        phase = 2;
                        counter = 0;
                        frame = baseFrame + 4;
                        cycleCount = 0;
                     }
                  }
                  break;

               case 2:
                  // The fall drops 3+6+6+3+3 = 21 px over the five ticks elapsed(4) allows,
                  // cancelling the rise exactly. Only the last step checks collision.
                  switch(counter)
                  {
                     case 0:
                        posY += 3;
                        move(4, false);
                        break;
                     case 1:
                        posY += 6;
                        move(5, false);
                        break;

                     case 2:
                        posY += 6;
                        move(7, false);
                        break;
                     case 3:
                        posY += 3;
                        move(7, false);
                        break;

                     case 4:
                        posY += 3;
                        move(4, true);
                        break;
                  }
                  if(elapsed(4))
                     phase = 0;
                  break;
            }
            break;

         default:
            loadFrame = stepFrame(1, 2, true);
            break;
      }
      // Reload part data only on ticks where the frame changed.
      if(loadFrame)
         loadFrame();
   }

   /**
    * Every steps+1 calls it resets counter, moves the frame one step within baseFrame to
    * baseFrame+range-1 with wrap, and moves speed*2 px with collision. Example, base 10 and range
    * 4: forward 13 wraps to 10, backward 10 goes to 13. The return value tells the caller to
    * reload the frame.
    */
   public boolean stepFrame(int steps, int speed, boolean forward)
   {
      counter++;
      if(counter > steps)
      {
         counter = 0;
         if(forward)
         {
            frame++;
            if(frame == baseFrame + range)
               frame = baseFrame;
         }
         else
         {
            frame--;
            if(frame == baseFrame - 1)
               frame = baseFrame + range - 1;
         }
         move(speed, true);
         return true;
      }
      return false;
   }

   /**
    * Flips facing when the player is behind and shifts posX by half a width; returns whether it
    * turned.
    */
   public boolean turnTowardPlayer()
   {
      if(posX > Game.playerX && facing == 3)
      {
         facing = 2;
         posX += width >> 1;
         return true;
      }
      else if(posX < Game.playerX && facing == 2)
      {
         facing = 3;
         posX -= width >> 1;
         return true;
      }
      return false;
   }

   public void updateAndShowHint()
   {
      updateState();

      // Hints appear only above level 1, while no message is open, after the rise phase, and never
      // for kinds 7 or 18.
      if(Game.currentMessage != -1 || kind == 7 || kind == 18 || hintShown[kind] || frame == -1 || Game.level <= 1)
         return;

      if(Game.isVisible(posX, posY, width, height))
      {
         hintShown[kind] = true;
         // Table 1 holds the name at kind and the description at 18+kind.
         Game.showMessage(Game.getText(1, 0 + kind) + " : " + Game.getText(1, 18 + kind), 2);

      }

   }

   /**
    * Hits that land need hitTop within hitHeight above posY and the span hitX..hitEnd to overlap
    * the body, which is widened by hitReach on its facing side. hitSide 2 spans toward smaller x.
    * diff is how far hitX lies past the body's edge, so a start outside lowers damage and a start
    * inside raises it.
    */
   public void checkHit(int hitX, int hitEnd, int hitTop, int hitSide)
   {
      if(frame == -1 || kind == 18)
         return;

      if(hitTop > posY || hitTop < posY - Game.hitHeight)
         return;

      int left = posX;
      int right = posX;
      if(facing == 2)
         left -= Game.hitReach;
      else
         right += Game.hitReach;

      int diff;
      if(hitSide == 2)
      {
         if(hitX < left)
            return;
         if(hitEnd > right)
            return;
         diff = hitX - right;
      }
      else
      {
         if(hitX > right)
            return;
         if(hitEnd < left)
            return;
         diff = left - hitX;
      }
      Game.hitLanded = true;
      wasHit = true;

      // On level 1 the first hit on kind 7 widens its talk-text range to 8..10; draw picks from
      // it.
      if(kind == 7 && Game.level == 1 && alertLevel != 10)
      {
         alertLevel = 8;
         alertMax = 10;
      }
      // damageDivisors[weapon] must be nonzero. Example: hitStrength 10, diff 0, divisor 4 gives
      // (10<<2)/4 = 10.
      int damage = (((Game.hitStrength - diff) << 2) / damageDivisors[Game.weapon]);
      if(kind == 3)
         damage <<= 1;
      // sharesHealth enemies share one pool, Game.groupHealth; their parts below only throw
      // particles and lose no hp.
      if(sharesHealth)
      {
         if(kind == 16)
         {
            if(mode == 2)
               mode = 0;
            if(Game.random(3) == 0)
            {
               if(turnTowardPlayer())
                  mode = 1;
            }
         }
         else if(kind == 8)
         {
            // Kind 8 ignores hits while in mode 0 or from the side it faces.
            if(mode == 0 || hitSide == facing)
            {
               return;
            }
         }
         Game.groupHealth -= damage;
         if(Game.groupHealth < 1)
            Game.killEnemy(this);

      }
      else if(hitSide == facing)
      {
         if(Game.random(3) == 0)
         {
            turnTowardPlayer();
         }
      }

      // Jitters the hit height by -2 to +1 so near-equal parts are not always chosen the same way.
      int hitY = hitTop + (Game.random(4) - 2);
      for(int idx = 0; idx < partCount; idx++)
      {
         int i = idx;
         byte part = partImages[i];
         if(partHp[i] <= 0)
            continue;
         // A part's hit height is its y offset plus its image's vertical extent; only parts within
         // hitTolerance of hitY take the hit.
         hitTop = posY + partOffsets[(i << 1) + 1] + partSizes[(part << 1)];

         if(Math.abs(hitTop - hitY) < Game.hitTolerance)
         {
            if(partLinks != null)
            {
               // follow the links until a part that is still alive is found
               int link = -2;
               while(link != 255)
               {
                  link = partLinks[i] & 0xff;
                  boolean ok = false;

                  if(link != 255)
                  {
                     // A packed link goes to whichever of its two parts is alive, or picks one at
                     // random when both are. With neither alive, or with a single dead link, the
                     // chain stops at the current part. The new part's own link is then followed.
                     if(link > 16)
                     {
                        int p0 = link >> 4;

                        link &= 0xf;
                        ok = true;
                        boolean alive0 = partHp[link] > 0;
                        boolean alive1 = partHp[p0] > 0;

                        if(alive0 && alive1)
                        {
                           if(Game.random(2) == 0)
                              link = p0;
                        }
                        else if(!(alive0 || alive1))
                           ok = false;
                        else if(alive1)
                           link = p0;
                     }
                     else
                     {
                        ok = partHp[link] > 0;
                     }
                  }
                  if(link != 255 && ok)
                  {
                     i = link;
                     part = partImages[i];
                     continue;
                  }
                  hitTop = posY + (partOffsets[(i << 1) + 1]) + partSizes[(part << 1)];
                  link = 255;
               }
            }
            // Particle speed grows with damage; damage 20 gives 3.
            int damageMul = Math.abs(damage >> 3) + 1;

            if(sharesHealth)
            {
               int x = posX;
               if(facing == 2)
                  x += partOffsets[i << 1];
               else
                  x -= partOffsets[i << 1];
               if(hitSide == 2)
                  damageMul = -damageMul;
               Game.spawnParticle(0, x, hitTop, (byte) damageMul, (byte) (-(3 + Game.random(4))), false);
            }
            else
            {
               // Damage left over carries to the next matching part. Example: hp 5 hit for 12
               // becomes -7, and 7 damage goes on. Fully absorbed damage ends the loop below.
               if(partHp[i] >= damage)
               {
                  partHp[i] -= damage;
                  damage = 0;
               }
               else
               {
                  partHp[i] -= damage;
                  damage = -partHp[i];
               }

            }
            // The effect appears at the body's right edge, or effectShift left of its left edge
            // for side-2 hits.
            effectX = right;
            if(hitSide == 2)
            {
               effectX = left - Game.effectShift;
            }
            effectFrame = 0;
            effectY = hitTop;
            hitDir = hitSide;

            int mult = 5;

            // A hp of 0 or below, i.e. damage up to or beyond what was left, destroys the part.
            if(partHp[i] <= 0)
            { /* part destroyed */
               Game.partDestroyed = true;
               int x;
               x = posX;
               if(hitSide == 2)
               {
                  damageMul = -damageMul;
                  x -= Game.dropOffset;
               }
               // Losing the kind's key part bursts three particles and, above level 0, sets or
               // clears the drop. flashTimer then makes draw remove the enemy after 20 frames.
               if(i == typeData[(kind * 5) + 3])
               {

                  Game.spawnParticle(0, posX, hitTop, (byte) damageMul, (byte) (mult - 2), true);
                  Game.spawnParticle(0, posX, hitTop, (byte) damageMul, (byte) (-(mult - 2)), true);
                  Game.spawnParticle(0, posX, hitTop, (byte) 0, (byte) (-mult), true);
                  if(Game.level > 0)
                  {
                     if(dropsPickup)
                     {
                        Game.setDrop(6);
                        Game.spawnDrop(posX + (facing == 2 ? -Game.dropOffset : 0), hitTop - partSizes[(part << 1)], facing);
                     }
                     else
                        Game.setDrop(-1);
                  }

                  flashTimer = 20;
               }
               else
               {
                  Game.spawnParticle(0, left, hitTop, (byte) damageMul, (byte) (-mult), true);

                  // Other parts are zeroed. Kind 0 with parts 2 and 3 gone turns into kind 3,
                  // getting part 1's hp from partSizes[9] and restarting at kind 3's first frame.
                  // Kind 11 losing part 7 also loses parts 12 and 9.
                  partHp[i] = 0;
                  if(kind == 0 && partHp[2] < 1 && partHp[3] < 1)
                  {
                     partHp[1] = partSizes[9];
                     kind = 3;
                     counter = 0;
                     baseFrame = frameStart[kind];
                     frame = baseFrame;
                     loadFrame();
                  }
                  if(kind == 11 && i == 7)
                  {
                     partHp[12] = 0;
                     partHp[9] = 0;
                  }
               }
            }
            if(damage < 1)
               return;
         }
      }
   }

   public void draw(Graphics g)
   {
      int idx, part, offX, offY;
      int image;
      // Mirrored parts are anchored at their top right, so they grow leftward from their x.
      int anchor = facing == 3 ? Graphics.TOP | Graphics.RIGHT : Graphics.TOP | Graphics.LEFT;

      boolean reset = false;

      // Being killed, or the flash timer running out, removes the enemy this frame and turns each
      // drawn part into debris.
      if(killed)
      {
         reset = true;
         active = false;
      }
      else if(flashTimer > 0)
      {
         flashTimer--;
         if(flashTimer == 0)
         {
            reset = true;
            active = false;
         }
      }

      // Parts draw from the highest index down, so lower indices are painted on top.
      for(part = partCount; --part >= 0;)
      {
         if(partHp[part] <= 0)
            continue;
         image = partImages[part];
         // During the rise phase the sliding offsets are used; otherwise a 0,0 offset hides the
         // part in that frame.
         if(frame == -1)
         {
            offX = baseOffX[part];
            offY = baseOffY[part];
         }
         else
         {
            offX = partOffsets[(part << 1)];
            offY = partOffsets[(part << 1) + 1];
            if(offX == 0 && offY == 0)
               continue;
         }
         if(facing == 3)
         {
            image += 23;
            offX = -offX;
         }
         g.drawImage(images[image], posX + offX, posY + offY, anchor);

         if(reset)
         {
            // Debris is pushed by pushDir: 8 px toward smaller x for 2, toward larger x for 3,
            // straight up otherwise.
            int push = 0;
            if(pushDir == 2)
               push = -8;
            else if(pushDir == 3)
               push = 8;
            Game.spawnParticle(0, posX + offX, posY + offY, (byte) push, (byte) (-(4 + Game.random(8))), true);
         }

         // Only the frame's hit part, plus part 4 for kind 9, hurts the player. It must fall
         // inside an 8 px wide, 4 px tall box at the part's offset, and only while hurtTimer is 0.
         if(frame >= 0 && Game.hurtTimer == 0 && (part == hitPart[frame] || (kind == 9 && part == 4)))
         {
            int partX = posX + offX;
            if(Game.playerRight >= partX && Game.playerLeft <= partX + 8)
            {
               if(Game.playerY >= posY + offY && Game.playerY - Game.playerHeight <= posY + offY + 4)
                  Game.hitPlayer(-1, this);
            }
         }
      }

      // The three effect frames use sprites 2 to 4, or 5 to 7 with negated offsets for side-2
      // hits. The effect advances one frame per draw call and ends at -1.
      if(effectFrame != -1)
      {
         idx = effectFrame + 2;
         offX = effectOffsets[(effectFrame << 1)];
         offY = effectOffsets[(effectFrame << 1) + 1];
         if(hitDir == 2)
         {
            idx += 3;
            offX = -offX;
            offY = -offY;
         }
         g.drawImage(Game.sprites[idx], effectX + offX, effectY + offY, Graphics.TOP | Graphics.LEFT);

         effectTimer++;
         if(effectTimer > 0)
         {
            effectTimer = 0;
            effectFrame++;
            if(effectFrame > 2)
               effectFrame = -1;
         }
      }

      if((kind == 7 || kind == 18) && posY == Game.playerY && Math.abs(posX - Game.playerX) < Game.talkRange)
      {
         switch(kind)
         {
            case 7:
               // Kind 7 picks its text at random from alertLevel to alertMax.
               int level = alertLevel;
               if(alertMax > alertLevel)
                  level += Game.random((alertMax - alertLevel) + 1);
               Game.talkText = level;
               break;

            case 18:
               // Kind 18 shows text 16 for weapon 4, otherwise 15 before chapter 3 and 17 from
               // then on.
               if(Game.weapon == 4)
                  Game.talkText = 16;
               else
               {
                  if(Game.chapter < 3)
                     Game.talkText = 15;
                  else
                     Game.talkText = 17;
               }
               break;
         }
         int bx = posX;
         if(facing == 2)
         {
            bx -= Game.bubbleOffsetX;
         }
         else
         {
            bx += Game.bubbleOffsetX;
         }

         // The bubble sits bubbleOffsetY above the head and bubbleOffsetX ahead, mirrored with
         // facing.
         g.drawImage(Game.sprites[25], bx, posY - height - Game.bubbleOffsetY, anchor);
      }
   }

   /**
    * Points partOffsets and partImages at the shared table rows for the current frame. i records
    * progress for the message: 0 means the offsets lookup failed, 2 means the parts lookup failed.
    */
   public void loadFrame()
   {
      int i = 0;
      try
      {
         partOffsets = frameOffsets[frame];
         i = 2;
         partImages = frameParts[frame];
      }
      catch(Exception e)
      {
         e.printStackTrace();
         System.out.println("reached = " + i + " on frame = " + frame);
      }
   }

   public void setup(int x, int y, int kind, int facing, int extra, boolean sharesHealth)
   {
      try
      {
         posX = x;
         posY = y;
         this.kind = kind;
         this.facing = facing;
         this.extra = extra;
         this.sharesHealth = sharesHealth;
         this.width = typeData[kind * 5];
         this.height = typeData[(kind * 5) + 1];
         moveSpeed = typeData[(kind * 5) + 4];
         if(this.facing == 2)
            drawX = posX - width;
         else
            drawX = posX;

         drawY = posY - height;
         effectFrame = -1; // no hit effect
         baseFrame = frameStart[kind];
         frame = baseFrame;
         // partCount comes from the kind's first frame and stays fixed for later frames.
         partCount = frameParts[frame].length;
         partLinks = linkTable[kind];
         loadFrame();

         // The part data stays loaded from baseFrame, so the rise phase knows its targets.
         if(this.kind != 2)
            frame = -1; // parts rise into place first

         for(int i = partCount; --i >= 0;)
         {
            partHp[i] = partSizes[(partImages[i] << 1) + 1];
         }
         for(int i = partCount; --i >= 0;)
         {
            // Parts start at their first-frame x and at y offset 0, then rise into place.
            baseOffX[i] = partOffsets[i << 1];
            baseOffY[i] = 0;
         }
         flashTimer = 0;
         cycleCount = 0;
         active = true;
         killed = false;
         pushDir = 0;
         spareTimer = 0;
         counter = 0;
         // Kinds 9, 7 and 10 replace the table's frame count with their own walk range.
         range = typeData[(kind * 5) + 2];
         switch(kind)
         {
            case 9:
               range = 6;
               break;
            case 7:
               range = 2;
               break;
            case 10:
               range = 5;
               break;
         }
         phase = 0;
         if(this.kind == 16)
         {
            mode = 2;
         }
         else
            mode = 0;
         // Only these kinds leave a pickup when their key part is destroyed.
         dropsPickup = (this.kind == 0
               || this.kind == 4 || this.kind == 5 || this.kind == 11 || this.kind == 12 || this.kind == 14);
      }
      catch(Exception e)
      {
      }

   }
}
