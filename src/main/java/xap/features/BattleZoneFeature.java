package xap.features;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.opengl.GLRenderable;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.sprites.StaticSpriteEngine;
import com.shavenpuppy.jglib.util.XMLUtil;

import org.w3c.dom.Element;

import xap.BattleZone;
import xap.Feature;
import xap.Game;
import xap.GameEventListener;
import xap.Ticked;
import xap.Ticker;
import xap.particles.PointParticleFeature;

/**
 * Holds the battle zone's sprite engine and ticks the game's entities.
 */
public class BattleZoneFeature extends Feature implements Ticked {
	public static final long serialVersionUID = 1L;

	/**
	 * Only one battle zone feature may be registered at a time; register asserts this.
	 */
	private static BattleZoneFeature feature;

	/**
	 * Default only; load replaces it with the required "maxsprites" value.
	 */
	private int maxSprites = 8192;
	private transient BattleZoneInstance instance;

	/**
	 * Battle Zone implementation
	 */
	private class BattleZoneInstance implements BattleZone, GameEventListener {

		// Renderable objects in this battle zone
		private final StaticSpriteEngine spriteEngine;

		// Whether to render the background or not
		private boolean backgroundVisible = true;

		/** Constructor */
		public BattleZoneInstance() throws Exception {
			spriteEngine = new StaticSpriteEngine(false, maxSprites, Game.getOptions().getTicksPerFrame());
			spriteEngine.create();
		}

		/** Destructor */
		private void destroy() {
			spriteEngine.destroy();
		}

		//---------------------------
		// BattleZone Implementation --------------------------------------------
		//---------------------------

		public void beginNewGame() {
		}

		public void beginNewLevel() {
		}

		public void endLevel() {
		}

		public void gameOver() {
		}

		public void endGame() {
		}

		/**
		 * Allocate a sprite in this battle zone
		 * @return a Sprite
		 * @param sourceObject
		 */
		public Sprite allocateSprite(Object sourceObject) {
			return spriteEngine.allocate(sourceObject);
		}

		/**
		 * Make the background visible or not
		 */
		public void setBackgroundVisible(boolean visible) {
			if (backgroundVisible != visible) {
				backgroundVisible = visible;
			}
		}

		//---------------------
		// Ticked Implementation -------------------------------------------------
		//---------------------

		// Tick the sprite engine, entities, emitters and particles
		public boolean tick() {
			// Re-read every tick, so a change to ticks per frame takes effect without respawning
			// the zone.
			spriteEngine.setTickRate(Game.getOptions().getTicksPerFrame());
			spriteEngine.tick();
			
			// Order is sprite engine first, then entities, emitters and particles.
			EntityFeature.tickAllEntities();
			EmitterFeature.tickAllEmitters();
			ParticleFeature.tickAllParticles();

			return true;
		}

		//-----------------------
		// GameEventListener Implementation --------------------------------------
		//-----------------------

		/** @see xap.GameEventListener#onNewGame() */
		public void onNewGame() throws Exception {
		}

		/** @see xap.GameEventListener#onNewLevel() */
		public void onNewLevel() throws Exception {
		}

		/** @see xap.GameEventListener#onEndLevel() */
		public void onEndLevel() throws Exception {
		}

		/** @see xap.GameEventListener#onIntermission() */
		public void onIntermission() throws Exception {
		}

		/** @see xap.GameEventListener#onEndGame() */
		public void onEndGame() throws Exception {
		}

		/** @see xap.GameEventListener#onPlayerSpawn() */
		public void onPlayerSpawn() throws Exception {
		}

		/** @see xap.GameEventListener#onPlayerDeath() */
		public void onPlayerDeath() throws Exception {
		}

		/** @see xap.GameEventListener#onGameOver() */
		public void onGameOver() throws Exception {
		}

		/** @see xap.GameEventListener#onLastBlobDeath() */
		public void onLastBlobDeath() throws Exception {
		}

		//------------------------------------
		// Rendering
		//------------------------------------

		public void render() {
			// Must come first: the background's quad tree culls against Game.getFrustum(), so it
			// needs this frame's frustum.
			Game.getFrustum().extract();

			GLRenderable background = Game.getGameMode().getCurrentBackground(); 
			if (background != null && backgroundVisible) {
				background.render();
			}

			// Draw order sets layering: background, sprites, entities, background effects, then
			// point particles.
			spriteEngine.render();

			EntityFeature.renderEntities();

			SpecialEffectFeature.renderBackgroundEffects();
			PointParticleFeature.renderPointParticles();
		}

	};


	//------------------------------------------------------------------
	// Persistent Implementation
	//------------------------------------------------------------------

	/** Constructor */
	public BattleZoneFeature() {
	}

	/** Constructor */
	public BattleZoneFeature(String name) {
		super(name);
	}

	/** 
	 * Load from XML
	 */
	public void load(Element element, Resource.Loader loader) throws Exception {
		super.load(element, loader);
		maxSprites = XMLUtil.getInt(element, "maxsprites");
	}

	/** 
	 * Register as the current BattleZoneFeature.
	 */
	public void register() {
		super.register();
		assert feature == null;
		feature = this;
		// Hooks into the ticker and game events only while a game is running.
		if (Game.isRunning()) {
			Ticker.register(this);
			GameModeFeature.addGameEventListener(this);
		}
	}

	/** 
	 * Deregister as the current BattleZoneFeature.
	 */
	public void deregister() {
		super.deregister();
		feature = null;
		if (Game.isRunning()) {
			Ticker.deregister(this);
			GameModeFeature.removeGameEventListener(this);
			if (instance != null) {
				instance.destroy();
				instance = null;
			}
		}
	}


	//-------------------------------------------------------------------
	// Class Implementation
	//-------------------------------------------------------------------

	/**
	 * Spawn a new battle zone ready for use
	 * @return BattleZone
	 */
	public static BattleZone spawn() throws Exception {
		// A feature must be registered first, or feature is null here.
		return feature.doSpawn();
	}

	/**
	 * Spawn a new battle zone ready for use
	 * @return BattleZoneInstance
	 */
	private BattleZoneInstance doSpawn() throws Exception {
		// Destroys the old zone first, so only one sprite engine is alive at a time.
		if (instance != null) {
			instance.destroy();
			instance = null;
		}

		instance = new BattleZoneInstance();

		return instance;
	}

	/**
	 * Global battle zone tick
	 */
	public boolean tick() {
		if (instance != null) {
			return instance.tick();
		}

		// With no zone spawned, nothing is ticked and false is returned.
		return false;
	}

	/* (non-Javadoc)
	 * @see xap.GameEventListener#onEndGame()
	 */
	public void onEndGame() throws Exception {
		super.onEndGame();
		// Forwards to the current zone, so a zone must have been spawned before game events
		// arrive.
		instance.onEndGame();
	}

	/* (non-Javadoc)
	 * @see xap.GameEventListener#onNewGame()
	 */
	public void onNewGame() throws Exception {
		super.onNewGame();
		instance.onNewGame();
	}

	/* (non-Javadoc)
	 * @see xap.GameEventListener#onPlayerDeath()
	 */
	public void onPlayerDeath() throws Exception {
		super.onPlayerDeath();
		instance.onPlayerDeath();
	}

	/* (non-Javadoc)
	 * @see xap.GameEventListener#onPlayerSpawn()
	 */
	public void onPlayerSpawn() throws Exception {
		super.onPlayerSpawn();
		instance.onPlayerSpawn();
	}
}
