package xap.features;

import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.XMLUtil;
import com.shavenpuppy.jglib.vector.Vector3i;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import xap.Emitter;
import xap.Feature;
import xap.Game;
import xap.Particle;

/**
 * Base feature for particle emitters
 **/

public abstract class EmitterFeature extends Feature {
	public static final long serialVersionUID = 1;
	
	/**
	 * Initial capacity of the emitter list, not a limit; the list grows past it.
	 */
	private static final int MAX_EMITTERS = 1024;

	/** All emitter objects */
	private static final ArrayList emitters = new ArrayList(MAX_EMITTERS);
	
	/** Feature map */
	private static final HashMap chainMap = new HashMap();

	/**
	 * An instance of an emitter.
	 **/
	public abstract class EmitterInstance implements Emitter {

		/** The emitter's position */
		protected final Vector3i position = new Vector3i();
	
		/** The emitter's velocity */
		protected final Vector3i velocity = new Vector3i();

		/** Whether we're still in existence */
		private boolean active = true;

		/** Whether we've spawned yet or not */
		private boolean spawned = false;

		/** Current tick */
		private int tick = -1;

		/** Index in our object list */
		private int index;
		
		/** Child emitter instances */
		private final ArrayList childEmitterInstance;

		/**
		 * Constructor
		 */
		protected EmitterInstance() {
			// Sized from the owning feature's chain, which load() sets, so an instance made before
			// loading has no chain to read.
			childEmitterInstance = new ArrayList(chain.size());
		}

		/**
		 * @see xap.Emitter#getPosition()
		 */
		public final Vector3i getPosition() {
			return position;
		}

		/**
		 * @see xap.Emitter#getVelocity()
		 */
		public final Vector3i getVelocity() {
			return velocity;
		}

		/**
		 * @see xap.Emitter#getPosition(Vector3i)
		 */
		public final Vector3i getPosition(Vector3i dest) {
			// The stored position already holds this feature's offset. A null dest gets a new
			// vector; otherwise dest is overwritten and returned.
			if (dest == null) {
				dest = new Vector3i(position);
			} else {
				dest.set(position);
			}
			return dest;
		}

		/* (non-Javadoc)
		 * @see xap.Emitter#getVelocity(com.shavenpuppy.jglib.vector.Vector3i)
		 */
		public Vector3i getVelocity(Vector3i dest) {
			if (dest == null) {
				dest = new Vector3i(velocity);
			} else {
				dest.set(velocity);
			}
			return dest;
		}
		
		/**
		 * @see xap.Emitter#setPosition(int, int, int)
		 */
		public final void setPosition(int x, int y, int z) {
			// The offset is added here and the result passed on, so each child adds its own offset
			// to its parent's. Parent offsetX 2 and x 10 give 12, and a child with offsetX 1 ends
			// at 13.
			position.set(x + offsetX, y + offsetY, z + offsetZ);
			
			int n = childEmitterInstance.size();
			for (int i = 0; i < n; i++) {
				Emitter e = (Emitter) childEmitterInstance.get(i);
				e.setPosition(position.getX(), position.getY(), position.getZ());
			}			
		}

		/**
		 * @see xap.Emitter#setVelocity(int, int, int)
		 */
		public final void setVelocity(int x, int y, int z) {
			velocity.set(x, y, z);
		}

		/**
		 * @see xap.Emitter#getDuration()
		 */
		public final int getDuration() {
			return duration;
		}

		/**
		 * @see xap.Emitter#getTick()
		 */
		public final int getTick() {
			return tick;
		}

		/**
		 * @see xap.Emitter#getDelay()
		 */
		public final int getDelay() {
			return delay;
		}

		/**
		 * @see xap.Emitter#isActive()
		 */
		public final boolean isActive() {
			return active;
		}

		/**
		 * @see xap.Emitter#remove()
		 */
		public final void remove() {
			// An index of -1 marks an emitter already out of the list, so a second remove() does
			// nothing.
			if (index == -1) {
				return;
			}
			
			// The last emitter moves into this slot and takes its index, so nothing is shifted but
			// list order is not kept.
			int n = emitters.size() - 1;
			if (index != n) {
				EmitterInstance replacement = (EmitterInstance) emitters.get(n);
				emitters.set(index, replacement);
				replacement.index = index;
			}
			index = -1;
			emitters.remove(n);
			
			setActive(false);
			doRemove();
			
			// Children are only forgotten here; they stay in the global list and run on their own.
			childEmitterInstance.clear();
		}

		/**
		 * Spawn sub-emitters...
		 */
		protected final void spawn() {
			// Set first so tick() never spawns the children twice.
			spawned = true;
			for (int i = 0; i < chain.size(); i ++) {
				EmitterFeature child = (EmitterFeature) chain.get(i);
				Emitter childInstance = child.spawn(position.getX(), position.getY(), position.getZ(), velocity.getX(), velocity.getY(), velocity.getZ());
				childEmitterInstance.add(childInstance);
			}
			doSpawn();
		}
		
		/**
		 * Do spawn stuff in the subclass
		 */
		protected abstract void doSpawn();

		/**
		 * Do stuff in the subclass
		 */
		protected void doRemove() {
		}

		/**
		 * Set active or not
		 */
		public final void setActive(boolean active) {
			this.active = active;
		}
		
