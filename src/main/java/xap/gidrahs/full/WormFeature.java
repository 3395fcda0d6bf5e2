/*
 * Defines a worm enemy whose spawned instances wander along one of 32 headings, pause at random,
 * sometimes turn toward the player's last known position, and sometimes split off a new worm at
 * their own position. load reads the tuning values, and doCreate fetches 32 body and 32 shadow
 * animations. Each instance's tick moves it while wriggling and chooses its next action whenever
 * its body animation raises event 1. Speed, split chance and pause length all scale with the
 * number of levels past the game mode's difficulty level. A count of live worms, kept by birth and
 * removal and cleared on each new level, caps splitting.
 */
package xap.gidrahs.full;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.openal.ALBuffer;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import org.w3c.dom.Element;

import xap.Game;
import xap.features.EntityFeature;
import xap.gidrahs.BasicGidrahFeature;

/**
 * Worm enemy
 */
public class WormFeature extends BasicGidrahFeature {

    public static final long serialVersionUID = 1L;

    /**
     * A scratch pad. Used to store the vector from the worm to the player
     */
    private static final Vector3i scratchVector = new Vector3i();

    /** State */
    private static final int WRIGGLING = 0, STILL = 1;

    /**
     * Worm instance
     */
    private class WormInstance extends BasicGidrahInstance {

        /**
         * Current direction
         */
        private int direction;

        /**
         * Number of split children
         */
        private int children;

        /**
         * Pause countdown
         */
        private int tick;

        /**
         * State
         */
        private int phase;

        /**
         * Actual speed of this spawn
         */
        private final int newSpeed;

        /**
         * Constructor
         */
        WormInstance() {
            // Compute newSpeed
            int level = Game.getCurrentLevel();
            // Speed is fixed for the instance's lifetime. Below the difficulty level it is the
            // base speed; otherwise speedDifficultyFactor is added once per level above it. For
            // example, level 5 with difficulty level 3 gives speed + 2 * speedDifficultyFactor,
            // both in FPMath fixed point as load converts them.
            if (level < Game.getGameMode().getDifficultyLevel()) {
                newSpeed = speed;
            } else {
                newSpeed = speed + speedDifficultyFactor * (Game.getCurrentLevel() - Game.getGameMode().getDifficultyLevel());
            }
        }

        /**
         * Set the direction of travel and the matching animation
         * @param direction one of 32 directions
         */
        private void setDirection(int direction) {
            this.direction = direction;
            // Adjacent directions are 2048 FPMath angle units apart. The fixed-point speed is
            // split into x and y parts and shifted left by the options' speed shift, so each step
            // of shift doubles the velocity.
            velocity.set(
                    FPMath.mul(newSpeed, FPMath.cos(direction * 2048)) << Game.getOptions().getSpeedShift(),
                    FPMath.mul(newSpeed, FPMath.sin(direction * 2048)) << Game.getOptions().getSpeedShift(),
                    0);

            // Map the direction onto the animation index
            int ad = 31 - direction;
            // ad works out to (55 - direction) % 32, so direction 0 maps to animation 23, 23 maps
            // to 0 and 31 maps to 24. Adding 24 to 31 - direction before the modulo keeps ad in
            // 0..31, but only when direction itself is in 0..31.
            ad += 24;
            ad %= 32;
            // Body and shadow use the same index, so the shadow always faces the same way as the
            // body.
            sprite.setAnimation(animation[ad]);
            shadowSprite.setAnimation(shadowAnimation[ad]);
        }

        protected void initSprite() {
            // A fresh worm starts with a random heading; phase starts at 0, which is WRIGGLING.
            setDirection(Util.random(0, 31));
            shadowSprite.setScale(FPMath.TWO);
        }

