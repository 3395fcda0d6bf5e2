/*
 * Manages the player's blobs. A single registered instance loads settings and resources, then
 * spawns blob instances that wander the arena and can be captured, released, rescued, mutated,
 * killed or jellified. Two shared lists hold their state: blobs are those currently on the field
 * and eligible for getRandomBlob, while survivors are those credited to the player and carried
 * into the next level. The static entry points delegate to the registered instance, so they work
 * only between register and deregister. The lists exist only between doCreate and doDestroy.
 */
package xap.features;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.openal.ALBuffer;
import com.shavenpuppy.jglib.opengl.GLFont;
import com.shavenpuppy.jglib.resources.ColorSequenceResource;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.sprites.SpriteImage;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import java.util.ArrayList;

import org.lwjgl.util.Color;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import xap.BattleZone;
import xap.Blob;
import xap.Compass;
import xap.Emitter;
import xap.Entity;
import xap.FloatingLabel;
import xap.Game;
import xap.Laser;
import xap.effects.LabelEffect;

/**
 * Intelligent little blobs of "happiness" (erm)
 * These can mutate if they are kidnapped by evil enemies
 */
public class BlobFeature extends EntityFeature {
  public static final long serialVersionUID = 1L;

  // Singleton holder
  private static BlobFeature instance;

  // Static variables
  private static int nameCounter;

  // States
  private static final int THINKING = 0;
  private static final int MOVING = 1;
  private static final int CAPTURED = 2;
  private static final int MUTATING = 3;
  private static final int DYING = 4;

  // XML data
  private String explosionEmitter;
  private String capturedSoundEffect;
  private String rescuedSoundEffect;
  private String[] cuteName;
  private int rescueBonus;
  private int stylishRescueBonus;
  private String bonusPointsFont;
  private String bonusPointsColorSequence;
  private String blobNameFont;
  private String blobNameColorSequence;
  private String goldenBlobEmitter;
  private int defaultBlobs;
  private int maxBlobs;

  // Resources
  private transient EmitterFeature explosionEmitterFeature;
  private transient ALBuffer capturedSoundEffectResource;
  private transient ALBuffer rescuedSoundEffectResource;
  private transient Animation blobAnimationResource;
  private transient Animation blobShadowAnimationResource;
  private transient GLFont bonusPointsFontResource;
  private transient ColorSequenceResource bonusPointsColorSequenceResource;
  private transient GLFont blobNameFontResource;
  private transient ColorSequenceResource blobNameColorSequenceResource;
  private transient EmitterFeature goldenBlobEmitterFeature;
  private transient SpriteImage haloImageResource;

  // Collections
  private transient ArrayList blobs;
  private transient ArrayList survivors;

  /**
   * ctor
   */
  public BlobFeature(String name) {
    super(name);
  }

  /**
   * Register hook
   */
  public void register() {
    super.register();
    // Only one blob feature may be registered at a time; the static accessors read instance and
    // fail with a NullPointerException when none is registered.
    assert instance == null;
    instance = this;
  }

  /**
   * Deregister hook
   */
  public void deregister() {
    super.deregister();
    instance = null;
  }

  protected EntityInstance doSpawn() {
    // Every spawn builds a fresh instance with its own three sprites and the next cute name,
    // rather than reusing a pooled one.
    return new BlobInstance();
  }

  /**
   * Clear blob survivors at start of new game
   */
  public void onNewGame() throws Exception {
    super.onNewGame();

    // Survivors from the previous game are dropped so the first onNewLevel has nothing to carry
    // over.
    survivors.clear();
  }

