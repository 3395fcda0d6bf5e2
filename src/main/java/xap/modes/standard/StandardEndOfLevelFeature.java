/*
 * Runs the end-of-level bonus screen: onEndLevel opens a dialog that steps through its phases in
 * order (message, bonus, waiting, closing, done), each phase set up by startPhase and torn down by
 * endPhase. In the bonus phase each surviving blob gets a BlobBonus entry with its own phase
 * sequence: a staggered delay, a shrinking ring, a scoring pose with sprites and a name label,
 * another staggered delay, then an expanding ring. The dialog advances on a left click or every
 * 201 ticks while it is before CLOSING, and also when every entry reaches the phase it waits for.
 * The done phase closes the dialog and asks the game mode for a new level.
 */
package xap.modes.standard;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.interpolators.CosineInterpolator;
import com.shavenpuppy.jglib.interpolators.LinearInterpolator;
import com.shavenpuppy.jglib.opengl.GLFont;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.sprites.StaticSpriteEngine;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.vector.Vector3i;

import java.util.ArrayList;

import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Color;

import xap.Blob;
import xap.Feature;
import xap.Game;
import xap.features.BlobFeature;
import xap.gui.Component;
import xap.gui.Dialog;
import xap.gui.Label;
import xap.gui.MouseAdapter;

public class StandardEndOfLevelFeature extends Feature {

    public static final long serialVersionUID = 1L;

    /**
     * Set by register and cleared by deregister; register asserts that no other instance is
     * already set.
     */
    private static StandardEndOfLevelFeature feature;

    /**
     * Dialog phases; nextPhase moves by incrementing, so these values must stay consecutive and in
     * this order, and the click and timer checks compare against CLOSING numerically.
     */
    private static final int MESSAGE = 0;
    private static final int BONUS = 1;
    private static final int WAITING = 2;
    private static final int CLOSING = 3;
    private static final int DONE = 4;

    /**
     * The dialog opened by the latest onEndLevel, kept so onGameOver can close it.
     */
    private transient EndOfLevelDialog instance;

    private class EndOfLevelDialog extends Dialog {

        private int phase;
        private int tick;

        /**
         * Pixel distance between neighbouring blob centres, also used as the width of each blob's
         * name label.
         */
        private static final int BLOB_SPACING = 80;

        private Label endOfLevelMessageLabel = new Label();
        private Label blobsRemainingLabel = new Label();
        private Label bonusPointsLabel = new Label();

        private GLFont font;

        private StaticSpriteEngine spriteEngine;

        private BlobFeature blobFeature;

        /**
         * Each new BlobBonus takes this as its first delay and then adds 5, so blob i waits 5*i
         * ticks before its ring starts, e.g. 0, 5 and 10 for three blobs.
         */
        private int delayResInDuration;

        /**
         * Same staggering for the delay before the closing ring, handed out in list order when
         * CLOSING advances every entry.
         */
        private int delayResOutDuration;

        /**
         * Running sum of every blob bonus awarded, shown in bonusPointsLabel.
         */
        private int totalBonus;

        private boolean doNextPhase;

        /**
         * Counts dialog ticks; it is never reset by clicks, so the automatic advance fires every
         * 201 ticks regardless of manual advances.
         */
        private int phaseAdvanceTick;

        /**
         * One blob's bonus animation at screen position x, y, with its own phase and tick counter
         * driven by the dialog's doTick and renderSelf.
         */
        private class BlobBonus {
            int x, y, tick, duration, phase;
            Sprite sprite;
            Sprite shadowSprite;
            Blob blob;
            boolean advanced;

            BlobBonus(int x, int y, Blob blob) {
                this.x = x;
                this.y = y;
                this.blob = blob;

                duration = delayResInDuration;
                delayResInDuration += 5;
                phase = DELAY_RES_IN;
                // Both sprites start inactive and are only shown from ANIMATE; the shadow is drawn
                // at twice the size on a lower layer.
                sprite = spriteEngine.allocate(this);
                sprite.setActive(false);
                shadowSprite = spriteEngine.allocate(this);
                shadowSprite.setActive(false);
                shadowSprite.setScale(FPMath.TWO);

                shadowSprite.setLayer(-2);
            }

