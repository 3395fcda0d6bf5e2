/*
 * Manages short-lived visual effects in two static lists, a background one and a foreground one,
 * which are chosen when an effect is spawned. A subclass supplies instances through doSpawn(), and
 * spawn() places the new instance in its list with a position and velocity. When the game is
 * running at class load, a ticker calls tickAllEffects() and the end-game and intermission events
 * clear every effect. Each instance advances its tick, runs doTick(), moves by its velocity, and
 * removes itself once it stops being visible. The render methods draw each list in order and drop
 * any effect whose rendering throws.
 */
package xap.features;

import com.shavenpuppy.jglib.opengl.GLRenderable;
import com.shavenpuppy.jglib.vector.Vector3i;

import java.util.ArrayList;

import xap.Feature;
import xap.Game;
import xap.SpecialEffect;
import xap.Ticked;
import xap.Ticker;

/**
 * An SpecialEffectFeature
 */
public abstract class SpecialEffectFeature extends Feature {

	// Feature details
	public static final long serialVersionUID = 1L;

	// Effect list
	private final static ArrayList<SpecialEffectInstance> backgroundEffects = new ArrayList<SpecialEffectInstance>(8);
	private final static ArrayList<SpecialEffectInstance> foregroundEffects = new ArrayList<SpecialEffectInstance>(8);
	
	// A copy 
	private final static ArrayList<SpecialEffectInstance> effectsCopy = new ArrayList<SpecialEffectInstance>(8);

	public abstract class SpecialEffectInstance implements SpecialEffect, GLRenderable {
		// Instance attributes		
		protected final Vector3i position = new Vector3i();
		protected final Vector3i velocity = new Vector3i();
		
		// Instance stuff
		private int tick = -1;							// The tick - the first time make is -1 so that nothing happens until frame 0
		private boolean foreground;						// Render in the foreground?

		protected SpecialEffectInstance() {
		}
		
		public final Vector3i getPosition() {
			return position;
		}
		
		public final Vector3i getVelocity() {
			return velocity;
		}
		
		public final void setPosition(int x, int y, int z) {
			position.set(x, y, z);
		}
		
		public final void setVelocity(int x, int y, int z) {
			velocity.set(x, y, z);
		}
		
		/**
		 * Copies into dest when one is given, to avoid allocating; a null dest makes it return a
		 * new vector.
		 */
		public final Vector3i getPosition(Vector3i dest) {
			if (dest == null) {
				return new Vector3i(position);
			} else {
				dest.set(position);
				return dest;
			}
		}
		
		public final Vector3i getVelocity(Vector3i dest) {
			if (dest == null) {
				return new Vector3i(velocity);
			} else {
				dest.set(velocity);
				return dest;
			}
		}
		
		/**
		 * The tick count is advanced before doTick, so subclasses see the updated value, and
		 * movement applies only while the effect is still visible.
		 */
		public final void tick() {			
			tick += Game.getOptions().getTicksPerFrame();
			doTick();
			if (isVisible()) {
				position.translate(velocity.getX(), velocity.getY(), velocity.getZ());
			} else {
				remove();
			}
		}
		
		public final int getTick() {
			return tick;
		}
		
		public final void reset() { 
			tick = -1; 
		} 

		/**
		 * Uses the foreground flag to pick the list, so that flag must match the list the effect
		 * was added to.
		 */
		public void remove() {
			if (foreground) {
				foregroundEffects.remove(this);
			} else {
				backgroundEffects.remove(this);
			}
			doRemove();
		}		
		
		protected void doRemove() {
		}		
		
		protected abstract void doTick();
	}
	
	protected SpecialEffectFeature() {
	}
	
	protected SpecialEffectFeature(String name) {
		super(name);
	}
	
	/**
	 * Spawn a new effect
	 * @return an SpecialEffect
	 */
	public final SpecialEffect spawn(int x, int y, int z, int vx, int vy, int vz, boolean foreground) {
		SpecialEffectInstance ret = doSpawn();
		// Set before the effect is added, so a later remove() looks in the same list.
		ret.foreground = foreground;
		ret.setPosition(x, y, z);
		ret.setVelocity(vx, vy, vz);
		if (foreground) {
			foregroundEffects.add(ret);
		} else {
			backgroundEffects.add(ret);
		}
		return ret;
	}
	
	/**
	 * @return a new SpecialEffect
	 */
	protected abstract SpecialEffectInstance doSpawn();
	
	static {
		// Evaluated once, when the class loads; if the game is not running then, no ticker or
		// listener is ever registered.
		if (Game.isRunning()) {
			Ticker.register(new Ticked() {
				public boolean tick() {
					tickAllEffects();
					return true;
				}
			});
			GameModeFeature.addGameEventListener(new Feature() {
				public void onEndGame() throws Exception {
					super.onEndGame();
					removeAllEffects();
				}
				
				public void onIntermission() throws Exception {
					super.onIntermission();
					removeAllEffects();
				}
			});
		}
	}
	
	/**
	 * Tick! Tock! movements of all effects.
	 */
	public static void tickAllEffects() {
		// The background list is ticked before the foreground one, each through a fresh snapshot.
		effectsCopy.clear();
		effectsCopy.addAll(backgroundEffects);
		for (int i = 0, n = effectsCopy.size(); i < n; i ++) {
			effectsCopy.get(i).tick();
		}	

		effectsCopy.clear();

		effectsCopy.addAll(foregroundEffects);
		for (int i = 0, n = effectsCopy.size(); i < n; i ++) {
			effectsCopy.get(i).tick();
		}	
	}
	
	/**
	 * Remove all effects!
	 */
	public static void removeAllEffects() {
		effectsCopy.clear();
		effectsCopy.addAll(backgroundEffects);
		for (int i = 0, n = effectsCopy.size(); i < n; i ++) {
			effectsCopy.get(i).remove();
		}	

		effectsCopy.clear();

		effectsCopy.addAll(foregroundEffects);
		for (int i = 0, n = effectsCopy.size(); i < n; i ++) {
			effectsCopy.get(i).remove();
		}
	}

	/** 
	 * Render background...
	 */
	public static void renderBackgroundEffects() {
		// i advances only after a successful render; on failure the element at i is removed from
		// the list without its remove()/doRemove() being called, and n shrinks so the next
		// element, now at i, is rendered next.
		for (int i = 0, n = backgroundEffects.size(); i < n; ) {
			SpecialEffectInstance li = backgroundEffects.get(i);
			
			try {
				li.render();
				i ++;
			} catch (Exception e) {
				System.out.println("Special effect "+li+" failed to render:");
				Game.handleException(e);
				backgroundEffects.remove(i);
				n--;
			}
		}
	}
	
	/** 
	 * Render foreground...
	 */
	public static void renderForegroundEffects() {
		for (int i = 0, n = foregroundEffects.size(); i < n; ) {
			SpecialEffectInstance li = foregroundEffects.get(i);
			
			try {
				li.render();
				i ++;
			} catch (Exception e) {
				System.out.println("Special effect "+li+" failed to render:");
				Game.handleException(e);
				foregroundEffects.remove(i);
				n--;
			}
		}
	}
	
}
