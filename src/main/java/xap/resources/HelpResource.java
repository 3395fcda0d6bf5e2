package xap.resources;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.util.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import xap.Game;

/**
 * Help resource
 */
public class HelpResource extends Resource {

	public static final long serialVersionUID = 1L;

	/** Loader */
	private static final HashMap instructionMap = new HashMap();
	static {
	instructionMap.put("instruction", InstructionResource.class);
	};

	/** Help resource (full version) */
	private static HelpResource helpFull;

	/** Demo version of help */
	private static HelpResource helpDemo;

	/** Current instruction index */
	private static int current;
	
	/**
	 * Help viewer
	 */
	public interface HelpViewer {
		InstructionResource.InstructionViewer getInstructionViewer();
		void clear();
	}

	/** The instruction features */
	private InstructionResource [] instructionFeature;

	/** Registered version of the help? */
	private boolean registered;
	
	/**
	 * Constructor for HelpResource.
	 * @param name
	 */
	public HelpResource(String name) {
		super(name);
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		
		for (int i = 0; i < instructionFeature.length; i ++) {
			instructionFeature[i].create();
		}
	}

	/**
	 * @see com.shavenpuppy.jglib.Resource#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
		
		for (int i = 0; i < instructionFeature.length; i ++) {
			instructionFeature[i].destroy();
		}
	}

	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		
		registered = XMLUtil.getBoolean(element, "registered");

		try {
			// The map is popped in finally, so it is removed even when a child fails to load.
			loader.pushMap(instructionMap);
			
			NodeList childTagList = element.getChildNodes();
			// With no child nodes, instructionFeature is never assigned.
			if (childTagList.getLength() > 0) {
	
				ArrayList children = new ArrayList(childTagList.getLength()); 
				for (int i = 0; i < childTagList.getLength(); i ++) {
					// Text and comment nodes are skipped. Any element that loads as something
					// other than an InstructionResource aborts the load.
					if (childTagList.item(i) instanceof Element) {
						Element childElement = (Element) childTagList.item(i);
						Resource child = loader.load(childElement);
						if (child instanceof InstructionResource) {
							children.add(child);
						} else {
							throw new Exception("Only InstructionFeatures are allowed inside the HelpFeature");
						}
					}
				}
				
				instructionFeature = new InstructionResource [children.size()];
				children.toArray(instructionFeature);
			}
		} finally {
			loader.popMap();
		}
	}
	
	public void register() {
		super.register();
		// There is one slot for the full book and one for the demo book. The assertions reject a
		// second book of the same kind.
		if (registered) {
			assert helpFull == null : "Help already specified.";
			helpFull = this;
		} else {
			assert helpDemo == null : "Help already specified.";
			helpDemo = this;
		}
	}

	public void deregister() {
		super.deregister();
		if (registered) {
			helpFull = null;
		} else {
			helpDemo = null;
		}
	}
	
	/**
	 * Reset the iterator
	 */
	public static void reset() {
		current = -1;
	}
	
	/**
	 * @return the help book (Registered version or not)
	 */
	private static HelpResource getHelp() {
		// The choice follows Game.isRegistered() at call time, not this book's own flag.
		if (Game.isRegistered()) {
			return helpFull;
		} else {
			return helpDemo;
		}
	}

	/**
	 * Displays the next instruction in the sequence in the provided viewer.
	 * First call displays the first instruction, NOT the first+1 instruction.
	 * @param viewer the viewer to display the instruction in.
	 */
	public static void next(HelpViewer viewer) {
		// Does nothing on the last instruction. Example: with 3 instructions and current 2,
		// nothing changes.
		if (current == getHelp().instructionFeature.length - 1) return;
		viewer.clear();
		getHelp().instructionFeature[++current].draw(viewer.getInstructionViewer());
	}	
	
	/**
	 * Displays the previous instruction in the sequence in the provided viewer.
	 * @param viewer the viewer to display the instruction in.
	 */
	public static void prev(HelpViewer viewer) {
		// Does nothing once the first instruction is showing.
		if (current == 0) return;
		viewer.clear();
		getHelp().instructionFeature[--current].draw(viewer.getInstructionViewer());
	}

	/**
	 * @return true if there are more instructions
	 */
	public static boolean hasMoreInstructions() {
		// After reset() (current -1), this is true for any non-empty book.
		if (current < (getHelp().instructionFeature.length-1)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return true if there are previous instructions
	 */
	public static boolean hasLessInstructions() {
		if (current > 0) {
			return true;
		} else {
			return false;
		}
	}
	
}
