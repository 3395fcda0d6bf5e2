/*
 * Defines a large boss enemy that moves in short steps, opens now and then to release other
 * gidrahs, and carries a set of gun pods that track and shoot at the player. Its settings and one
 * CubeGun per child element are read from XML in load, turned into resources in doCreate and
 * released in doDestroy, so create must run before any cube is spawned. Each spawned cube builds
 * its sprites and gun instances in initSprite, then on every tick picks a move, reacts to its
 * animation's events, moves, and ticks every gun. Hits reach the cube body only while it is open;
 * otherwise they are passed to the guns, and each gun takes only hits inside its own firing arc.
 */
package xap.eolgs.full;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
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
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import xap.Bullet;
import xap.Compass;
import xap.Feature;
import xap.FloatingLabel;
import xap.Game;
import xap.Gidrah;
import xap.HomingMovement;
import xap.Living;
import xap.Nuke;
import xap.Player;
import xap.SmartBomb;
import xap.effects.LabelEffect;
import xap.features.EmitterFeature;
import xap.features.EntityFeature;
import xap.features.GidrahFeature;
import xap.resources.HomingMovementResource;

/**
 * A gidrah which spawns pod minis
 */
public class EnormousCubeFeature extends GidrahFeature {

    public static final long serialVersionUID = 1L;

    // Mapping for load time resources
    private static final HashMap mapping = new HashMap();

    /**
     * Ticks one move lasts at speed shift 0; the move code divides it by the speed shift.
     */
    private int duration;
    private String wobbleAnimation;
    private String wobbleShadowAnimation;
    private String spawnGidrah;
    private int maxSpawned;
    /**
     * One entry per child element of the cube's XML, in document order; instance gun indexes
     * follow this order.
     */
    private CubeGun[] cubeGun;
    private String crosshair;
    /**
     * Read from the cube's own XML element and used by every gun instance to spawn the movement
     * that steers its crosshair.
     */
    private HomingMovementResource homingMovementResource;
    private String gunExplosionEmitter;
    private String spawnSound;
    private String cubeOpenSound;
    /**
     * The transient fields below are looked up from the name fields in doCreate and set back to
     * null in doDestroy.
     */
    private transient Animation wobbleAnimationResource;
    private transient Animation wobbleShadowAnimationResource;
    private transient GidrahFeature spawnGidrahFeature;
    private transient SpriteImage crosshairResource;
    private transient EmitterFeature gunExplosionEmitterFeature;
    private transient ALBuffer spawnSoundResource;
    private transient ALBuffer cubeOpenSoundResource;
    /**
     * Fixed-point distance moved per tick on each axis at speed shift 0.
     */
    private int speed;

    // Phases of an enormous cube
    private static final int THINKING = 0;
    /**
     * THINKING picks the next move and falls straight through into WOBBLING on the same tick.
     */
    private static final int WOBBLING = 1;

    static {
        // While load pushes this map onto the loader, a "gun" element is built as a CubeGun.
        mapping.put("gun", CubeGun.class);
    }

    /**
     * An enormous cube instance
     */
    private class EnormousCubeInstance extends GidrahInstance {

        private Sprite sprite;
        private Sprite shadowSprite;
        private FloatingLabel endOfDemoLabel;
        /**
         * dx and dy are the fixed-point step added to position each tick; moveDuration counts the
         * ticks left in the current move.
         */
        private int dx, dy, moveDuration;
        private int phase;
        /**
         * Ticks since beam-in started, used only to fade the sprites in.
         */
        private int spawnTick;
        /**
         * Counts gidrahs released by this cube; no more are released once it reaches maxSpawned.
         */
        private int numSpawned;
        private CubeGun.Instance[] cubeGunInstance;
        /**
         * Set when the animation reports event 1 and cleared on event 3; while false, damage goes
         * to the guns and not to the cube.
         */
        private boolean cubeIsOpen;
        /**
         * Ticks left before the damage flash is turned off; set by indicateDamage.
         */
        private int damageIndicationTick; 

        /**
         * Constructor
         */
        EnormousCubeInstance() {
            super();
        }