  /**
   * Spawn a new batch of blobs at the start of a new level
   */
  public void onNewLevel() throws Exception {
    super.onNewLevel();

    // Each survivor from the previous level is replaced by a freshly spawned instance that
    // inherits its name and one more level of survival, keeping the same index in survivors.
    int n = survivors.size();
    for (int i = 0; i < n; i ++) {
      BlobInstance blob = (BlobInstance) spawn();
      blob.respawnAs(i);
    }

    // On checkpoint levels, top up to the default number of blobs
    if (Game.getGameMode().isCheckPointLevel()) {
      // Only the shortfall is added: with defaultBlobs 5 and three survivors two new blobs are
      // spawned, and none when survivors already meet or exceed the default.
      for (int i = 0; i < defaultBlobs - n; i ++) {
        survivors.add(spawn());
      }
    }

  }

  /**
   * Create a new blob
   * at the specified position
   */
  public static void createNewBlob(int x, int y) {
    instance.doCreateNewBlob(x, y);
  }

  /**
   * Create a new blob
   * at the specified position
   */
  private void doCreateNewBlob(int x, int y) {
    // When survivors already number maxBlobs, e.g. 8 of 8, the player is told and nothing is
    // spawned; otherwise the new blob is placed at the given point and counted as a survivor.
    if (survivors.size() == maxBlobs) {
      Game.getPlayer().tooManyBlobs();
    } else {
      BlobInstance blob = (BlobInstance) spawn();
      blob.setPosition(x, y, 0);
      survivors.add(blob);
    }
  }

  /**
   * @return a random Blob
   */
  public static Blob getRandomBlob() {
    return instance.doGetRandomBlob();
  }

  /**
   * @return a random Blob
   */
  private Blob doGetRandomBlob() {
    // Picks from the field list, not survivors, so mutated or dead blobs are never chosen; an
    // empty field yields null.
    if (blobs.size() == 0) {
      return null;
    } else {
      return (Blob) blobs.get(Util.random(0, blobs.size()-1));
    }
  }

  /**
   * @return a Blob (nothing random about this, move along)
   */
  public static Blob getBlob(int index) {
    // Indexes survivors directly, so index must lie in 0 to getNumBlobs() - 1.
    return (Blob) instance.survivors.get(index);
  }

  /**
   * @return the number of existing Blobs (could return 0 if all collected by the enemy)
   */
  public static int getNumBlobs() {
    return instance.survivors.size();
  }

  protected void doCreate() throws Exception {
    super.doCreate();

    explosionEmitterFeature = (EmitterFeature) Resources.get(explosionEmitter);
    // Sound buffers are looked up only when sound is enabled and otherwise stay null.
    if (Game.hasSound()) {
      rescuedSoundEffectResource = (ALBuffer) Resources.get(rescuedSoundEffect);
      capturedSoundEffectResource = (ALBuffer) Resources.get(capturedSoundEffect);
    }
    // The animation and halo image names are fixed here rather than read from XML.
    blobAnimationResource = (Animation) Resources.get("blob.animation");
    blobShadowAnimationResource = (Animation) Resources.get("blob_shadow.animation");
    bonusPointsFontResource = (GLFont) Resources.get(bonusPointsFont);
    bonusPointsColorSequenceResource = (ColorSequenceResource) Resources.get(bonusPointsColorSequence);
    blobNameFontResource = (GLFont) Resources.get(blobNameFont);
    blobNameColorSequenceResource = (ColorSequenceResource) Resources.get(blobNameColorSequence);
    goldenBlobEmitterFeature = (EmitterFeature) Resources.get(goldenBlobEmitter);
    haloImageResource = (SpriteImage) Resources.get("pointlight.64.imagebank.0");

    // Both lists are created here with capacity maxBlobs, so onNewGame, onNewLevel and the blob
    // methods must run after doCreate.
    blobs = new ArrayList(maxBlobs);
    survivors = new ArrayList(maxBlobs);
  }

  protected void doDestroy() {
    super.doDestroy();

    explosionEmitterFeature = null;
    rescuedSoundEffectResource = null;
    capturedSoundEffectResource = null;
    blobAnimationResource = null;
    blobShadowAnimationResource = null;
    bonusPointsFontResource = null;
    bonusPointsColorSequenceResource = null;
    blobNameFontResource = null;
    blobNameColorSequenceResource = null;
    goldenBlobEmitterFeature = null;
    blobs = null;
    survivors = null;
  }

