package xap.features;

import xap.LivingEntity;

/**
 * For a living creature entity
 */
public abstract class LivingEntityFeature extends EntityFeature {

	/** SVUID */
	public static final long serialVersionUID = 1L;

	/** To be spawned */
	private static final int SPAWNING = 0;
	
	/** Alive and well */
	private static final int ALIVE = 1;
	
	/** Expiring */
	private static final int DYING = 2;
	
	/** Rezzing out */
	private static final int RESOUT = 3;

	/**
	 * A living entity instance
	 */
	protected abstract class LivingEntityInstance extends EntityFeature.EntityInstance implements LivingEntity {
		
		/** The state */
		private transient int state;
	

		/**
		 * Constructor for LivingEntityInstance.
		 */
		protected LivingEntityInstance() {
			super();
		}

		/**
		 * Set the state
		 * @param newState
		 */
		private final void setState(int newState) {
			// Allowed moves are SPAWNING to ALIVE, and ALIVE to DYING or RESOUT; nothing returns
			// to SPAWNING, and setting the current state again fails the assertion. The hook runs
			// before tick(), so the new state's tick sees what the hook set up.
			if (newState != this.state) {
				switch (newState) {
					case ALIVE:
						assert this.state == SPAWNING : "Invalid state change";
						this.state = ALIVE;
						onBirth();
						tick();
						break;
					case DYING:
						assert this.state == ALIVE : "Invalid state change";
						this.state = DYING;
						onDeath();
						tick();
						break;
					case RESOUT:
						assert this.state == ALIVE : "Invalid state change";
						this.state = RESOUT;
						onResOut();
						tick();
						break;
					default:
						assert false : "Illegal living entity state.";
						break;
				}
			} else {
				assert false : "Illegal state change";
			}
		}
		
		/**
		 * @see xap.LivingEntity#hatch()
		 */
		public final void hatch() {
			setState(ALIVE);
		}
		
		/**
		 * @see xap.LivingEntity#kill()
		 */
		public final void kill() {
			setState(DYING);
		}
		
		/**
		 * @see xap.LivingEntity#resOut()
		 */
		public final void resOut() {
			setState(RESOUT);
		}
		
		/**
		 * @see xap.LivingEntity#isAlive()
		 */
		public final boolean isAlive() {
			if (state == ALIVE) {
				return true;
			}
			return false;
		}

		/**
		 * @see xap.LivingEntity#isSpawning()
		 */
		public final boolean isSpawning() {
			if (state == SPAWNING) {
				return true;
			}
			return false;
		}

		/**
		 * @see xap.LivingEntity#isDying()
		 */
		public final boolean isDying() {
			if (state == DYING) {
				return true;
			}
			return false;
		}

		/**
		 * @see xap.LivingEntity#isRezzingOut()
		 */
		public final boolean isRezzingOut() {
			if (state == RESOUT) {
				return true;
			}
			return false;
		}
		
		/**
		 * Called when the entity comes to life
		 */
		protected abstract void onBirth();
		
		/**
		 * Called when the entity dies
		 */
		protected abstract void onDeath();
		
		/**
		 * Called when the entity rezzes out
		 */
		protected abstract void onResOut();
		
		/**
		 * @see xap.Entity#canCollide()
		 */
		public boolean canCollide() {
			// Only ALIVE entities collide, so spawning, dying and rezzing-out ones are ignored.
			return isAlive();
		}

		/**
		 * Handle ticking
		 */
		public final void tick() {
			// One pass: a handler that changes state has the next state's handler run in the same
			// call by setState().
			switch (state) {
				case SPAWNING:
					doSpawnTick();
					break;
				case ALIVE:
					doAliveTick();
					break;
				case DYING:
					doDyingTick();
					break;
				case RESOUT:
					doResOut();
					break;
				default:
					assert false;
			}
		}
		
		/**
		 * Called when the entity is spawning
		 */
		protected abstract void doSpawnTick();
		
		/**
		 * Called when the entity is alive
		 */
		protected abstract void doAliveTick();
		
		/**
		 * Called when the entity is dying
		 */
		protected abstract void doDyingTick();
		
		/**
		 * Called when the entity is rezzing out
		 */
		protected abstract void doResOut();
	}

	/**
	 * Constructor for LivingEntityFeature.
	 */
	public LivingEntityFeature(String name) {
		super(name);
	}

}