            boolean isDone() {
                if (phase == BONUS_DONE) {
                    return true;
                } else {
                    return false;
                }
            }

            boolean isReady() {
                if (phase == ANIMATE) {
                    return true;
                } else {
                    return false;
                }
            }

            void tick() {
             // A duration of -1 marks a phase with no timeout: ANIMATE waits for the dialog's
             // CLOSING step and BONUS_DONE is final.
             if  (duration == -1)  {
               return;
             }
                tick++;
                // The speed shift adds extra ticks per call, so with a shift of 1 a 15-tick ring
                // ends after about 8 calls.
                tick += Game.getOptions().getSpeedShift();

                if (tick > duration) {
                    nextPhase();
                }
            }

            /**
             * Only leaving DELAY_RES_OUT needs cleanup: both sprites are released there, so
             * RES_OUT draws just the ring.
             */
            void endPhase() {
                switch (phase) {
                    case DELAY_RES_IN:
                    case RES_IN:
                    case ANIMATE:
                    case RES_OUT:
                        break;
                    case DELAY_RES_OUT:
                        sprite.deallocate();
                        sprite = null;
                        shadowSprite.deallocate();
                        shadowSprite = null;
                        break;
                    default:
                      assert false;
                }
            }

            void startPhase() {
                tick = 0;
            switch (phase) {
                case RES_IN:
                    duration = 15;
                    break;
                case ANIMATE:
                    // Per-blob bonus grows with the level, e.g. level 2 gives 100 + 2*50 = 200, or
                    // 2000 for a golden blob; the score is added as each blob reaches ANIMATE.
                    int bonus = 100 + (Game.getCurrentLevel() * 50);
                    if (blob.isGolden()) {
                        bonus *= 10;
                    }
                    totalBonus += bonus;
                    bonusPointsLabel.setText("Bonus " + totalBonus);
                    Game.getGameMode().addScore(bonus);
                    Game.getGameMode().onBlobBonus();
                    // ANIMATE has no timeout; the entry stays here until the dialog's CLOSING
                    // phase calls nextPhase.
                    duration = -1;

                    sprite.setActive(true);
                    shadowSprite.setActive(true);
                    sprite.setLocation(x, y, 0);
                    shadowSprite.setLocation(x, y, 0);
                    sprite.setAnimation(blobFeature.getBlobAnimationResource());
                    shadowSprite.setAnimation(blobFeature.getBlobShadowAnimationResource());
                    // Only blobs that reach ANIMATE on their own timer squeak; those forced in by
                    // finishResIn stay silent, so the squeaks don't all play at once. The sound's
                    // X is the blob's offset from the screen centre, in fixed point, added to the
                    // player's X.
                    if (!advanced) {
                        blobFeature.squeak(new Vector3i(FPMath.fpValue(x - 400) + Game.getPlayer().getPosition().getX(), 0, 0));
                    }

                    // Add the blob name
                    Label nameLabel = new Label(blob.getCuteName());
                    nameLabel.setForegroundColor(new Color(255, 255, 255, 255));
                    nameLabel.setAlignment(1);
                    // The left edge sits half a spacing before x and the width is set to
                    // BLOB_SPACING, so the label spans the slot centred on the blob.
                    nameLabel.setLocation(x-BLOB_SPACING/2, y-48);
                    nameLabel.pack();
                    nameLabel.setWidth(BLOB_SPACING);
                    nameLabel.layout();
                    nameLabel.setDelegate (EndOfLevelDialog.this);
                    addChild(nameLabel);

                    break;
                case DELAY_RES_OUT:
                    duration = delayResOutDuration;
                    delayResOutDuration += 5;
                    break;
                case RES_OUT:
                    duration = 15;
                    break;
                case BONUS_DONE:
                    duration = -1;
                    break;
                default:
                  assert false;
                }

            }

            /**
             * Phases advance by increment, so the constants below must stay consecutive.
             */
            void nextPhase() {
                endPhase();
                phase++;
                startPhase();
            }