  public void load(Element element, Loader loader) throws Exception {
      super.load(element, loader);

      // Each setting is read by name from the element; the two bonuses and the two blob counts are
      // plain ints.
      explosionEmitter = XMLUtil.getString(element, "explosionemitter");
      rescuedSoundEffect = XMLUtil.getString(element, "rescuedsoundeffect");
      capturedSoundEffect = XMLUtil.getString(element, "capturedsoundeffect");
      rescueBonus = XMLUtil.getInt(element, "rescuebonus");
      stylishRescueBonus = XMLUtil.getInt(element, "stylishrescuebonus");
      bonusPointsFont = XMLUtil.getString(element, "bonuspointsfont");
      bonusPointsColorSequence = XMLUtil.getString(element, "bonuspointscolorsequence");
      blobNameFont = XMLUtil.getString(element, "blobnamefont");
      blobNameColorSequence = XMLUtil.getString(element, "blobnamecolorsequence");
      goldenBlobEmitter = XMLUtil.getString(element, "goldenblobemitter");
      defaultBlobs = XMLUtil.getInt(element, "defaultblobs");
      maxBlobs = XMLUtil.getInt(element, "maxblobs");

      // Get cute names
      NodeList nodeList = element.getElementsByTagName("cutename");
      // getElementsByTagName matches cutename elements at any depth, and each must have a text
      // node as its first child. At least one is needed, because the instance constructor takes
      // the name index modulo this array's length.
      cuteName = new String[nodeList.getLength()];
      for (int i = 0; i < nodeList.getLength(); i ++) {
          Element cuteNameElement = (Element) nodeList.item(i);
          cuteName[i] = ((Text) cuteNameElement.getFirstChild()).getData();
      }
  }

  /**
   * Inner class: Blob instances
   */
  final private class BlobInstance extends EntityInstance implements Blob, Blob.Collider {

    // Instance data
    private Sprite sprite;
    private Sprite shadowSprite;
    private Sprite haloSprite;

    /**
     * dx and dy are the fixed-point step applied each tick while MOVING; duration counts the ticks
     * left in the current move or death.
     */
    private int dx;
    private int dy;
    private int duration;
    private int state;
    private int cuteNameIndex;
    private FloatingLabel label;
    /**
     * survivalTime counts the levels this blob identity has been carried over through respawnAs,
     * and above 4 the blob is golden. immuneTick blocks collisions for a while after a rescue.
     */
    private int survivalTime;
    private Emitter goldenEmitter;
    private int immuneTick;

    /**
     * Init
     */
    BlobInstance() {
      // Each blob owns three sprites, all starting inactive: the body, a shadow on layer -2 at
      // double scale, and a halo on layer -3 that is shown only for golden blobs.
      sprite = Game.allocateSprite(this);
      sprite.setAnimation(blobAnimationResource);
      sprite.setActive(false);

      shadowSprite = Game.allocateSprite(this);
      shadowSprite.setLayer(-2);
      shadowSprite.setAnimation(blobShadowAnimationResource);
      shadowSprite.setActive(false);
      shadowSprite.setScale(FPMath.TWO);

      haloSprite = Game.allocateSprite( this );
      haloSprite.setLayer(-3);
      haloSprite.setImage(haloImageResource);
      haloSprite.setActive(false);
      haloSprite.setColors(0xff, 0xff, 0x80, 0x7f);
      haloSprite.setScale(FPMath.TWO);

      // nameCounter is shared by all instances, so names cycle: with three cute names, successive
      // blobs get indices 0, 1, 2, 0 and so on.
      cuteNameIndex = nameCounter ++;
      nameCounter %= cuteName.length;
    }