        /**
         * Both sprites start at the cube's position, and the shadow is drawn at double scale. Each
         * gun instance allocates its own sprites and movement, so initSprite must not run twice
         * for the same cube unless removeSprites runs first.
         */
        protected void initSprite() {
            sprite = Game.allocateSprite(this);
            shadowSprite = Game.allocateSprite(this);
            shadowSprite.setLayer(-2); // Put the shadow on the floor
            sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0); 
            shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
            sprite.setAnimation(wobbleAnimationResource);
            shadowSprite.setAnimation(wobbleShadowAnimationResource);
            shadowSprite.setScale(FPMath.TWO);

            cubeGunInstance = new CubeGun.Instance[cubeGun.length];
            for (int i = 0; i < EnormousCubeFeature.this.cubeGun.length; i ++) {
                cubeGunInstance[i] = cubeGun[i].spawn(EnormousCubeFeature.this, this);
            }
        }

        protected void doGidrahSpawnTick() {
            spawnTick += Game.getOptions().getTicksPerFrame();
            // Alpha grows with the ratio of elapsed beam-in ticks to the beam-in emitter's
            // duration, so at half that duration the ratio is 0.5.
            int alpha = (int)LinearInterpolator.instance.interpolate(0.0f, 255.0f, (float)spawnTick / (float)beamInEmitterFeature.getDuration());
            sprite.setAlpha(alpha);
            shadowSprite.setAlpha(alpha);
            // Guns fade in with the same alpha and are also ticked, so their crosshairs already
            // follow the cube during beam-in.
            for (int i = 0; i < cubeGunInstance.length; i ++) {
                cubeGunInstance[i].setAlpha(alpha);
                cubeGunInstance[i].tick();
            }
        }

        /**
         * Each sprite is checked for null and then nulled, so a second call does nothing; guns are
         * skipped when initSprite has not yet built them.
         */
        protected void removeSprites() {
            if (sprite != null) {
                sprite.deallocate();
                sprite = null;
            }
            if (shadowSprite != null) {
                shadowSprite.deallocate();
                shadowSprite = null;
            }
            if (cubeGunInstance != null) {
                for (int i = 0; i < cubeGunInstance.length; i ++) {
                    cubeGunInstance[i].removeSprites();
                }
            }
        }

        /**
         * Moves in one of the odd-numbered Compass directions: dir 0..3 gives index 1, 3, 5 or 7.
         * Dividing the duration by the speed shift and multiplying the step by it keeps the
         * distance the same. For example, duration 32, a fixed-point speed s and shift 1 give 16
         * ticks at a step of 2s.
         */
        private void wobbleRandomly() {
            int dir = Util.random(0,3);
            int destx = 0, desty = 0;
            dx = Compass.dx[(dir<<1)+1];
            dy = Compass.dy[(dir<<1)+1];
            moveDuration = duration >> Game.getOptions().getSpeedShift();
            dx *= speed << Game.getOptions().getSpeedShift();
            dy *= speed << Game.getOptions().getSpeedShift();
            phase = WOBBLING;
        }

        /**
         * Each axis steps by the sign of the distance to the target, so the cube moves diagonally
         * toward it; when the target lies exactly on an axis it steps positive. Targets and
         * position are compared as fixed-point values.
         */
        private void wobbleNastily(int hx, int hy) {
            if (hx < position.getX()) {
                dx = -1;
            } else {
                dx = 1;
            }
            if (hy < position.getY()) {
                dy = -1;
            } else {
                dy = 1;
            }
            moveDuration = duration >> Game.getOptions().getSpeedShift();
            dx *= speed << Game.getOptions().getSpeedShift();
            dy *= speed << Game.getOptions().getSpeedShift();
            phase = WOBBLING;
        }

