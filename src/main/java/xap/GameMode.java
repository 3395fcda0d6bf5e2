package xap;

import com.shavenpuppy.jglib.opengl.GLRenderable;

import xap.gui.Component;

/**
 * A mode of play. The doXxx() methods run the game events: the mode's own handler, then every
 * game event listener, then the mode's features. Levels count from 0 (-1 before the first).
 */
public interface GameMode extends Ticked {

	void doNewGame() throws Exception;

	void doNewLevel() throws Exception;

	void doEndLevel() throws Exception;

	void doIntermission() throws Exception;

	void doEndGame() throws Exception;

	void doGameOver() throws Exception;

	void doPlayerDeath() throws Exception;

	void doPlayerSpawn() throws Exception;

	void doLastBlobDeath() throws Exception;

	/** Give the player its lives and smartbombs for a new game */
	void initialize(Player.Initializer playerFeature);

	boolean isGameOver();

	int getCurrentLevel();

	void setCurrentLevel(int level) throws Exception;

	void displayStats(StatsDisplay display);

	boolean isDefault();

	int getDifficultyLevel();

	int getDifficultyOffset();

	String getDisplay();

	int getNumberOfLevels();

	int getInitialShields();

	void addScore(int points);

	/** @return the hiscore display of this mode, or null */
	Component getHiScoreComponent();

	/** @return the current score, or null */
	Score getScore();

	/** Mark the score as not fit for submission (cheats) */
	void invalidateScore();

	boolean isCheckPointLevel();

	boolean isDifficult();

	boolean isUnlocked();

	void unlock();

	boolean isUsingAutoShield();

	boolean isUsingAutoSmartbomb();

	void onBlobBonus();

	void onBlobDeath(Blob blob);

	void onBlobRelease(Blob blob);

	void onBlobRescue(Blob blob);

	/** @return the background to draw, or null */
	GLRenderable getCurrentBackground();

	void handleCollision(Blob.Collider blob, Laser laser);

	void handleCollision(Bullet.Collider bullet, Player player);

	void handleCollision(Gidrah.Collider gidrah, Player player);

	void handleCollision(Gidrah.Collider gidrah, Laser laser);

	void handleCollision(Laser.Collider laser, Gidrah gidrah);

	void handleCollision(Player.Collider player, Bullet bullet);

	void handleCollision(Laser.Collider laser, Blob blob);

	void handleCollision(Player.Collider player, Gidrah gidrah);

	/**
	 * Shows the level number and score.
	 */
	interface StatsDisplay {
		void setLevelNumber(int level);
		void setScore(int score);
	}

}
