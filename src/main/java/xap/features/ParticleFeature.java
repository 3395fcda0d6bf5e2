package xap.features;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import xap.Feature;
import xap.Game;
import xap.Particle;

/**
 * A pooled particle feature
 *
 */
public abstract class ParticleFeature extends Feature {

	public static final long serialVersionUID = 1L;

    private static int maxParticles;
    private static int totalParticles;
    private static final ArrayList registeredParticleFeatures = new ArrayList();
    private int poolSize;
    private int duration;
    protected boolean important;
    private ArrayList particleChain;
    private ArrayList emitterChain;
    private int delay;
	private int offsetX;
	private int offsetY;
	private int offsetZ;

	static {

		/* Remove all particles when a game ends or at intermission */
		if ( Game.isRunning() ) {
			// The end-of-game and intermission listener is added only if the game is already
			// running when this class is first initialised.
			GameModeFeature.addGameEventListener(new Feature()
			{
				public void onEndGame() throws Exception
				{
					super.onEndGame();
					removeAllParticles();
				}

				@Override
                public void onIntermission() throws Exception
				{
					super.onIntermission();
					removeAllParticles();
				}
			});
		}
	}

	public ParticleFeature() {
		super();
	}

	public ParticleFeature( String name ) {
		super( name );
	}

    /**
     * ParticleInstance
     */
    public abstract class ParticleInstance
    implements xap.Particle
    {

    	protected final Vector3i position = new Vector3i();
    	protected final Vector3i velocity = new Vector3i();
    	private int index;
    	private int tick;
    	private int lifespan;
    	private ParticleInstance parent;
    	private boolean spawned;

        /**
         * Constructor
         */
        protected ParticleInstance() {
        }

        private final void spawn() {
        	// Starts one frame early so the first tick() lands on -delay, and the particle is born
        	// when tick reaches 0. Example: delay 10 with 2 ticks per frame gives -12, then -10
        	// after the first frame, and birth on the sixth frame.
        	tick = -delay - Game.getOptions().getTicksPerFrame();
        	// Read once per spawn, so an override of getDuration can give each particle its own
        	// lifespan.
        	lifespan = getDuration();
        	spawned = false;

        	// On every spawn this allocates one particle from each child feature with this
        	// particle as parent. A child that cannot be allocated is skipped.
        	int n = particleChain.size();
        	for (int i=0; i<n; i++) {
        		ParticleFeature p = (ParticleFeature) particleChain.get(i);
        		p.allocateChild(this);
        	}

        	n = emitterChain.size();
        	for (int i=0; i<n; i++) {
        		EmitterFeature e = (EmitterFeature) emitterChain.get(i);
        		e.spawnChild(this);
        	}
        }

        /**
         * Spawn this particle
         */
        protected abstract void doSpawn();

        /**
         * Getter for tick
         * @return int
         */
        protected final int getTick() {
            return tick;
        }

        /**
         * @return the default duration this particle will last
         */
        protected int getDuration() {
        	return ParticleFeature.this.getDuration();
        }

        /**
         * Tick this particle.
         */
        private final void tick() {
        	tick += Game.getOptions().getTicksPerFrame();

        	/*
        	* If the duration has expired, or isActive tells us we're dead, die.
        	*/
        	if ( spawned && (tick >= lifespan || !isActive()) ) {
        		deallocate();
            	return;
        	}

        	if ( tick < 0 ) {
        		// Still waiting to be born
            	return;
        	}

        	if ( tick >= 0 && !spawned ) {
        		if ( parent != null ) {
        			// The child takes the parent's position and velocity at its own birth, after
        			// its delay, not when it was allocated. The reference is then dropped, so
        			// later reuse of the parent's slot has no effect on the child.
        			position.set(parent.position);
        			velocity.set(parent.velocity);
        		}
        		parent = null;
        		spawned = true;
        		doSpawn();
        	}

        	doTick();
        }

        /**
         * Determine if this is active
         * @return true if still active, else false
         */
        protected abstract boolean isActive();

        /**
         * The tick
         */
        protected abstract void doTick();

        /**
         * Deallocate this particle
         */
        protected final void deallocate() {
        	if ( index == -1 ) {
        		return;
        	}
        	parent = null;

        	doDeallocate();
        	returnParticleToPool(this);
        }

        /**
         * For subclasses to do stuff when deallocating the particle
         */
        protected abstract void doDeallocate();

		/**
		 * @return the position (do not alter the result)
		 */
		public final Vector3i getPosition() {
			return position;
		}

		/**
		 * @param dest - position is written into this
		 * @return dest
		 */
		public final Vector3i getPosition(Vector3i dest) {
			if (dest == null)
				dest = new Vector3i(position);
			else
				dest.set(position);
			return dest;
		}

		public final void setPosition(int x, int y, int z) {
			position.set(x,y,z);
		}

		/**
		 * @return the velocity (do not alter the result)
		 */
		public final Vector3i getVelocity() {
			return velocity;
		}

		/**
		 * @param dest - velocity is written into this
		 * @return dest
		 */
		public final Vector3i getVelocity(Vector3i dest) {
			if (dest == null)
				dest = new Vector3i(velocity);
			else
				dest.set(velocity);
			return dest;
		}

		public final void setVelocity(int x, int y, int z) {
			velocity.set(x,y,z);
		}
    }