        /**
         * Active tick
         */
        protected void doGidrahTick() {

            // Update flash
            if (damageIndicationTick > 0) {
                // The flash lasts the 4 ticks set in indicateDamage, counted down by ticks per
                // frame.
                damageIndicationTick -= Game.getOptions().getTicksPerFrame();
                if (damageIndicationTick <= 0) {
                    sprite.setFlash(false);
                }
            }

            switch (phase) {
                case THINKING :
                    // Pick which method of death to inflict on the player...
                    int chosenGun = Util.random(0, cubeGunInstance.length);
                    if (chosenGun == cubeGunInstance.length) {
                        wobbleRandomly(); // Cube itself will do bad stuff...
                    } else {
                        // Aim at the player, or the last known position of the player
                        int x, y;
                        // With a live gun, the target is the player's position less that gun's
                        // idle offset, so the cube moves to bring the player toward the gun's
                        // resting aim point. With a destroyed gun it heads for the player's last
                        // known position.
                        if (cubeGunInstance[chosenGun].isAlive()) {
                            x = Game.getPlayer().getPosition().getX() - cubeGun[chosenGun].idlexoffset;
                            y = Game.getPlayer().getPosition().getY() - cubeGun[chosenGun].idleyoffset;
                        } else {
                            x = Game.getPlayer().getLastKnownPosition().getX();
                            y = Game.getPlayer().getLastKnownPosition().getY();
                        }
                        wobbleNastily(x, y);
                    }
                    // fall through
                case WOBBLING :

                    // Animate
                    switch (sprite.getEvent()) {
                        case 0:
                        case 4:
                            break;
                        case 1:
                            shadowSprite.setSequence(4);
                            sprite.setEvent(4);
                            cubeIsOpen = true;
                            Game.allocateSound(cubeOpenSoundResource, position, null, this);
                            break;
                        case 2:
                            sprite.setEvent(4);
                            // Only one gidrah is released per event 2, placed at the cube's
                            // centre, and none once the cap is reached.
                            if (numSpawned < maxSpawned) {
                                Gidrah newGidrah = (Gidrah)spawnGidrahFeature.spawn();
                                newGidrah.setPosition(position.getX(), position.getY(), 0);
                                newGidrah.hatch();
                                Game.allocateSound(spawnSoundResource, position, null, this);
                                numSpawned ++;
                            }
                            break;
                        case 3:
                            cubeIsOpen = false;
                            sprite.setEvent(0);
                            break;
                        default: assert false;
                    }

                    // The step is added on every tick, whether or not the cube is thinking.
                    position.translate(dx, dy, 0);
                    moveDuration -= 1;

                    // When the move ends, the next tick picks a new move.
                    if (moveDuration == 0) {
                        phase = THINKING;
                    }
                    break;
                default: assert false;
            }
            // Sprites take the integer part of the fixed-point position.
            sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
            shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);

            // Also tick gun pod sprites
            for (int i = 0; i < cubeGunInstance.length; i ++) {
                cubeGunInstance[i].tick();
            }