        protected void doGidrahTick() {
            super.doGidrahTick();

            switch (phase) {
            case STILL:
                // The countdown drops by 1 + speed shift per tick, so with shift 1 a pause of 30
                // ends after 15 ticks.
                tick -= 1 + Game.getOptions().getSpeedShift();
                if (tick <= 0) {
                    phase = WRIGGLING;
                    // Reapplying the stored heading restores the animations that were nulled when
                    // the pause began. No break follows, so the worm also moves on this same tick.
                    setDirection(direction);
                } else {
                    // While paused the worm does not move, but the sprite locations at the end are
                    // still set.
                    break;
                }

                // $FALL-THROUGH$
            case WRIGGLING:
                // Position and velocity are both fixed point, so the sum is written back into
                // position.
                Vector3i.add(position, velocity, position);

                // Wiggle their tails
                if (sprite.getEvent() == 1) {
                    // Decisions happen only when the body animation raises event 1. Clearing the
                    // event makes each signal count once rather than once per tick.
                    sprite.setEvent(0);

                    // Maybe halt
                    if (Math.random() < 0.5) {
                        // Just stand around for a moment
                        tick = Util.random(minPause, getMaxPauseTime());
                        // Nulling both animations stops them for the pause. The velocity is not
                        // used while STILL, and setDirection recomputes it when the pause ends.
                        sprite.setAnimation(null);
                        shadowSprite.setAnimation(null);
                        phase = STILL;
                    } else {
                        // Wiggle...maybe turn, maybe split
                        if (Util.random(0, 100) < homingAccuracy) {
                            // Point towards player's last-known-position
                            Vector3i.sub(Game.getPlayer().getLastKnownPosition(), position, scratchVector);
                            // atan2 depends only on the ratio of y to x, so the fixed-point scale
                            // of the vector does not change the angle.
                            double angle = Math.atan2(scratchVector.getY(), scratchVector.getX());
                            // The angle, in -pi..pi, becomes 32nds of a turn truncated toward
                            // zero, then is shifted into 0..31. For example, -pi/2 gives -8, which
                            // becomes 24, while pi/4 gives 4 unchanged.
                            int newDirection = (int) (32 * angle / (Math.PI * 2));
                            newDirection += 32;
                            newDirection %= 32;
                            setDirection(newDirection);
                        }

                        // Maybe split
                        if (children < maxChildren && totalWorms < maxWorms && Util.random(0, 100) < getSplitChance()) {
                            // The new instance comes from the outer feature's spawn. A null result
                            // skips the split without using up any of the child budget.
                            WormInstance worm = (WormInstance) WormFeature.this.spawn();
                            if (worm != null) {
                                children++;
                                // The child is placed at this worm's position before it hatches.
                                getPosition(worm.position);
                                worm.hatch();

                                // Produce sound effects
                                Game.allocateSound(splitSoundEffectResource, position, null, this);
                                // The child starts with the parent's updated count, so the split
                                // budget shrinks each generation. With maxChildren 3, a first
                                // split leaves both worms at 1, and each can split twice more.
                                worm.children = children;
                            }
                        }

                    }

                }

                break;
            default:
                // phase only ever holds WRIGGLING or STILL.
                assert false;
                break;
            }

            // The sprite and shadow are placed at the integer part of the fixed-point position in
            // both phases.
            sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
            shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
        }

        protected void doResIn() {
            // Emerging worms are put at a random location.
            randomLocation(position);
        }

        /**
         * @return the split chance, scaled by difficulty
         */
        private int getSplitChance() {
            int level = Game.getCurrentLevel();
            if (level < Game.getGameMode().getDifficultyLevel()) {
                return splitChance;
            } else {
                // The float product is truncated by the cast, and the result is compared with
                // Util.random(0, 100) as a percentage. For example, splitChance 10, factor 2.5 and
                // three levels over give 17.5, returned as 17.
                return (int) (splitChance + splitDifficultyFactor * (level - Game.getGameMode().getDifficultyLevel()));
            }
        }

        /**
         * @return the maximum pause time, scaled by difficulty
         */
        private int getMaxPauseTime() {
            int level = Game.getCurrentLevel();
            if (level < Game.getGameMode().getDifficultyLevel()) {
                return maxPause;
            } else {
                // Pauses shorten as the level rises past the difficulty level. For example,
                // maxPause 60, factor 4.5 and two levels over give 60 - 9 = 51.
                return maxPause - (int) (pauseDifficultyFactor * (level - Game.getGameMode().getDifficultyLevel()));
            }
        }

        protected void doGidrahBirth() {
            super.doGidrahBirth();
            // totalWorms belongs to the outer feature, so it counts live worms across all
            // instances of this type. The split test compares it with maxWorms.
            totalWorms++;
        }

