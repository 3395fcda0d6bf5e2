package xap;

/**
 * An emitter whose angle for new particles can be dynamically changed.
 * 
 */
public interface ThrusterEmitter extends Emitter {

	/**
	 * Switches thrust on or off. A new angle applies only to particles emitted afterwards.
	 */
	void setThrustOn(boolean onoff);

	void setAngle(int angle);

}
