package xap.gui;

/**
 * A Panel. The basic Panel is just a container.
 *
 */
public class Panel extends Component
{

	/**
	 * Constructor for Panel.
	 */
	public Panel()
	{
		super();
		// A plain container never takes focus itself.
		setCanFocus(false);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return new StringBuffer("Panel[")
			.append(super.toString())
			.append("]")
			.toString()
		;
	}

}