            /**
             * Only the two ring phases draw here; the blob sprites are drawn by the dialog's
             * sprite engine.
             */
            void render() {
                switch (phase) {
                    case DELAY_RES_IN:
                    case ANIMATE:
                    case DELAY_RES_OUT:
                    case BONUS_DONE:
                        break;
                    case RES_IN:
                        renderResIn();
                        break;
                    case RES_OUT:
                        renderResOut();
                        break;
                    default:
                      assert false;
                }
            }

            void renderResIn() {
                GL11.glEnable(GL11.GL_BLEND);
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                GL11.glBegin(GL11.GL_QUAD_STRIP);
                // The inner radius shrinks with cosine easing from 512 at tick 0 to 0 at tick =
                // duration; the outer edge uses the previous tick, so the strip is the thin band
                // the ring crossed during the last tick.
                float innerRadius = CosineInterpolator.instance.interpolate(512.0f, 0.0f, (float)tick/duration);
                float outerRadius = CosineInterpolator.instance.interpolate(512.0f, 0.0f, (float)(tick-1)/duration);
                // Steps the angle from 0 to 65536 in 64 increments, emitting an inner and an outer
                // vertex for each step of the strip.
                for (int i = 0; i <= 65536; i+=1024) {
                    // Inner edge is blue with alpha rising linearly from 0 to 255 over the phase,
                    // while the outer edge is fully transparent, so the band fades outwards;
                    // (byte) -1 is 255 as an unsigned byte.
                    GL11.glColor4ub((byte) 0, (byte) 0, (byte) -1, (byte) LinearInterpolator.instance.interpolate(0.0f, 255.0f, (float)tick/duration));
                    GL11.glVertex2f(x + FPMath.floatValue(FPMath.cos(i))*innerRadius, y+FPMath.floatValue(FPMath.sin(i))*innerRadius);
                    GL11.glColor4ub((byte) 0, (byte) 0, (byte) -1, (byte) (0));
                    GL11.glVertex2f(x + FPMath.floatValue(FPMath.cos(i))*outerRadius, y+FPMath.floatValue(FPMath.sin(i))*outerRadius);
                }
                GL11.glEnd();
            }

            void renderResOut() {
                GL11.glEnable(GL11.GL_BLEND);
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                GL11.glBegin(GL11.GL_QUAD_STRIP);
                // The reverse of renderResIn: the ring grows from 0 to 512, in magenta, with the
                // inner edge transparent and the outer edge's alpha falling from 255 to 0.
                float innerRadius = CosineInterpolator.instance.interpolate(0.0f, 512.0f, (float)tick/duration);
                float outerRadius = CosineInterpolator.instance.interpolate(0.0f, 512.0f, (float)(tick-1)/duration);
                for (int i = 0; i <= 65536; i+=1024) {
                    GL11.glColor4ub((byte) -1, (byte) 0, (byte) -1, (byte) (0));
                    GL11.glVertex2f(x + FPMath.floatValue(FPMath.cos(i))*innerRadius, y+FPMath.floatValue(FPMath.sin(i))*innerRadius);
                    GL11.glColor4ub((byte) -1, (byte) 0, (byte) -1, (byte) LinearInterpolator.instance.interpolate(255.0f, 0.0f, (float)tick/duration));
                    GL11.glVertex2f(x + FPMath.floatValue(FPMath.cos(i))*outerRadius, y+FPMath.floatValue(FPMath.sin(i))*outerRadius);
                }
                GL11.glEnd();
            }

            /**
             * Called when the dialog leaves BONUS: an entry still delaying or in its ring jumps
             * straight to ANIMATE and so still scores; entries already at ANIMATE are untouched.
             * advanced is set before startPhase so the squeak is skipped.
             */
            void finishResIn() {
                switch (phase) {
                    case DELAY_RES_IN:
                    case RES_IN:
                        endPhase();
                        phase = ANIMATE;
                        advanced = true;
                        startPhase();
                        break;
                }
            }

        }

        /**
         * BlobBonus entries in blob index order, filled once when BONUS starts.
         */
        private final ArrayList blobBonuses = new ArrayList(16);