            // Set only in the unregistered game; when that label is no longer visible, the game
            // and the demo end.
            if (endOfDemoLabel != null && !endOfDemoLabel.isVisible()) {
                Game.endGame();
                Game.endDemo();
            }
        }

        protected void doResIn() {
            // The cube always appears at fixed-point (512, 512) before its sprites are built.
            position.set(FPMath.fpValue(512), FPMath.fpValue(512), 0);
            initSprite();
        }

        // Collision with player/smartbomb/nuke has no effect on the enormous cube.

        public void inCollisionWithPlayer(Player player) {
        }
        
        public void inCollisionWithSmartBomb(SmartBomb smartBomb) {
        }
        
        public void inCollisionWithNuke(Nuke nuke) {
        }

        /**
         * While the cube is closed, the same hit is offered to every gun. Each gun ignores it if
         * the gun is destroyed or the hit point lies outside its arc, so one hit can wound several
         * guns whose arcs overlap.
         */
        public void damage(int points, int x, int y) {
            if (cubeIsOpen) {
                super.damage(points, x, y);
            } else {
                // Fire on each gun pod in turn
                for (int i = 0; i < cubeGunInstance.length; i ++) {
                    cubeGunInstance[i].damage(points, x, y);
                }
            }
        }

        protected void indicateDamage() {
            sprite.setFlash(true);
            // Counted in ticks and decremented by ticks per frame in doGidrahTick.
            damageIndicationTick = 4; 
        }

        /**
         * Only the second label is kept, and its disappearance ends the demo; a failure while
         * loading fonts or colours goes to Game.handleException.
         */
        protected void onGidrahBirth() {
            super.onGidrahBirth();
            // In demo mode, let the player know that the game quits after killing the Enormous cube..!
            if (!Game.isRegistered()) {
                try {
                    LabelEffect.spawn(FPMath.fpValue(400), FPMath.fpValue(318), 0, 0, (GLFont)(Object)Resources.get("impact-plain-32.glfont"),    (ColorSequenceResource)(Object)Resources.get("demo_end.colorseq"), "Oh no! What happens next....?", true);
                    endOfDemoLabel = LabelEffect.spawn(FPMath.fpValue(400), FPMath.fpValue(282), 0, 0, (GLFont)(Object)Resources.get("impact-plain-32.glfont"), (ColorSequenceResource)(Object)Resources.get("demo_end.colorseq"), "Find out in the registered version!", true);
                } catch (Exception e) {
                    Game.handleException(e);
                }
            }

        }

    }

    /**
     * A gun pod on the cube, loaded from one gun element: fixed-point offsets from the cube's
     * centre, a firing arc in degrees, a range, hit points, and images ordered across the arc.
     */
    public static class CubeGun extends Feature {

        public static final long serialVersionUID = 1L;

        /**
         * xoffset and yoffset place the pod's muzzle relative to the cube; the idle offsets give
         * the point the crosshair rests on when the player is out of the arc. All four are fixed
         * point.
         */
        private int xoffset, yoffset;
        private int idlexoffset, idleyoffset;
        /**
         * Degrees, measured as in getAngleToPoint; a maxAngle of 360 or more marks an arc that
         * wraps past 0.
         */
        private double minAngle, maxAngle;
        private String[] image;
        private transient SpriteImage[] imageResource;
        /**
         * Compared with a distance in plain units from FPMath.doubleValue, not with a fixed-point
         * value.
         */
        private double radius;
        private int hitPoints;

        /**
         * One gun on one cube. Its position and velocity belong to the crosshair, which the homing
         * movement moves through the Living methods.
         */
        public class Instance implements Living {

            /**
             * Cleared by remove; after that, tick and damage do nothing and the pod reports itself
             * as not alive.
             */
            private boolean active = true;
            private Sprite gunSprite;
            private Sprite crosshairSprite;
            private HomingMovement movement;
            private final EnormousCubeInstance cube;
            private final EnormousCubeFeature cubeFeature;
            private final Vector3i position = new Vector3i();
            private final Vector3i velocity = new Vector3i();
            /**
             * Adds up damage points; the gun is removed once this reaches hitPoints.
             */
            private int wounds;
            /**
             * Ticks left before the gun may fire again.
             */
            private int fireInterval;

            /**
             * Stands at the muzzle, the cube's position plus the offsets, and is passed to bullets
             * as their source; it is alive exactly while the gun is active.
             */
            private class GunPod implements Living {
                final Vector3i pos = new Vector3i();

                GunPod() {
                }

                public Vector3i getPosition() {
                    return pos;
                }
                public Vector3i getVelocity() {
                    return null;
                }
                public boolean isAlive() {
                    return active;
                }
                public void setPosition(int x, int y, int z) {
                    pos.set(x,y,z);
                }
                public Vector3i getPosition(Vector3i dest) {
                    dest.set(pos);
                    return dest;
                }
                public Vector3i getVelocity(Vector3i dest) {
                    return null;
                }
                public void setVelocity(int x, int y, int z) {
                    assert false;
                }
            }

            private GunPod gunPod = new GunPod();

            /**
             * Both sprites start fully transparent until the cube's beam-in raises their alpha.
             * The movement is spawned with this instance as its subject, and the first tick places
             * the crosshair and gun, so the cube's position must already be set.
             */
            Instance(EnormousCubeFeature cubeFeature, EnormousCubeInstance cube) {
                this.cubeFeature = cubeFeature;
                this.cube = cube;
                gunSprite = Game.allocateSprite(this);
                gunSprite.setAlpha(0);
                crosshairSprite = Game.allocateSprite(this);
                crosshairSprite.setAlpha(0);
                crosshairSprite.setImage(cubeFeature.crosshairResource);
                gunSprite.setLayer(1);
                movement = cubeFeature.homingMovementResource.spawn(this);
                tick();
            }

            /**
             * Only points inside the arc count, and the flash set here is turned off by the next
             * tick.
             */
            void damage(int points, int x, int y) {
                if (!active) {
                    return;
                }
                if (!pointIsVisible(x, y)) {
                    return;
                }
                wounds += points;
                gunSprite.setFlash(true);
                if (wounds >= hitPoints) {
                    remove();
                }
            }

            public boolean isAlive() {
                return active;
            }

            /**
             * The sprites are deactivated, not deallocated; the explosion appears at the muzzle,
             * converted from fixed point.
             */
            void remove() {
                gunSprite.setActive(false);
                crosshairSprite.setActive(false);
                active = false;
                cubeFeature.gunExplosionEmitterFeature.spawn(FPMath.intValue(cube.getPosition().getX() + xoffset), FPMath.intValue(cube.getPosition().getY() + yoffset),0,0,0,0);
            }

            /**
             * The crosshair homes on the player's last known position while it is inside the arc,
             * and otherwise on the idle point beside the cube. Firing waits for fireInterval to
             * run out and for the player to be visible.
             */
            void tick() {
                if (!active) {
                    return;
                }
                boolean isPlayerVisible = playerIsVisible();
                if (isPlayerVisible) {
                    movement.setDestination(Game.getPlayer().getLastKnownPosition().getX(), Game.getPlayer().getLastKnownPosition().getY());
                } else {
                    movement.setDestination(cube.getPosition().getX() +idlexoffset, cube.getPosition().getY() +idleyoffset);
                }
                movement.tick(); 
                crosshairSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
                gunPod.setPosition(cube.position.getX() + xoffset, cube.position.getY() + yoffset, 0);
		// Fire a bullet from time to time
                if (fireInterval > 0)  {
                    fireInterval -= Game.getOptions().getTicksPerFrame();
                } else if (isPlayerVisible) {
                    // If player can be detected, then fire at the player if possible
                    int dx = Game.getPlayer().getLastKnownPosition().getX() - position.getX();
                    int dy = Game.getPlayer().getLastKnownPosition().getY() - position.getY();
                    double ddx = FPMath.doubleValue(dx);
                    double ddy = FPMath.doubleValue(dy);
                    double dd = Math.sqrt(ddx * ddx + ddy * ddy);
                    if (dd < radius) {
                        Bullet b = (Bullet)cubeFeature.bulletFeature.spawn();
                        if (b == null) {
                            // Returns before the image and location updates below, so the gun
                            // sprite keeps its last image and flash for this tick.
                            return; // Hit bullet limit
                        }
                        // The bullet starts at the muzzle and is aimed at the crosshair.
                        b.fireAt(gunPod, position, 100);
                        // At least 30 ticks pass before the next shot, counted down by ticks per
                        // frame.
                        fireInterval = 30;
                    }

                }
                // The crosshair's angle is mapped to a 0..1 fraction across the arc. For a
                // wrapping arc of 300 to 420, an angle of 30 gives 390 < 420, so the scale is (390
                // - 300) / 120 = 0.75.
                double angle = getAngleToPoint(position.getX(), position.getY());
                double scale;
                if (angle + 360.0 < maxAngle) {
                    scale = (angle + 360.0 - minAngle) / (maxAngle - minAngle);
                } else {
                    scale = (angle - minAngle) / (maxAngle - minAngle);
                }
                // The fraction picks an image index from 0 to the last image, and the cast
                // truncates it.
                int i = (int)LinearInterpolator.instance.interpolate(0, imageResource.length - 1, (float)scale);
                gunSprite.setImage(imageResource[i]);
                gunSprite.setFlash(false);
                gunSprite.setLocation(FPMath.intValue(cube.getPosition().getX()), FPMath.intValue((cube.getPosition().getY())), 0);
            }

            /**
             * A dead player is never visible; otherwise only the arc test on the last known
             * position counts, with no range check.
             */
            boolean playerIsVisible() {
                Player player = Game.getPlayer();
                if (!player.isAlive()) {
                    return false;
                }
                return pointIsVisible(player.getLastKnownPosition().getX(), player.getLastKnownPosition().getY());
            }

            /**
             * Returns the angle in degrees, from 0 up to but not including 360, from the muzzle to
             * the point; atan2's negative results have 360 added. A point straight along +y gives
             * 90.
             */
            double getAngleToPoint(int x, int y) {
                double yd = FPMath.doubleValue(y - (cube.getPosition().getY() + yoffset));
                double xd = FPMath.doubleValue(x - (cube.getPosition().getX() + xoffset));
                double angle = Math.toDegrees(Math.atan2(yd, xd));
                if (angle < 0.0) {
                    angle += 360.0;
                }
                return angle;
            }

            /**
             * For a wrapping arc of 300 to 420: angle 350 passes the first test, angle 30 passes
             * because 390 <= 420, and angle 100 fails both.
             */
            boolean pointIsVisible(int x, int y) {
                double angle = getAngleToPoint(x, y);
                if (maxAngle >= 360.0) {
                    // Range wraps around the 0/360 point
                    if ((angle >= minAngle && angle <= 360.0) || (angle >= 0.0 && angle + 360.0 <= maxAngle)) {
                        return true;
                    } else {
                        return false;
                    }
                } 
                if (angle >= minAngle && angle <= maxAngle) {
                    return true;
                }
                return false;
            }

            /**
             * Sprites are checked for null and then nulled, so repeated calls do nothing.
             */
            void removeSprites() {
                if (gunSprite != null) {
                    gunSprite.deallocate();
                    gunSprite = null;
                }
                if (crosshairSprite != null) {
                    crosshairSprite.deallocate();
                    crosshairSprite = null;
                }
            }

	    /**
	     * Called on every tick of the cube's beam-in.
	     */
	    void setAlpha(int alpha) {
		gunSprite.setAlpha(alpha);
                crosshairSprite.setAlpha(alpha);
	    }

// Required to implement living interface.....

	    public Vector3i getPosition() {
                return position;
            }
	    /**
	     * A null dest gets a new copy; otherwise dest is filled and returned.
	     */
	    public Vector3i getPosition(Vector3i dest)   {
                if (dest == null) {
                    dest = new Vector3i(position);
                } else {
                    dest.set(position);
                }
                return dest;
            }
	    public Vector3i getVelocity() {
                return velocity;
            }
	    public Vector3i getVelocity(Vector3i dest) {
                if (dest == null) {
                    dest = new Vector3i(velocity);
                } else {
                    dest.set(velocity);
                }
                return dest;
            }
	    public void setPosition(int x, int y, int z) {
                position.set(x, y, z);
            }
            public void setVelocity(int x, int y, int z) {
                velocity.set(x, y, z);
            }

        }

/**
 * Load the CubeGun feature from XML
 * @param element the XML element
 * @param loader the resource loader
 * @throws Exception if there was a problem loading the resource
 */

	public void load(Element element, Loader loader) throws Exception {
		// Offsets are converted to fixed point, while the radius and angles stay plain numbers.
		// Image names come from the text of every image element under this one, in document order,
		// and that order runs across the arc from minAngle to maxAngle.
		super.load(element, loader);
		xoffset = FPMath.fpValue(XMLUtil.getInt(element, "xoffset"));
		yoffset = FPMath.fpValue(XMLUtil.getInt(element, "yoffset"));
		idlexoffset = FPMath.fpValue(XMLUtil.getInt(element, "idlexoffset"));
		idleyoffset = FPMath.fpValue(XMLUtil.getInt(element, "idleyoffset"));
		radius = XMLUtil.getFloat(element, "radius");
		minAngle = XMLUtil.getFloat(element, "minangle");
		maxAngle = XMLUtil.getFloat(element, "maxangle");
		hitPoints = XMLUtil.getInt(element, "hitpoints");

		NodeList imageNodeList = element.getElementsByTagName("image");
		image = new String[imageNodeList.getLength()];
		for (int i = 0; i < imageNodeList.getLength(); i ++) {
			Element imageNode = (Element)imageNodeList.item(i);
			Text textNode = (Text)imageNode.getFirstChild();
			image[i] = textNode.getData();
		}
	}

        /**
         * Images are resolved in the same order as their names, keeping the index-to-angle mapping
         * used by tick.
         */
        protected void doCreate() throws Exception {
            super.doCreate();
            imageResource = new SpriteImage[image.length];
            for (int i = 0; i < imageResource.length; i ++) {
                imageResource[i] = (SpriteImage)Resources.get(image[i]);
            }
        }

        protected void doDestroy() {
            super.doDestroy();
            imageResource = null;
        }

        /**
         * Gives the cube a new instance that allocates its own sprites and movement.
         */
        public Instance spawn(EnormousCubeFeature cubeFeature, EnormousCubeInstance cube) {
            return new Instance(cubeFeature, cube);
        }

    }