    public void register() {
    	super.register();
    	registeredParticleFeatures.add(this);
    	// The global cap grows by this feature's pool size while it is registered.
    	maxParticles += poolSize;
    }

    public void deregister() {
    	super.deregister();
    	registeredParticleFeatures.remove(this);
    	maxParticles -= poolSize;
    }

    /**
     * Creates the particle pool and the child particle and emitter chains.
     * @see xap.Feature#doCreate()
     */
    protected void doCreate() throws Exception {
        super.doCreate();

        particle = new ParticleInstance[poolSize];
        for (int i = 0; i < poolSize; i++) {
            particle[i] = createParticle();
            // returnParticleToPool uses the slot recorded here to find the particle.
            particle[i].index = i;
        }
        particleCopy = new ParticleInstance[poolSize];

        // Instantiate my particle chain
        for (int i=0; i<particleChain.size(); i++) {
        	// Child features are registered and created here, so their pools exist before any
        	// particle of this feature spawns and allocates from them.
        	ParticleFeature p = (ParticleFeature) particleChain.get(i);
        	p.register();
        	p.create();
        }

        // Instantiate my emitter chain
        for (int i=0; i<emitterChain.size(); i++) {
        	EmitterFeature e = (EmitterFeature) emitterChain.get(i);
        	e.register();
        	e.create();
        }
    }

    /**
     * @see xap.Feature#doDestroy()
     *
     * Releases the particle pool and destroys the child chains.
     */
    protected void doDestroy() {
        super.doDestroy();

        particle = null;
        particleCopy = null;

    	// Remove particle chain
    	for (int i=0; i<particleChain.size(); i++) {
    		// Reverses doCreate: every child feature is destroyed and then deregistered.
    		ParticleFeature p = (ParticleFeature) particleChain.get(i);
    		p.destroy();
    		p.deregister();
    	}

    	// Remove emitter chain
    	for (int i=0; i<emitterChain.size(); i++) {
    		EmitterFeature e = (EmitterFeature) emitterChain.get(i);
    		e.destroy();
    		e.deregister();
    	}
    }

    /**
     * Load from XML
     * @param element
     * @param loader
     * @throws Exception
     */
    public void load( Element element, Loader loader ) throws Exception {
        super.load( element, loader );

        poolSize = XMLUtil.getInt( element, "poolsize" );
        duration = XMLUtil.getInt( element, "duration" );
        delay = XMLUtil.getInt( element, "delay", 0 );
        important = XMLUtil.getBoolean( element, "important", false );
        offsetX = FPMath.fpValue(XMLUtil.getFloat( element, "offsetx", 0f ));
        offsetY = FPMath.fpValue(XMLUtil.getFloat( element, "offsety", 0f ));
        offsetZ = FPMath.fpValue(XMLUtil.getFloat( element, "offsetz", 0f ));

        particleChain = new ArrayList();
        emitterChain = new ArrayList();

        // Get my particle chain
        NodeList childNodes = element.getChildNodes();
        for ( int i = 0 ; i < childNodes.getLength() ; i++ ) {
        	if ( childNodes.item( i ) instanceof Element ) {
        		Element childNode = (Element) childNodes.item( i );
        		// Each element child is loaded as a resource. Text and comment nodes are skipped,
        		// and any resource that is neither a particle nor an emitter fails the load.
        		Resource r = loader.load( childNode );
        		if ( r instanceof ParticleFeature ) {
                    particleChain.add(r);
        		} else if ( r instanceof EmitterFeature ) {
        			emitterChain.add(r);
        		} else {
        			throw new Exception("Only particles or emitters are allowed as children");
        		}
        	}
        }
    }

    /**
     * Remove all particles
     */
    private static void removeAllParticles() throws Exception {
    	int n = registeredParticleFeatures.size();
    	for (int i=0; i<n; i++) {
    		ParticleFeature f = (ParticleFeature) registeredParticleFeatures.get(i);
    		f.reset();
    	}
    }

    /**
     * @return the default duration (in ticks) for particles in this feature
     */
    protected int getDuration() {
    	return duration;
    }

    /**
     * Tick all particles
     */
    public static void tickAllParticles() {
        int n = registeredParticleFeatures.size();
        for ( int i = 0 ; i < n ; i++ ) {
            ((ParticleFeature) registeredParticleFeatures.get( i )).tick();
        }
    }

    /**
     * Reduce the global particle count
     */
    public static void reduceTotalParticleCount() {
        // The compound assignment truncates back to int, so 1000 becomes 900 and 15 becomes 13.
        // register() still adds the full poolSize of features registered later.
        maxParticles *= 0.9f;

        int n = registeredParticleFeatures.size();
        for ( int i = 0 ; i < n ; i++ ) {
            ((ParticleFeature) registeredParticleFeatures.get( i )).reduceParticleCount();
        }
    }

