package xap;

import com.shavenpuppy.jglib.vector.Vector3i;

import org.lwjgl.util.Color;

/**
 * A thing in the battle zone. Collisions are double-dispatched: inCollisionWith(other) calls the
 * other's inCollisionWithXxx(this).
 */
public interface Entity extends Moving {

	/** Spawn this entity (called once it is listed) */
	void spawn();

	/** Remove this entity from the game */
	void remove();

	/** @return true if this entity touches dest */
	boolean isTouching(Entity dest);

	/** @return the radius (FP) */
	int getRadius();

	/** @return the radius squared (FP) */
	int getRadiusSquared();

	/** Render this entity */
	void render();

	/** @return whether this entity can collide at the moment */
	boolean canCollide();

	/** Collision with another entity */
	void inCollisionWith(Entity dest);

	void inCollisionWithBlob(Blob blob);

	void inCollisionWithBullet(Bullet bullet);

	void inCollisionWithLaser(Laser laser);

	void inCollisionWithGidrah(Gidrah gidrah);

	void inCollisionWithPlayer(Player player);

	void inCollisionWithSmartBomb(SmartBomb smartBomb);

	void inCollisionWithPowerup(Powerup powerup);

	void inCollisionWithRocket(Rocket rocket);

	void inCollisionWithOrb(Orb orb);

	void inCollisionWithNuke(Nuke nuke);

	/**
	 * Fill in the radar colour and position of this entity.
	 * @return the size of the blip, or 0 for none
	 */
	float getRadarBlip(Color dest, Vector3i posDest);

}