/**
 * Create an enormous cube
 * @param name
 */
    public EnormousCubeFeature(String name) {
        super(name);
    }

    /**
     * Load the EnormousCube feature from XML
     * @param element the XML element
     * @param loader the resource loader
     * @throws Exception if there was a problem loading the resource
     */
    public void load(Element element, Loader loader) throws Exception {
        // Names read here are resolved into resources only in doCreate.
        super.load(element, loader);

        spawnGidrah = XMLUtil.getString(element, "spawngidrah");
        wobbleAnimation = XMLUtil.getString(element, "wobbleanimation");
        wobbleShadowAnimation = XMLUtil.getString(element, "wobbleshadowanimation");
        // Speed is stored in fixed point, while duration stays a plain tick count.
        speed = FPMath.fpValue(XMLUtil.getFloat(element, "speed"));
        duration = XMLUtil.getInt(element, "duration");
        maxSpawned = XMLUtil.getInt(element, "maxspawned");
        crosshair = XMLUtil.getString(element, "crosshair");
        gunExplosionEmitter = XMLUtil.getString(element, "gunexplosionemitter");
        spawnSound = XMLUtil.getString(element, "spawnsound");
        cubeOpenSound = XMLUtil.getString(element, "cubeopensound");

        // The homing settings are read from the cube's own element, not from each gun element.
        homingMovementResource = new HomingMovementResource();
        homingMovementResource.load(element, loader); 

        // Every child element, whatever its tag, goes through the loader while the map is pushed.
        // popMap runs in finally so the map is removed even if a gun fails to load.
        try {
	    ArrayList guns = new ArrayList(3);
            loader.pushMap(mapping);
            NodeList childTagList = element.getChildNodes();
            int gunCount = 0;
            for (int i = 0; i < childTagList.getLength(); i ++) {
                if (childTagList.item(i) instanceof Element) {
                    Element childElement = (Element)childTagList.item(i);
		    guns.add(loader.load(childElement));
                }
            }

	    // The array keeps document order, which is the order of the cube's gun instances.
	    cubeGun = new CubeGun[guns.size()];
	    guns.toArray(cubeGun);

        } finally {
            loader.popMap();
        }
    }

    /**
     * The new instance gets its position and sprites only when it beams in, through doResIn.
     */
    protected EntityFeature.EntityInstance doSpawn() {
        return new EnormousCubeInstance();
    }

    /**
     * Sounds are looked up only when the game has sound, so without it the two buffers stay null.
     * Each gun's create resolves its images.
     */
    protected void doCreate() throws Exception {
        super.doCreate();
        wobbleAnimationResource = (Animation)Resources.get(wobbleAnimation);
        wobbleShadowAnimationResource = (Animation)Resources.get(wobbleShadowAnimation);
        spawnGidrahFeature = (GidrahFeature)Resources.get(spawnGidrah);
        crosshairResource = (SpriteImage)Resources.get(crosshair);
        gunExplosionEmitterFeature = (EmitterFeature)Resources.get(gunExplosionEmitter);
        if (Game.hasSound()) {
            spawnSoundResource = (ALBuffer)Resources.get(spawnSound);
            cubeOpenSoundResource = (ALBuffer)Resources.get(cubeOpenSound);
        }

        for (int i = 0; i < cubeGun.length; i ++) {
            cubeGun[i].create();
        }
    }

    /**
     * Each gun's destroy is also called, so it drops its image resources.
     */
    protected void doDestroy() {
        super.doDestroy();
        wobbleAnimationResource = null;
        wobbleShadowAnimationResource = null;
        spawnGidrahFeature = null;
        crosshairResource = null;
        gunExplosionEmitterFeature = null;
        spawnSoundResource = null;
        cubeOpenSoundResource = null;

        for (int i = 0; i < cubeGun.length; i ++) {
            cubeGun[i].destroy();
        }
    }


}
