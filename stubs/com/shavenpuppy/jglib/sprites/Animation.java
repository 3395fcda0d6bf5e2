// Stands in for the maker's library (com.shavenpuppy.jglib); written from this project's calls only.
package com.shavenpuppy.jglib.sprites;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.util.XMLUtil;

/**
 * A list of commands, numbered 0, 1, 2... in document order:
 * <ul>
 * <li><code>&lt;frame image="spriteimage name" duration="ticks"/&gt;</code> shows the image for that many ticks
 * <li><code>&lt;event id="n"/&gt;</code> sets the target's event to n
 * <li><code>&lt;goto index="n"/&gt;</code> jumps to command n
 * <li><code>&lt;stop/&gt;</code> holds the current image for good
 * </ul>
 * Running off the end of the list also holds.
 */
public class Animation extends Resource {

	public static final long serialVersionUID = 1L;

	private static final int FRAME = 0, EVENT = 1, GOTO = 2, STOP = 3;

	private static class Command {
		int type, value;
		String imageName;
		transient SpriteImage image;
	}

	private Command[] commands = new Command[0];

	public Animation(String name) {
		super(name);
	}

	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		ArrayList<Command> list = new ArrayList<Command>();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i ++) {
			Node n = children.item(i);
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			Command c = new Command();
			String tag = e.getTagName();
			if ("frame".equals(tag)) {
				c.type = FRAME;
				c.imageName = XMLUtil.getString(e, "image");
				c.value = XMLUtil.getInt(e, "duration");
			} else if ("event".equals(tag)) {
				c.type = EVENT;
				c.value = XMLUtil.getInt(e, "id");
			} else if ("goto".equals(tag)) {
				c.type = GOTO;
				c.value = XMLUtil.getInt(e, "index");
			} else if ("stop".equals(tag)) {
				c.type = STOP;
			} else {
				throw new Exception("Unknown animation command <" + tag + "> in " + this);
			}
			list.add(c);
		}
		commands = list.toArray(new Command[list.size()]);
	}

	protected void doCreate() throws Exception {
		super.doCreate();
		for (Command c : commands) {
			if (c.type == FRAME) {
				c.image = Resources.get(c.imageName);
			}
		}
	}

	protected void doDestroy() {
		for (Command c : commands) {
			c.image = null;
		}
		super.doDestroy();
	}

	/**
	 * Advances the target by some ticks, running commands as it goes.
	 */
	public void animate(Animated target, int ticks) {
		int seq = target.getSequence();
		int tick = target.getTick() + ticks;
		// Commands that take no time; more of them in a row than there are commands is an endless loop
		int idle = 0;
		while (seq >= 0 && seq < commands.length && idle <= commands.length) {
			Command c = commands[seq];
			if (c.type == FRAME) {
				target.setImage(c.image);
				if (tick < c.value) {
					break;
				}
				tick -= c.value;
				idle = c.value > 0 ? 0 : idle + 1;
				seq ++;
			} else if (c.type == EVENT) {
				target.setEvent(c.value);
				idle ++;
				seq ++;
			} else if (c.type == GOTO) {
				seq = c.value;
				idle ++;
			} else {
				tick = 0;
				break;
			}
		}
		if (seq >= commands.length) {
			tick = 0;
		}
		target.setSequence(seq);
		target.setTick(tick);
	}
}
