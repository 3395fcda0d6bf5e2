/*
 * A game mode whose every override is inert: each boolean query returns false, each object getter
 * returns null, and each scoring, blob, collision and unlock hook has an empty body, so no call
 * changes any state. The constructor only hands the fixed id "training.mode" to GameModeFeature.
 */
package xap.modes.training;

import com.shavenpuppy.jglib.opengl.GLRenderable;

import xap.Blob;
import xap.Bullet;
import xap.Gidrah;
import xap.Laser;
import xap.Player;
import xap.Score;
import xap.features.GameModeFeature;
import xap.gui.Component;

public class TrainingGameModeFeature extends GameModeFeature {

	public static final long serialVersionUID = 1L;

	public TrainingGameModeFeature () {
		super("training.mode");
	}
	
	@Override
	public boolean tick() {
		// Returns false on every call, since this class holds no state that a tick could advance.
		return false;
	}

	@Override
	public void addScore(int score) {
	}

	@Override
	public boolean checkNextLevel() {
		return false;
	}

	@Override
	public Component getHiScoreComponent() {
		// This getter, getScore and getCurrentBackground all return null, so any caller that uses
		// their result must handle a missing value.
		return null;
	}

	@Override
	public Score getScore() {
		return null;
	}

	@Override
	public void invalidateScore() {
	}

	@Override
	public boolean isCheckPointLevel() {
		return false;
	}

	@Override
	public boolean isDifficult() {
		return false;
	}

	@Override
	public boolean isUnlocked() {
		// Stays false even after unlock(), because unlock has an empty body and nothing records
		// it.
		return false;
	}

	@Override
	public boolean isUsingAutoShield() {
		return false;
	}

	@Override
	public boolean isUsingAutoSmartbomb() {
		return false;
	}

	@Override
	public void unlock() {
	}

	@Override
	public void onBlobBonus() {
	}

	@Override
	public void onBlobDeath(Blob blob) {
	}

	@Override
	public void onBlobRelease(Blob blob) {
	}

	@Override
	public void onBlobRescue(Blob blob) {
	}

	/**
	 * All eight collision handlers are empty, so collisions reported to this mode have no effect
	 * through this class.
	 */
	@Override
	public void handleCollision(xap.Blob.Collider blob, Laser laser) {
	}

	@Override
	public void handleCollision(Bullet.Collider bullet, Player player) {
	}

	@Override
	public void handleCollision(xap.Gidrah.Collider gidrah, Player player) {
	}

	@Override
	public void handleCollision(xap.Gidrah.Collider gidrah, Laser laser) {
	}

	@Override
	public void handleCollision(Laser.Collider laser, Gidrah gidrah) {
	}

	@Override
	public void handleCollision(Player.Collider player, Bullet bullet) {
	}

	@Override
	public void handleCollision(xap.Laser.Collider laser, Blob blob) {
	}

	@Override
	public void handleCollision(xap.Player.Collider player, Gidrah gidrah) {
	}

	@Override
	public GLRenderable getCurrentBackground() {
		return null;
	}

}