        /**
         * @see xap.gidrahs.BasicGidrahFeature.BasicGidrahInstance#doGidrahRemove()
         */
        protected void doGidrahRemove() {
            super.doGidrahRemove();
            // Each removal balances a birth, keeping the count equal to the number of live worms.
            totalWorms--;
        }

    }

    /**
     * How fast this gidrah moves
     */
    private int speed;

    /**
     * Chance of splitting per wiggle
     */
    private int splitChance;

    /**
     * Chance of pointing towards the player
     */
    private int homingAccuracy;

    /**
     * Speed difficulty scaling factor
     */
    private int speedDifficultyFactor;

    /**
     * Split chance difficulty scaling factor
     */
    private float splitDifficultyFactor;

    /**
     * Minimum pause
     */
    private int minPause;

    /**
     * Maximum pause
     */
    private int maxPause;

    /**
     * Pause difficulty factor
     */
    private float pauseDifficultyFactor;

    /**
     * Max splitting children
     */
    private int maxChildren;

    /**
     * Splitting sound effect
     */
    private String splitSoundEffect;

    /**
     * Maximum simultaneous worms
     */
    private int maxWorms;

    /**
     * Animations for the worm
     */
    private transient Animation[] animation;

    /**
     * Shadow animations for the worm
     */
    private transient Animation[] shadowAnimation;

    /**
     * Splitting sound effect
     */
    private transient ALBuffer splitSoundEffectResource;

    /**
     * Number of worms currently
     */
    private transient int totalWorms;

    /**
     * Constructor
     */
    public WormFeature(String name) {
        super(name);
    }

    protected EntityFeature.EntityInstance doSpawn() {
        // Each spawn computes its own speed from the level current at that moment.
        return new WormInstance();
    }

    protected void doCreate() throws Exception {
        super.doCreate();
        // Animations are fetched by the names worm0 to worm31, the same index setDirection
        // computes as ad. The shadow set uses the _shadow suffix.
        animation = new Animation[32];
        for (int i = 0; i < 32; i ++) {
            animation[i] = (Animation) Resources.get("worm" + i + ".animation");
        }
        shadowAnimation = new Animation[32];
        for (int i = 0; i < 32; i ++) {
            shadowAnimation[i] = (Animation) Resources.get("worm" + i + "_shadow.animation");
        }
        // The split sound buffer is fetched only when sound is available and stays null otherwise.
        if (Game.hasSound()) {
            splitSoundEffectResource = (ALBuffer) Resources.get(splitSoundEffect);
        }
    }

    protected void doDestroy() {
        super.doDestroy();
        // These transient references are cleared here and rebuilt by doCreate.
        animation = null;
        shadowAnimation = null;
        splitSoundEffectResource = null;
    }

    /**
     * Load
     * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, Loader)
     */
    public void load(Element element, Loader loader) throws Exception {
        super.load(element, loader);

        // speed and speedDifficultyFactor become FPMath fixed point because they feed the
        // fixed-point velocity. The chances, pause times and counts stay plain ints, and the two
        // other factors stay floats multiplied by the level difference.
        speed = FPMath.fpValue(XMLUtil.getFloat(element, "speed"));
        splitChance = XMLUtil.getInt(element, "splitchance");
        homingAccuracy = XMLUtil.getInt(element, "homingaccuracy");
        speedDifficultyFactor = FPMath.fpValue(XMLUtil.getFloat(element, "speeddifficultyfactor"));
        splitDifficultyFactor = XMLUtil.getFloat(element, "splitdifficultyfactor");
        minPause = XMLUtil.getInt(element, "minpause");
        maxPause = XMLUtil.getInt(element, "maxpause");
        pauseDifficultyFactor = XMLUtil.getFloat(element, "pausedifficultyfactor");
        maxChildren = XMLUtil.getInt(element, "maxchildren");
        splitSoundEffect = XMLUtil.getString(element, "splitsoundeffect");
        maxWorms = XMLUtil.getInt(element, "maxworms");

    }

    /**
     * @see xap.features.EntityFeature#onNewLevel()
     */
    public void onNewLevel() throws Exception {
        super.onNewLevel();

        // Clearing the count each level restarts the maxWorms cap from zero.
        totalWorms = 0;
    }

}
