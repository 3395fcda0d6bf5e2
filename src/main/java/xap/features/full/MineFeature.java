/*
 * Lays stationary mines on a 64 by 64 grid of 16-pixel cells, allowing at most one live mine per
 * cell through the cellUsed array shared by all instances of the feature. fireAt drops a mine at
 * the firer's position, or removes it at once if that cell is off the grid or already taken. A
 * mine explodes when its animation signals event 1 or when it meets the player, a smart bomb or a
 * nuke. Exploding removes the mine, which frees its cell, and spawns the emitter at its position.
 * doCreate allocates the grid and onNewLevel clears it.
 */
package xap.features.full;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.openal.ALBuffer;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import java.util.Arrays;

import org.lwjgl.util.Color;
import org.w3c.dom.Element;

import xap.Bullet;
import xap.Entity;
import xap.Game;
import xap.Living;
import xap.Nuke;
import xap.Player;
import xap.SmartBomb;
import xap.features.EmitterFeature;
import xap.features.EntityFeature;

/**
 * Mine feature
 */
public class MineFeature extends EntityFeature {
	public static final long serialVersionUID = 1L;

	/** The cell size */
	private static final int CELLSIZE = 16;
	
	/** The # cells across */
	private static final int CELLS_ACROSS = 64; 
	
	/** Animation resource name */
	private String animation;
	
	/** Shadow animation resource name */
	private String shadowAnimation;

	/** Sound effect */
	private String soundEffect;

	/** Emitter */
	private String emitter;

	/*
	 * Instance stuff
	 */
	
	/** Transient: animation resource */
	private transient Animation animationResource;
	
	/** Transient: shadow animation resource */
	private transient Animation shadowAnimationResource;
	
	/** Transient: emitter */
	private transient EmitterFeature emitterFeature;
	
	/** Transient: sound effect resource */
	private transient ALBuffer soundEffectResource;
	
	/** True for cell used */
	private transient boolean[] cellUsed;
	
	/**
	 * Instance object 
	 */
	private class MineInstance extends EntityInstance implements Bullet {
		
		/** Sprite */
		private Sprite sprite;
		
		/** Shadow Sprite */
		private Sprite shadowSprite;
		
		/** Cell index */
		private int cellIndex = -1;
		
		/**
		 * Constructor
		 */
		MineInstance() {
		}
		
		/* (non-Javadoc)
		 * @see xap.Bullet#fireAt(xap.Living, com.shavenpuppy.jglib.vector.Vector3i, int)
		 */
		public void fireAt(Living from, Vector3i target, int accuracy) {
			// Target and accuracy are ignored; the cell comes from the firer's pixel position. For
			// example, (100, 40) gives cell (6, 2) and index 6 + 2 * 64 = 134.
			int cellX = FPMath.intValue(from.getPosition().getX()) / CELLSIZE;
			int cellY = FPMath.intValue(from.getPosition().getY()) / CELLSIZE;
			cellIndex = cellX + cellY * CELLS_ACROSS;
			// cellIndex is set back to -1 before removing, so doRemove does not free a cell this
			// mine never claimed.
			if (cellX < 0 || cellX >= CELLS_ACROSS || cellY < 0 || cellY >= CELLS_ACROSS) {
				cellIndex = -1;
				remove();
				return;
			}
			if (cellUsed[cellIndex]) {
				cellIndex = -1;
				remove();
				return;
			}
			
			// The cell stays claimed until doRemove releases it.
			cellUsed[cellIndex] = true;
			
			position.set(from.getPosition());
			
			sprite = Game.allocateSprite(this);
			shadowSprite = Game.allocateSprite(this);
			sprite.setAnimation(animationResource);
			// The mine sits on layer -1 and its double-size shadow on layer -2, beneath it.
			sprite.setLayer(-1);
			shadowSprite.setLayer(-2);
			shadowSprite.setAnimation(shadowAnimationResource);
			shadowSprite.setScale(FPMath.TWO);
			
			sprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			shadowSprite.setLocation(FPMath.intValue(position.getX()), FPMath.intValue(position.getY()), 0);
			
			// soundEffectResource is null when the game has no sound.
			Game.allocateSound(soundEffectResource, position, null, this);
		}