        private class EventHandler extends MouseAdapter {

            EventHandler() {
            }

            /**
             * Each click before CLOSING advances the dialog one phase; from CLOSING on, clicks are
             * ignored so the closing rings play out.
             */
            public boolean leftButtonClicked(Component src, int x, int y, int clickCount) {
                if (phase >= CLOSING) {
                    return false;
                }
                nextPhase();
                return false;
            }
        }

        private final EventHandler eventHandler = new EventHandler();

        /**
         * Per-blob phases; BlobBonus.nextPhase increments, so these must stay consecutive and in
         * this order.
         */
        private static final int DELAY_RES_IN = 0;
        private static final int RES_IN = 1;
        private static final int ANIMATE = 2;
        private static final int DELAY_RES_OUT = 3;
        private static final int RES_OUT = 4;
        private static final int BONUS_DONE = 5;

        /**
         * startPhase runs while phase is still MESSAGE, so the level-end label appears at once;
         * the sprite engine is only needed from BONUS onwards.
         */
        public EndOfLevelDialog() throws Exception {
            super("EOL Bonus");
            font = (GLFont) Resources.get("impact-plain-24.glfont");
            blobFeature = (BlobFeature) Resources.get("blob");
            setSize(800, 600);
            startPhase();
            addMouseListener(eventHandler);
            spriteEngine = new StaticSpriteEngine(false, 32, Game.getOptions().getTicksPerFrame());
            spriteEngine.create();
        }

        /**
         * Closing also releases the dialog's own sprite engine
         * @see xap.gui.Dialog#close()
         */
        public void close() {
            // The dialog is closed first, then its private sprite engine is destroyed.
            super.close();
            spriteEngine.destroy();
        }

        public void nextPhase() {
            endPhase();
            phase++;
            startPhase();
        }

        private void startPhase() {
            tick = 0;
         switch (phase) {
                case MESSAGE:
                    // Levels are counted from zero here, so level 0 is shown as "End of level 1".
                    Game.getPlayer().endLevel();
                    endOfLevelMessageLabel.setFont(font);
                    endOfLevelMessageLabel.setText("End of level " + (Game.getCurrentLevel() + 1));
                    endOfLevelMessageLabel.setSize(800, 50);
                    endOfLevelMessageLabel.setAlignment(1);
                    endOfLevelMessageLabel.setLocation(0, 400);
                    endOfLevelMessageLabel.setDelegate(this);
                    addChild(endOfLevelMessageLabel);
                    break;
                case BONUS:
                    try {
                        // A failing intermission is reported through Game.handleException and the
                        // bonus screen still sets up.
                        Game.getGameMode().doIntermission();
                    } catch (Exception e) {
                        Game.handleException(e);
                    }
                    // Centres the row: n blobs span (n - 1) * 80 pixels, e.g. 3 blobs span 160,
                    // start at (800 - 160) / 2 = 320 and sit at 320, 400 and 480.
                    int blobBonusesWidth = BlobFeature.getNumBlobs() * BLOB_SPACING - BLOB_SPACING;
                    for (int i = 0; i < BlobFeature.getNumBlobs(); i++) {
                        blobBonuses.add(new BlobBonus(i * BLOB_SPACING + ((800 - blobBonusesWidth) >> 1), 260, BlobFeature.getBlob(i)));
                    }

                    blobsRemainingLabel.setFont(font);
                    // Text depends on the count; with zero blobs the list stays empty.
                    switch (BlobFeature.getNumBlobs()) {
                        case 0:
                            blobsRemainingLabel.setText("No Fluffies remain alive!");
                            break;
                        case 1:
                            blobsRemainingLabel.setText("Only " + BlobFeature.getBlob(0).getCuteName() + " remains alive");
                            break;
                        default:
                            blobsRemainingLabel.setText(BlobFeature.getNumBlobs() + " Fluffies remain alive");
                            break;
                    }
                    blobsRemainingLabel.setSize(800, 50);
                    blobsRemainingLabel.setAlignment(1);
                    blobsRemainingLabel.setLocation(0, 300);
                    blobsRemainingLabel.setDelegate(this);
                    addChild(blobsRemainingLabel);

                    bonusPointsLabel.setFont(font);
                    bonusPointsLabel.setText("");
                    bonusPointsLabel.setSize(800, 50);
                    bonusPointsLabel.setAlignment(1);
                    bonusPointsLabel.setLocation(0, 160);
                    bonusPointsLabel.setDelegate(this);
                    addChild(bonusPointsLabel);
                    break;
                case WAITING:
                    break;
                case CLOSING:
                    // Every entry sits in ANIMATE here, since ANIMATE never times out and leaving
                    // BONUS forces earlier entries into it, so each moves to DELAY_RES_OUT with
                    // staggered delays.
                    int n = blobBonuses.size();
                    for (int i = 0; i < n; i++) {
                        ((BlobBonus) blobBonuses.get(i)).nextPhase();
                    }
                    break;
                case DONE:
                    // The dialog closes before the next level is requested; a failure there goes
                    // to Game.handleException.
                    close();
                    try {
                        Game.getGameMode().doNewLevel();
                    } catch (Exception e) {
                        Game.handleException(e);
                    }
                    break;
              default:
                assert false;
            }
        }