		/**
		 * Tick this emitter
		 */
		public final void tick() {
			// tick starts at -1, so with one tick per frame the first call reaches 0 and a delay
			// of 0 spawns at once.
			tick += Game.getOptions().getTicksPerFrame();
		
			// duration already includes the delay, and only a positive value ends the emitter,
			// never before it has spawned. Delay 10 and duration 50 store 60: the emitter spawns
			// once tick reaches 10 and is removed on the first tick past 60.
			if (duration > 0 && tick > duration && spawned) {
				remove();
			} else if (tick >= delay) {
				if (!spawned) {
					spawn();
				}
				doTick();
				// The move comes after doTick(), so the subclass sees the position from before
				// this frame's step. Velocity is added once per call whatever the ticks per frame.
				Vector3i.add(position, velocity, position);
			}
		}
		
		/**
		 * Do stuff in the subclass
		 */
		protected abstract void doTick();
	}
	
	/** Duration */
	private int duration;
	
	/** Delay */
	private int delay;
	
	/** Sub-chain of emitter features */
	private ArrayList chain;
	
	/** Offset - x, y, z */
	private int offsetX, offsetY, offsetZ;

	/**
	 * Constructor for EmitterFeature
	 */
	public EmitterFeature(String name) {
		super(name);
	}

	/**
	 * Constructor for EmitterFeature. Use for loading only.
	 */
	public EmitterFeature() {
		super();
	}

	/**
	 * Spawn an instance of this emitter
	 * @param x
	 * @param y
	 * @param z
	 * @param vx
	 * @param vy
	 * @param vz
	 * @return an Emitter object
	 */
	public final Emitter spawn(int x, int y, int z, int vx, int vy, int vz) {
		EmitterInstance ret = doSpawn();
		
		ret.position.set(x + offsetX, y + offsetY, z + offsetZ);
		ret.velocity.set(vx, vy, vz);
		// The index is the slot the add below fills, which remove() relies on.
		ret.index = emitters.size();
		emitters.add(ret);

		return ret;
	}
	
	/**
	 * Spawn an instance of this emitter at a particle's position and velocity.
	 * @param parent
	 * @return an Emitter object
	 */
	public final Emitter spawnChild(Particle parent) {
		EmitterInstance ret = doSpawn();
		Vector3i pos = parent.getPosition();
		ret.position.set(pos.getX() + offsetX, pos.getY() + offsetY, pos.getZ() + offsetZ);
		Vector3i vel = parent.getVelocity();
		ret.velocity.set(vel.getX(), vel.getY(), vel.getZ());
		ret.index = emitters.size();
		emitters.add(ret);
		return ret;
	}

	/**
	 * Do spawn stuff in the subclass
	 */
	protected abstract EmitterInstance doSpawn();
	
	/**
	 * Tick every active emitter. Expired emitters remove themselves.
	 */
	public static void tickAllEmitters() {
		// i advances only while the current emitter is still listed. After a removal the last
		// emitter sits in slot i and must be ticked too. Emitters spawned during the pass are
		// appended and ticked in the same pass, and inactive ones stay listed but are skipped.
		int i = 0;
		while (i < emitters.size()) {
			EmitterInstance emitter = (EmitterInstance) emitters.get(i);

			if (emitter.isActive()) {
				emitter.tick();
			}
			if (emitter.index != -1) {
				i++;
			}
		}
	}

	/**
	 * @see xap.Feature#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		delay = XMLUtil.getInt(element, "delay", 0);
		// Stored as the tick at which the emitter ends, counted from creation rather than from
		// spawning. 0, an emitter that never ends, stays 0.
		duration = XMLUtil.getInt(element, "duration");
		if (duration > 0) {
			duration += delay;
		}
		// Offsets are read as floats and kept as fixed-point values.
		offsetX = FPMath.fpValue((XMLUtil.getFloat(element, "offsetx", 0f)));
		offsetY = FPMath.fpValue((XMLUtil.getFloat(element, "offsety", 0f)));
		offsetZ = FPMath.fpValue((XMLUtil.getFloat(element, "offsetz", 0f)));
		
		chain = new ArrayList();
		NodeList childNodes = element.getChildNodes();
		
		// Descend and load the whole subtree
		for (int i = 0; i < childNodes.getLength(); i ++) {
			// Text and other non-element nodes are skipped; every child element is loaded and must
			// be an EmitterFeature.
			if (childNodes.item(i) instanceof Element) {
				Element childNode = (Element) childNodes.item(i);
				EmitterFeature child = (EmitterFeature) loader.load(childNode);
				chain.add(child);
			}
		}
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		
		// Create all child features
		for (int i = 0; i < chain.size(); i ++) {
			((EmitterFeature) chain.get(i)).create();
		}
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
		
		// Free all child features
		for (int i = 0; i < chain.size(); i ++) {
			((EmitterFeature) chain.get(i)).destroy();
		}
	}
	
	/**
	 * @see xap.Emitter#getDuration()
	 */
	public final int getDuration() {
		return duration;
	}
	
	static {
		// The end-game listener is hooked up only if the game is running when this class is first
		// loaded.
		if (Game.isRunning()) {
			GameModeFeature.addGameEventListener(
				new Feature() {
					public void onEndGame() throws Exception {
						super.onEndGame();
						
						// Remove all emitter objects
						int i = emitters.size();
						// Walking backwards means each remove() takes the last emitter, so nothing
						// is swapped into a slot still to be visited.
						while (--i >= 0) {
							EmitterInstance emitter = (EmitterInstance) emitters.get(i);
							emitter.remove();
						}
					}
				}
			);
		}
	}
}
