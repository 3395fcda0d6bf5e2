package xap;

import java.io.Serializable;

/**
 * A game score.
 */
public interface Score extends Serializable {

	void setName(String name);

}