    public void spawn() {
      sprite.setActive(true);
      shadowSprite.setActive(true);
      // The start point is random within 64 to 960 on each axis, converted to fixed point, and the
      // blob then joins the field list.
      position.set(FPMath.fpValue(Util.random(0, 896) + 64), FPMath.fpValue(Util.random(0, 896) + 64), 0);
      blobs.add(this);
    }

    // Take over the identity of the survivor at the given index
    private void respawnAs(int index) {
      // The survivor at index is the previous level's instance. Its name and survival count are
      // copied, and this instance takes its slot, so survivors keeps its size and order.
      BlobInstance s = (BlobInstance) survivors.get(index);
      cuteNameIndex = s.cuteNameIndex;
      survivalTime = s.survivalTime + 1;

      survivors.set(index, this);

      // Respawn golden, if it was golden
      if (isGolden()) {
        // A blob starting at zero becomes golden on its fifth carry-over, when survivalTime
        // reaches 5. The emitter spawns at the origin and is moved onto the blob in tick.
        goldenEmitter = goldenBlobEmitterFeature.spawn(0,0,0,0,0,0);
        haloSprite.setActive( true );
      }
    }

    public void tick() {

      // Actions per state
      switch  (state) {
        case THINKING : {
          // A thinking blob starts a move with a 5% chance per tick, which is roughly once every
          // 20 ticks.
          if (Math.random() < 0.05) {

            // Pick a random direction
            int dir = Util.random(0,3);
            int destx = 0;
            int desty = 0;

            // Loop until we find an acceptable direction
            do {
              // Directions are tried in turn from a random start, wrapping through the mask; for
              // example, a start of 3 tries 0, 1, 2, 3. Each direction uses every second entry of
              // the Compass tables and is accepted only if a lookahead point dx << (5 +
              // speedShift) away stays within 0 to FPWIDTH on both axes.
              dir ++;
              dir &= 3;
              dx = FPMath.fpValue(Compass.dx[ dir << 1 ]);
              dy = FPMath.fpValue(Compass.dy[ dir << 1 ]);
              destx = position.getX() + (dx << (5 + Game.getOptions().getSpeedShift()));
              desty = position.getY() + (dy << (5 + Game.getOptions().getSpeedShift()));
            } while (destx < 0 || destx >= BattleZone.FPWIDTH ||
                desty < 0 || desty >= BattleZone.FPWIDTH);

            // The move lasts 16 >> speedShift ticks, e.g. 16 at shift 0 or 8 at shift 1.
            duration = 0x10 >> Game.getOptions().getSpeedShift();
            state = MOVING;
          }
          break;
        }

        case MOVING : {
          // The blob steps once per tick and goes back to THINKING when the count reaches zero.
          position.translate(dx, dy, 0);
          duration --;
          if (duration == 0) {
            state = THINKING;
          }
          break;
        }

        // Captured and mutating blobs do not move on their own; they wait for mutate, release,
        // rescue, kill or jellify.
        case CAPTURED : {
          break;
        }

        case MUTATING : {
          break;
        }

        case DYING : {
          duration --;
          if (duration == 0) {
            remove();
          }
          break;
        }

        default : {
          assert false;
          break;
        }
      }

      // Immunity counts down by ticks per frame, so a rescue's 15 lasts 15 ticks at one tick per
      // frame.
      if (immuneTick > 0) {
          immuneTick -= Game.getOptions().getTicksPerFrame();
      }
      // Sprites are null after doRemove, so positioning is skipped for removed blobs.
      if (sprite != null) {
        sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
        shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
        if (goldenEmitter != null) {
            goldenEmitter.setPosition(position.getX(), position.getY(), 0);
        }
        if (isGolden()) {
            haloSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
        }
      }

      // The name label is dropped once it has faded, so displayName spawns a fresh one next time.
      if (label != null && !label.isVisible() ) {
        label = null;
      }

    }