    /**
     * @return the current total particle count
     */
    public static int getTotalParticleCount() {
    	return totalParticles;
    }

    /**
     * Override in subclasses to reduce a particle effect's complexitry
     */
    protected void reduceParticleCount() {
        if ( !important ) {
            // This only lowers the allocation cap, and the pool array keeps the length set in
            // doCreate. For example, 20 becomes 17. If the cap drops below numParticles,
            // allocation fails until enough particles die.
            poolSize *= 0.85f;
        }
    }

    /**
     * Tick all particles.
     * We copy this onto another array so that any new guys that might occur are not immediately ticked, which causes 
     * Strange Behaviour if, say, a particle method 'allocate()'s another one of its own ilk, creating infinite loops.
     * All other methods deal with removing from the particles in use list.
     */
    private void tick() {

    	// Features that are registered but not yet created have no pool, so they are skipped.
    	if ( ! isCreated() ) {
    		return;
    	}

    	// The snapshot keeps this loop's order fixed while deallocate reorders particle. Because n
    	// is taken before the loop, particles allocated during it are not ticked until the next
    	// frame.
    	System.arraycopy( particle, 0, particleCopy, 0, numParticles );

        int n = numParticles;
        locked = true;
        for ( int i = 0 ; i < n ; i++ ) {
            particleCopy[i].tick();
        }
        locked = false;
    }

    /**
     * Spawns a child particle of this type.
     * Does not "add" it as such, it just passes calls back to the child.
     * This is merely book keeping
     */
    private ParticleInstance allocateChild(ParticleInstance parent) {
    	assert !locked;

    	/*
    	 * If the global particle limit is reached, return null
    	 */
    	if ( totalParticles >= maxParticles ) {
    		return null;
    	}

    	/*
    	 * If all particles are allocated, return null
    	 */
        if (numParticles >= poolSize) {
        	return null;
        }

        // Add me as a particle
        ParticleInstance ret = particle[numParticles++];
        totalParticles++;
    	// No position or velocity is set here; the child copies both from this parent when it is
    	// born.
    	ret.parent = parent;
        ret.spawn();
        return ret;
    }

    /**
     * Allocate a particle.  Called by an emitter.
     * It is an error to allocate a particle while the emitter is ticking!
     * (Children should be allocated by calling allocateChild())
     * @param x int particle position
     * @param y int particle position
     * @param z int particle position
     * @param vx int particle velocity
     * @param vy int particle velocity
     * @param vz int particle velocity
     * @return the allocated Particle, or null if none is available
     */
    public final Particle allocate(int x, int y, int z, int vx, int vy, int vz) {
    	// Allocating while this feature is ticking trips this assertion when assertions are
    	// enabled.
    	assert !locked;

    	/*
    	 * If the global particle limit is reached, return null
    	 */
    	if ( totalParticles >= maxParticles ) {
    		return null;
    	}

    	/*
    	 * If all particles are allocated, return null
    	 */
        if (numParticles >= poolSize) {
        	return null;
        }

        // Add me as a particle
        ParticleInstance ret = particle[numParticles++];
        totalParticles++;

        // The offsets are fixed-point values converted from the XML floats. z is made non-negative
        // before its offset is added.
        ret.setPosition(x + offsetX, y + offsetY, Math.abs(z) + offsetZ);
        ret.setVelocity(vx,vy,vz);
        ret.spawn();
        return ret;
    }

    /**
     * Return a particle to the pool
     * @param p the particle to return
     */
    private void returnParticleToPool(ParticleInstance p) {
        // Swap-remove: live particles always fill slots 0 to numParticles-1. The freed slot takes
        // the last live particle and the freed one moves to the end, so removal takes constant
        // time but reorders the array. Example: with 5 live, freeing index 1 moves particle 4 into
        // slot 1 and leaves 4 live. If p is already last, every assignment writes it back onto
        // itself.
        particle[p.index] = particle[ numParticles - 1 ];
        particle[p.index].index = p.index;
        particle[ numParticles - 1 ] = p;
        p.index = --numParticles;
        totalParticles--;
    }

    /**
     * @return a new particle
     */
    protected abstract ParticleInstance createParticle();

    /**
     * Deallocate all particles currently allocated.
     */
    private void reset() {
        int i = numParticles;
        // Walks down from the last live slot. Each deallocate swaps the last live particle into
        // the freed slot, and freeing the last one leaves every lower slot untouched, so no
        // particle is skipped.
        while ( --i >= 0 ) {
            particle[ i ].deallocate();
        }
    }

    /**
     * Getter for delay
     * @return int
     */
    protected int getDelay() {
        return delay;
    }

    private transient ParticleInstance[] particle;
    private transient ParticleInstance[] particleCopy;
    private transient int numParticles;

    protected final int getNumParticles() {
    	return numParticles;
    }

    protected final ParticleInstance[] getParticles() {
    	return particle;
    }

    /**
     * Lock
     */
    private transient boolean locked;

}
