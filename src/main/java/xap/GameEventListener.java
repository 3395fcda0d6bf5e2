package xap;

/**
 * Hears the events of a game as the game mode sends them out.
 */
public interface GameEventListener {

	/** A new game begins */
	void onNewGame() throws Exception;

	/** A new level begins */
	void onNewLevel() throws Exception;

	/** A level has ended */
	void onEndLevel() throws Exception;

	/** The intermission between levels */
	void onIntermission() throws Exception;

	/** The game has been ended */
	void onEndGame() throws Exception;

	/** The player has spawned */
	void onPlayerSpawn() throws Exception;

	/** The player has died */
	void onPlayerDeath() throws Exception;

	/** The game is over */
	void onGameOver() throws Exception;

	/** The last blob has died */
	void onLastBlobDeath() throws Exception;
}