    /**
     * Handle a collision with another collision object.
     * @param dest - the collision object this object is colliding with.
     */
    public void inCollisionWith(Entity dest) {
        // Double dispatch: the other entity decides how to react to a blob.
        dest.inCollisionWithBlob( this );
    }

    /**
     * Method inCollisionWithLaser.
     * @param laser
     */
    public void inCollisionWithLaser(Laser laser) {
      // Laser hits are resolved by the current game mode.
      Game.getGameMode().handleCollision(this, laser);
    }


    public boolean capture() {
      // Only a THINKING blob can be captured; a moving, captured or mutating one refuses, and the
      // caller gets false. On success the blob squeaks, alerts the player and enters CAPTURED.
      switch (state) {
        case THINKING : {
          Game.allocateSound(capturedSoundEffectResource, position, null, this);

          // Notify the player of the attack
          Game.getPlayer().notifyAttack(this);
          setState(CAPTURED);
          return true;
        }

        case MOVING :
        case CAPTURED :
        case MUTATING :
          return false;

        default :
          assert false;
          return false;
      }
    }

    private void setState(int newState) {
      // Setting the current state again does nothing. Otherwise the asserts allow MOVING and
      // CAPTURED only from THINKING, MUTATING only from CAPTURED, and DYING from any state but
      // MUTATING.
      if (state != newState) {
        switch (newState) {

          case THINKING : {
            state = newState;
            break;
          }

          case MOVING : {
            assert state == THINKING : "Illegal blob state change";
            state = newState;
            break;
          }

          case CAPTURED : {
            assert state == THINKING : "Illegal blob state change";
            state = newState;
            break;
          }

          case MUTATING : {
            assert state == CAPTURED : "Illegal blob state change";
            state = newState;
            break;
          }

          case DYING : {
            assert state != MUTATING : "Illegal blob state change";
            state = newState;
            // Entering DYING removes the blob at once.
            remove();
            break;
          }

          default : {
            assert false : "Illegal blob state";
            break;
          }

        }
      }
    }

    protected void doRemove() {
      // Each sprite is deallocated once and nulled, so tick and a repeated removal skip it. The
      // blob leaves the field list but stays in survivors.
      if (sprite != null) {
        sprite.deallocate();
        sprite = null;
      }

      if (shadowSprite != null) {
        shadowSprite.deallocate();
        shadowSprite = null;
      }

      if (haloSprite != null) {
        haloSprite.deallocate();
        haloSprite = null;
      }
      if (goldenEmitter != null) {
          goldenEmitter.remove();
      }

      blobs.remove(this);
    }

    /**
     * Method decrementBlobCount.
     */
    private void decrementBlobCount() {
      // Once the last survivor is gone and the game is still running, the game mode handles the
      // loss; any exception it throws goes to Game.handleException instead of propagating.
      survivors.remove(this);
      if (survivors.size() == 0 && !Game.isGameOver()) {
        try {
          Game.getGameMode().doLastBlobDeath();
        } catch (Exception e) {
          Game.handleException(e);
        }
      }
    }

    public void kill() {
      // The game mode is told before the state changes. The blob then leaves both the field and
      // survivors, and an explosion spawns where it was.
      Game.getGameMode().onBlobDeath(this);
      setState(DYING);
      blobs.remove(this);
      decrementBlobCount();
      explosionEmitterFeature.spawn(position.getX(), position.getY(), 0, 0, 0, 0);
    }

    public void mutate() {
      // Requires CAPTURED. The blob is hidden and taken off the field but remains a survivor until
      // it is killed, jellified or rescued.
      setState(MUTATING);
      blobs.remove(this);
      sprite.setActive(false);
      shadowSprite.setActive(false);
      if (goldenEmitter != null) {
          goldenEmitter.setActive(false);
          haloSprite.setActive(false);
      }
    }