		/* (non-Javadoc)
		 * @see xap.Entity#inCollisionWith(xap.Entity)
		 */
		public void inCollisionWith(Entity dest) {
			dest.inCollisionWithBullet(this);
		}
		
		/* (non-Javadoc)
		 * @see xap.Entity#inCollisionWithPlayer(xap.Player)
		 */
		public void inCollisionWithPlayer(Player player) {
			explode();
		}
		
		/* (non-Javadoc)
		 * @see xap.Entity#inCollisionWithSmartBomb(xap.SmartBomb)
		 */
		public void inCollisionWithSmartBomb(SmartBomb smartBomb) {
			explode();
		}

		/* (non-Javadoc)
		 * @see xap.Entity#inCollisionWithNuke(xap.Nuke)
		 */
		public void inCollisionWithNuke(Nuke nuke) {
			explode();
		}
		
		/* (non-Javadoc)
		 * @see xap.Entity#canCollide()
		 */
		public boolean canCollide() {
			return true;
		}

		/* (non-Javadoc)
		 * @see xap.features.EntityFeature.EntityInstance#doRemove()
		 */
		protected void doRemove() {
			// Sprites are null when fireAt removed the mine before allocating them, hence the
			// checks.
			if (sprite != null) {
				sprite.deallocate();
				sprite = null;
			}
			if (shadowSprite != null) {
				shadowSprite.deallocate();
				shadowSprite = null;
			}
			if (cellIndex != -1) {
				cellUsed[cellIndex] = false;
			}
		}

		/* (non-Javadoc)
		 * @see xap.Entity#spawn()
		 */
		public void spawn() {
		}

		/* (non-Javadoc)
		 * @see xap.Entity#tick()
		 */
		protected void tick() {
			// The animation signals event 1 when the mine should go off
			if (sprite.getEvent() == 1) {
				explode();
			}
		}
		
		/**
		 * Explode!
		 */
		private void explode() {
			// position is still held after remove, so the emitter spawns where the mine was.
			remove();
			emitterFeature.spawn(position.getX(), position.getY(), 0, 0, 0, 0);
		}

		/* (non-Javadoc)
		 * @see xap.Entity#getRadarBlip(org.lwjgl.util.Color, com.shavenpuppy.jglib.vector.Vector3i)
		 */
		public float getRadarBlip(Color color, Vector3i pos) {
			return 0.0f;
		}
	
	}
	
	/**
	 * Constructor
	 * @param name
	 */
	public MineFeature(String name) {
		super(name);
	}
	
	/* (non-Javadoc)
	 * @see xap.features.EntityFeature#doSpawn()
	 */
	protected EntityInstance doSpawn() {
		return new MineInstance();
	}

	/* (non-Javadoc)
	 * @see xap.features.EntityFeature#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		
		animationResource = (Animation) Resources.get(animation);
		shadowAnimationResource = (Animation) Resources.get(shadowAnimation);
		emitterFeature = (EmitterFeature) Resources.get(emitter);
		if (Game.hasSound()) {
			soundEffectResource = (ALBuffer) Resources.get(soundEffect);
		}
		// One flag per cell, indexed x + y * CELLS_ACROSS, for 4096 flags in all.
		cellUsed = new boolean[CELLS_ACROSS * CELLS_ACROSS];
	}

	/* (non-Javadoc)
	 * @see xap.features.EntityFeature#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
		
		animationResource = null;
		shadowAnimationResource = null;
		emitterFeature = null;
		soundEffectResource = null;
	}
	
	/* (non-Javadoc)
	 * @see xap.features.EntityFeature#onNewLevel()
	 */
	public void onNewLevel() throws Exception {
		super.onNewLevel();
		// cellUsed exists only after doCreate, so a level change before creation has nothing to
		// clear.
		if (cellUsed != null) {
			Arrays.fill(cellUsed, false);
		}
	}

	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		
		animation = XMLUtil.getString(element, "animation");
		shadowAnimation = XMLUtil.getString(element, "shadowanimation");
		emitter = XMLUtil.getString(element, "emitter");
		soundEffect = XMLUtil.getString(element, "soundeffect");
	}
	
}
