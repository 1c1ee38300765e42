/**
 * Moves one particle a step per advance call and reports whether it is still alive. Kinds 0 and 1
 * drift sideways and fall faster each call as velocityY grows. step rises every second call, so
 * they report active for the first 15 calls and inactive from the 16th. Kind 2 falls straight down
 * at a constant velocity until y reaches limit. Only kind 0 recomputes speed, as baseSpeed plus
 * jitter plus six per step.
 */
class Particle
{
  public int tick;
  public int step;
  public int x;
  public int y;
  public int jitter;
  public int velocityX;
  public int velocityY;
  public int baseSpeed;
  public int speed;
  public int kind;
  public int limit;

  public Particle(int x, int y, int baseSpeed, int kind, int limit)
  {
    this.x = x;
    this.y = y;
    switch (kind) {
    case 0:
      this.velocityX = (-3 + GameMidlet.nextRandom(7));
      this.velocityY = (-5 + GameMidlet.nextRandom(7));
      break;
    case 1:
      this.velocityX = (-3 + GameMidlet.nextRandom(7));
      this.velocityY = (-10 + GameMidlet.nextRandom(7));
      break;
    case 2:
      this.velocityX = 0;
      this.velocityY = (3 + GameMidlet.nextRandom(3));
    }

    this.baseSpeed = baseSpeed;
    this.speed = baseSpeed;
    this.jitter = GameMidlet.nextRandom(1);
    this.tick = 0;
    this.step = 0;
    this.kind = kind;
    this.limit = limit;
  }

  public boolean advance() {
    boolean active = false;
    this.tick += 1;
    if (this.kind == 0) {
      this.speed = (this.baseSpeed + this.jitter + this.step * 6);
    }
    if (this.tick % 2 == 0) {
      this.step += 1;
    }
    switch (this.kind) {
    case 0:
    case 1:
      this.y += this.velocityY++;
      this.x += this.velocityX;
      break;
    case 2:
      this.y += this.velocityY;
    }

    if ((this.kind == 0) || (this.kind == 1)) {
      if (this.step < 8)
        active = true;
    }
    else if ((this.kind == 2) && 
      (this.y < this.limit)) {
      active = true;
    }

    return active;
  }
}