    public void release() {
      setState(THINKING);
      // Release pays the stylish bonus, doubled for golden blobs, so 50 becomes 100. It returns
      // the blob to THINKING without re-adding it to the field list or making it immune.
      int bonus = (isGolden()) ? (stylishRescueBonus * 2) : stylishRescueBonus;
      LabelEffect.spawn(position.getX(), position.getY(), 0, FPMath.fpValue(0.5f), bonusPointsFontResource, bonusPointsColorSequenceResource, String.valueOf(bonus), false);
      Game.allocateSound(rescuedSoundEffectResource, position, null, this);
      Game.getGameMode().addScore(bonus);
      Game.getGameMode().onBlobRelease(this);
    }

    public void rescue() {
      setState(THINKING);
      // Rescue pays rescueBonus, doubled when golden, and restores a mutated blob. Its sprites
      // come back on, plus the halo and emitter if golden, it rejoins the field, and it gets 15
      // ticks of collision immunity.
      int bonus = (isGolden()) ? (rescueBonus * 2) : rescueBonus;
      LabelEffect.spawn(position.getX(), position.getY(), 0, FPMath.fpValue(0.5f), bonusPointsFontResource, bonusPointsColorSequenceResource, String.valueOf(bonus), false);
      Game.getGameMode().addScore(bonus);
      Game.getGameMode().onBlobRescue(this);
      Game.allocateSound(rescuedSoundEffectResource, position, null, this);
      sprite.setActive(true);
      shadowSprite.setActive(true);
      if (goldenEmitter != null) {
          goldenEmitter.setActive(true);
          haloSprite.setActive(true);
      }
      blobs.add(this);
      immuneTick = 15;
    }

    public void jellify() {
      // Takes the blob off the field and out of survivors at once, with no explosion or death
      // notification.
      remove();
      decrementBlobCount();
    }

    public boolean isAlive() {
      // Captured blobs still count as alive; mutating and dying ones do not.
      return (state == MOVING || state == THINKING || state == CAPTURED);
    }

    public boolean isCaptured() {
      return (state == CAPTURED || state == MUTATING);
    }

    public boolean canCollide() {
      // Collisions need a live blob whose post-rescue immunity has run out.
      return isAlive() && immuneTick <= 0;
    }

    public String getCuteName() {
        return cuteName[cuteNameIndex];
    }

    public void displayName() {
      if (label != null) {
          label.reset();
      } else {
          // The label starts one radius above the blob. Later calls reset the existing label
          // instead of spawning another, until tick drops it once it is invisible.
          label = LabelEffect.spawn(position.getX(), position.getY() + (getRadius()), 0, 0, blobNameFontResource, blobNameColorSequenceResource, getCuteName(), false);
      }
    }

    public boolean isGolden() {
      // True once survivalTime exceeds 4, which is after five level carry-overs.
      if (survivalTime > 4) {
          return true;
      } else {
          return false;
      }
    }

    // Radar
    public float getRadarBlip(Color color, Vector3i pos) {
      // Mutating blobs are hidden from the radar by returning zero; all others report their
      // position in a fixed color and return one.
      if (state == MUTATING) {
          return 0.0f;
      }

      color.set((byte) 0, (byte) 0x40, (byte) 0xff);
      pos.set(position);
      return 1.0f;
    }
  }

  /**
   * Method getBlobAnimationResource.
   * @return Animation
   */
  public Animation getBlobAnimationResource() {
    return blobAnimationResource;
  }

  /**
   * Method getBlobShadowAnimationResource.
   * @return Animation
   */
  public Animation getBlobShadowAnimationResource() {
    return blobShadowAnimationResource;
  }

  /**
   * Squeak!
   * @param pos
   */
  public void squeak(Vector3i pos) {
    // Plays the captured sound at an arbitrary position, with the feature rather than a blob as
    // owner.
    Game.allocateSound(capturedSoundEffectResource, pos, null, this);
  }

}