        /**
         * Leaving BONUS pulls every lagging entry into ANIMATE; leaving CLOSING clears the sprite
         * engine. DONE is never left.
         */
        private void endPhase() {
        switch (phase) {
            case MESSAGE:
            case WAITING:
                break;
            case BONUS:
                int n = blobBonuses.size();
                for (int i = 0; i < n; i++) {
                    ((BlobBonus) blobBonuses.get(i)).finishResIn();
                }
                break;
            case CLOSING:
                spriteEngine.clear();
                break;
          default:
            assert false;
            }
        }

        /**
         * Order per tick: the timer, then every entry's tick, then the sprite engine, then the
         * checks. BONUS moves on once all entries are ready (at once with no blobs), and CLOSING
         * moves on once all are done, which reaches DONE and closes the dialog.
         */
        protected boolean doTick() {
            super.doTick();
            phaseAdvanceTick++;
            if (phaseAdvanceTick > 200) {
                phaseAdvanceTick = 0;
                if (phase < CLOSING) {
                    nextPhase();
                }
            }
            int n = blobBonuses.size();
         for (int i = 0; i < n; i++) {
                ((BlobBonus) blobBonuses.get(i)).tick();
            }

            spriteEngine.tick();

            switch (phase) {
                case BONUS:
                    for (int i = 0; i < n; i++) {
                        if (!((BlobBonus) blobBonuses.get(i)).isReady()) {
                            // One entry still working keeps the dialog in its current phase for
                            // this tick.
                            return true;
                        }
                    }
                    nextPhase();
                    break;
                case CLOSING:
                    for (int i = 0; i < n; i++) {
                        if (!((BlobBonus) blobBonuses.get(i)).isDone()) {
                            return true;
                        }
                    }
                    nextPhase();
                    doNextPhase = true;
                    break;
            }
            return true;
        }

        /**
         * The dialog and its labels are drawn first, then the rings, then the blob sprites over
         * them.
         */
        protected void renderSelf() {
            super.renderSelf();
            int n = blobBonuses.size();
            for (int i = 0; i < n; i++) {
                ((BlobBonus) blobBonuses.get(i)).render();
            }
            spriteEngine.render();
        }
    }

    public StandardEndOfLevelFeature() {
        super();
    }

    public StandardEndOfLevelFeature(String name) {
        super(name);
    }

    public void register() {
        super.register();
        assert feature == null;
        feature = this;
    }

    public void deregister() {
        super.deregister();
        feature = null;
    }

    /**
     * A fresh dialog is built each time a level ends, replacing the reference to any earlier one.
     */
    public void onEndLevel() throws Exception {
        instance = new EndOfLevelDialog();
        instance.open();
    }

    /**
     * Closes a bonus dialog if one has been opened, so it does not stay up after the game ends.
     */
    public void onGameOver() throws Exception {
        super.onGameOver();
        if (instance != null) {
            instance.close();
        }
    }

}
