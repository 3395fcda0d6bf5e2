/*
 * Fires bullets from a fixed pool built in doCreate: bullet holds every instance, and slots below
 * numBullets are in flight. doSpawn hands out the next free slot or null when all are used, and a
 * removed bullet is swapped out of the live range by returnBulletToPool. fireAt aims and launches
 * a spawned bullet, and tick moves it until its range runs out.
 */
package xap.features;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.openal.ALBuffer;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.sprites.SpriteImage;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.lwjgl.util.Color;
import org.w3c.dom.Element;

import xap.Bullet;
import xap.Emitter;
import xap.Entity;
import xap.Game;
import xap.Living;
import xap.Nuke;
import xap.Player;
import xap.SmartBomb;

public class BulletFeature extends EntityFeature {
  public static final long serialVersionUID = 1L;

  /**
   * Scratch vector shared by every bullet's fireAt, so aiming must not be reentered.
   */
  private static final Vector3i target = new Vector3i();

  // XML data
  private int maxBullets;
  private int speed;
  private int range;
  private String soundEffect;
  private String emitter;

  // Instance data
  private transient BulletInstance[] bullet;
  private transient int numBullets;

  // Resources
  private transient SpriteImage spriteImage;
  private transient SpriteImage spriteImage2;
  private transient ALBuffer soundEffectResource;
  private transient EmitterFeature emitterFeature;

  /**
   * Inner class: Bullet instances
   */
  final private class BulletInstance extends EntityInstance implements Bullet, Bullet.Collider {
    /**
     * index is the bullet's slot in the pool array and is kept in step by returnBulletToPool; tick
     * is the remaining lifetime.
     */
    private int index;
    private int tick;
    private Sprite sprite;
    private Sprite sprite2;
    private boolean active;
    private Emitter emitter;

    BulletInstance() {
      // Two sprites are used: a small core and a larger translucent glow on layer -1 beneath it.
      sprite = Game.allocateSprite(this);
      sprite.setActive(false);
      sprite.setImage(spriteImage);

      sprite2 = Game.allocateSprite(this);
      sprite2.setActive(false);
      sprite2.setImage(spriteImage2);
      sprite2.setColors(0, 0, 0xff, 0x80);
      sprite2.setLayer(-1);
    }

    public void spawn() {
      active = true;
    }


    public void inCollisionWith(Entity dest) {
      dest.inCollisionWithBullet(this);
    }


    public void inCollisionWithPlayer(Player player) {
      Game.getGameMode().handleCollision(this, player);
    }


    public void inCollisionWithSmartBomb(SmartBomb smartBomb) {
      remove();
    }


    public void inCollisionWithNuke(Nuke nuke) {
      remove();
    }


    public boolean canCollide() {
      return active;
    }

    public void tick() {
      // Lifetime is decremented before moving, so a bullet with range 10 moves 9 times and is
      // removed on its tenth tick.
      tick --;
      if (tick <= 0) {
          remove();
          return;
      }

      Vector3i.add(position, velocity, position);
      sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), FPMath.intValue(position.getZ()));
      // The core size flickers randomly between 1x and 2x each tick.
      sprite.setScale(FPMath.fpValue(1.0 + Math.random()));
      sprite2.setLocation(sprite.getX(), sprite.getY(), sprite.getZ());
      emitter.setPosition(position.getX(), position.getY(), 0);
    }

    protected void doRemove() {
      sprite.setActive(false);
      sprite2.setActive(false);
      active = false;
      // The emitter is created in fireAt, so removal assumes the bullet was fired.
      emitter.remove();
      emitter = null;

      returnBulletToPool(this);
    }


    public void fireAt(Living from, Vector3i to, int accuracy) {
      from.getPosition(position);
      target.set(to);

      // Choose a spot to hit in cartesian terms
      int aim = Util.random(0, 100);
      // Misses grow with the shortfall: aim is 0 to 100, and when it exceeds accuracy the target
      // shifts by (aim - accuracy) * 4 in a random direction. For example, accuracy 70 and aim 90
      // put the target 80 units off.
      if (aim > accuracy) {
        double angle = Math.random() * Math.PI * 2;
        target.translate(FPMath.fpValue(Math.cos(angle) * (aim - accuracy) * 4), FPMath.fpValue(Math.sin(angle) * (aim - accuracy) * 4), 0);
      }

      Vector3i.sub(target, position, velocity);
      velocity.normalize();
      // Speed is the configured speed shifted by speedShift plus the shooter's own speed, so shots
      // from moving shooters travel faster.
      velocity.scale((speed << Game.getOptions().getSpeedShift()) + from.getVelocity().length());
      tick = range;

      Game.allocateSound(soundEffectResource, position, velocity, this);
      sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
      sprite2.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
      sprite.setActive(true);
      sprite2.setActive(true);
      // The trail emitter is moved with the bullet in tick and removed with it.
      emitter = emitterFeature.spawn(position.getX(), position.getY(), 0, 0, 0, 0);
    }


    public float getRadarBlip(Color color, Vector3i pos) {
      return 0;
    }

  }

  /**
   * ctor
   */
  public BulletFeature(String name) {
    super(name);
  }

  /**
   * Take the next free bullet from the pool, or null if none are left
   */
  protected EntityInstance doSpawn() {
    // Returns null when all maxBullets are in flight, so callers must handle a failed spawn.
    if (numBullets == maxBullets) {
      return null;
    } else {
      return bullet[numBullets ++];
    }
  }

  /**
   * Return bullet to the pool
   */
  private void returnBulletToPool(BulletInstance b) {
    // Swap removal keeps live bullets packed at the front. With three live, removing slot 0 moves
    // slot 2 into 0, puts the removed bullet at 2 and leaves two live; removing the last live one
    // swaps it with itself.
    assert numBullets > 0;

    // Swap in the last bullet
    bullet[b.index] = bullet[numBullets - 1];
    bullet[b.index].index = b.index;

    // Stick ourselves at the end
    bullet[numBullets - 1] = b;
    b.index = -- numBullets;
  }

  protected void doCreate() throws Exception {
    super.doCreate();

    spriteImage = new SpriteImage("spotlight.8.texture","glowing.style",4,4);
    spriteImage2 = new SpriteImage("spotlight.32.texture","glowing.style",16,16);
    if (Game.hasSound()) {
      soundEffectResource = (ALBuffer) Resources.get(soundEffect);
    }
      emitterFeature = (EmitterFeature) Resources.get(emitter);

    // Every bullet is built up front with its slot index, so none are allocated during play.
    bullet = new BulletInstance[maxBullets];
    for (int i = 0; i < maxBullets; i ++) {
      bullet[i] = new BulletInstance();
      bullet[i].index = i;
    }
  }

  protected void doDestroy() {
    super.doDestroy();

    spriteImage = null;
    spriteImage2 = null;
    soundEffectResource = null;
    emitterFeature = null;
    bullet = null;
  }

  public void load(Element element, Loader loader) throws Exception {
      super.load(element, loader);

      maxBullets = XMLUtil.getInt(element, "maxbullets");
      // Speed is read as a float and stored in fixed point, while range is a count of ticks.
      speed = FPMath.fpValue(XMLUtil.getFloat(element, "speed"));
      range = XMLUtil.getInt(element, "range");
      soundEffect = XMLUtil.getString(element, "soundeffect");
      emitter = XMLUtil.getString(element, "emitter");
  }

}
