/*
 * Declares the player's operations beyond those of a living entity: position and beam-in target
 * queries, movement, shields, laser and smart-bomb fire, rewards, orb and rocket stock, powerup
 * toggles, and invulnerability or invisibility settings. Collider extends it with shield drain,
 * ricochets and an invulnerability check. StatsDisplay and Initializer are separate callbacks, one
 * for showing lives, bombs and shield damage and one for starting a game.
 */
package xap;

import com.shavenpuppy.jglib.vector.Vector3i;

public interface Player extends LivingEntity {

	/**
	 * Each automatic allowance has an attract-mode twin with its own value, for example 120
	 * shields normally against 60 in attract mode.
	 */
	int AUTOSHIELDS = 120;
	int AUTOSHIELDS_ATTRACTMODE = 60;
	int AUTOSMARTBOMBS = 14;
	int AUTOSMARTBOMBS_ATTRACTMODE = 16;

	Vector3i getLastKnownPosition();

	void setBeamInTarget(int dx, int dy);

	Vector3i getBeamInTarget();

	void setTarget(int x, int y);

	void accelerate(int dx, int dy);

	void accelerate(int dx, int dy, float speed);

	void decelerate();

	boolean isMoving();

	void setShields(boolean on);

	void fireLaser(Vector3i aim);

	void fireSmartBomb();

	void awardBonus(int bonus);

	void addLives(int lives);

	void addSmartBombs(int smartbombs);

	void addHomingRockets(int rockets);

	boolean addSpinningOrb();

	void removeSpinningOrb();

	void tooManyBlobs();

	public boolean isShieldUp();

	public boolean isShieldEmpty();

	public void endLevel();

	public void notifyAttack(Blob attacker);

	public void powerupLaser();

	public void powerupAutofire();

	public void powerupShield();

	public void powerdownLaser();

	public void powerdownAutofire();

	public void powerdownShield();

	public void invulnerable(int invulnerable);

	public void invisible(int invisibility);

	public boolean isPathetic();

	public interface Collider extends Player {

		boolean isInvulnerable();

		void useShields(int byamount);

		void spawnRicochet();
	}

	public interface StatsDisplay {
		void setLives(int lives);
		void setSmartBombs(int bombs);
		void setShields(int damage, int maxDamage);
	}

	public interface Initializer {
		/**
		 * Starts a game with the given lives and smartBombs count.
		 */
		void beginNewGame(int lives, int smartBombs);
	}

}
