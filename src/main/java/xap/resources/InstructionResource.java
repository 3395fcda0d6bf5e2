package xap.resources;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.sprites.Animation;
import com.shavenpuppy.jglib.sprites.SpriteImage;
import com.shavenpuppy.jglib.util.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import xap.Feature;

/**
 * <p>This resource is a class that controls a set of InstructionComponents.
 */
public class InstructionResource extends Feature {

	public static final long serialVersionUID = 1L;

    /**
     * An InstructionComponent represents a drawable component such as text and
     * sprites in a specific viewer.
     */
    public interface InstructionComponent {
        /**
         * Called from InstructionResource.doCreate for each component.
         */
        public void create() throws Exception;
        public void destroy();
        public void view(InstructionViewer viewer);
    }

    /**
     * A viewer interface to view instructions.  Basically how they're
     * represented on screen.
     */
    public interface InstructionViewer {
        /**
         * Components report themselves through this interface. They do not draw directly.
         */
        public void addText(String text, int x, int y, int width);
        public void addSprite(SpriteImage spriteImageResource,
                Animation animationResource, int x, int y);
    }

    /**
     * A text paragraph as an InstructionComponent
     */
    public static class Paragraph extends Resource implements InstructionComponent{
	 
		public static final long serialVersionUID = 1L;

		/** The text */
		private String text;

		/** The width */
		private int width;

		/** Position */
		private int x, y;

		public void view(InstructionViewer viewer) {
			viewer.addText(text, x, y, width);
		}
		
		/* (non-Javadoc)
		 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
		 */
		public void load(Element element, Loader loader) throws Exception {
			super.load(element, loader);
			
			// Grab out the text
			NodeList childNodes = element.getChildNodes();
			// Exactly one child node is required, and it must be text. Empty or mixed content
			// throws.
			if (childNodes.getLength() == 1) {
				if (childNodes.item(0) instanceof Text) {
					text = (childNodes.item(0)).getNodeValue().trim();
					// Trim off any excess /n from the end of the string
					while (text.endsWith("\n")) {
					    text = text.substring(0, text.length() - 1);
					}
				} else {
					throw new Exception("Text node can only have text as its child node!");
				}
			} else {
				throw new Exception("Text node must have text present!");
			}

			// Width is required. Position defaults to (0, 0).
			this.width = XMLUtil.getInt(element, "width");
			this.x = XMLUtil.getInt(element, "x", 0);
			this.y = XMLUtil.getInt(element, "y", 0);
			
		}
    }

    /**
     * SpriteObject as an InstructionComponent
     */
    public static class SpriteObject extends Resource implements InstructionComponent {

		public static final long serialVersionUID = 1L;

		/** Load the animation */
		private String animation;
        
        /** The sprite animation */
        private Animation animationResource;
				
        /** Load the image */
        private String image;
        
        /** The sprite image */
        private SpriteImage spriteImageResource;
        
        /** The X,Y position to render the sprite */
        private int x, y;
        /**
         * Called when the Resource is created
         * @throws Exception 
         */
        protected void doCreate() throws Exception {
            // Names are resolved at create time, so the named resources must exist by then. A
            // missing attribute leaves its field null, and null is passed to the viewer.
            if (animation != null) {
                animationResource = (Animation) Resources.get(animation);
            }
            if (image != null) {
                spriteImageResource = (SpriteImage) Resources.get(image);
            }
        }
        
        /**
         * Called when the Resource is destroyed
         */
        protected void doDestroy() {
            // Drops references so destroyed resources are not held.
            animationResource = null;
            spriteImageResource = null;
        }

        /* (non-Javadoc)
		 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
		 */
		public void load(Element element, Loader loader) throws Exception {
			super.load(element, loader);
	        // Both attributes are optional. Unlike Paragraph, x and y are required here.
	        animation = XMLUtil.getString(element, "animation", null);
	        image = XMLUtil.getString(element, "image", null);
	        x = XMLUtil.getInt(element, "x");
	        y = XMLUtil.getInt(element, "y");
		}

        /**
         * This is where the component is viewed
         * @param viewer to use for viewing
         */
        public void view(InstructionViewer viewer) {
            viewer.addSprite(spriteImageResource, animationResource, x, y);
        }
    }

    /**
     * A map of instruction loading objects.
     */
    private static final HashMap instructionComponentMap = new HashMap();
    static {
    	// Tag names accepted inside an <instruction>.
    	instructionComponentMap.put("text", Paragraph.class);
    	instructionComponentMap.put("sprite", SpriteObject.class);
    };
    
    /** The list of InstructionComponents in this instruction */
	private InstructionComponent[] instruction;
	
	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.Resource#load(org.w3c.dom.Element, com.shavenpuppy.jglib.Resource.Loader)
	 */
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		
		try {
			// The map is popped in finally so a failed child load does not leave it on the loader.
			loader.pushMap(instructionComponentMap);
			
			NodeList childTagList = element.getChildNodes();
			// With no child nodes, instruction is never assigned.
			if (childTagList.getLength() > 0) {
	
				ArrayList children = new ArrayList(childTagList.getLength()); 
				for (int i = 0; i < childTagList.getLength(); i ++) {
					if (childTagList.item(i) instanceof Element) {
						Element childElement = (Element) childTagList.item(i);
						Resource child = loader.load(childElement);
						// A child tag resolved through some other map still loads, then is
						// rejected here.
						if (child instanceof InstructionComponent) {
							children.add(child);
						} else {
							throw new Exception("Only InstructionComponent resources are allowed inside an InstructionFeature");
						}
					}
				}
				
				instruction = new InstructionComponent[children.size()];
				children.toArray(instruction);
			}
		} finally {
			loader.popMap();
		}
	}
	
	/**
	 * Called when the Resource is created
	 * @throws Exception 
	 */
	protected void doCreate() throws Exception {
		// The superclass is created first, then each component in document order.
		super.doCreate();
		
	    for (int i = 0; i < instruction.length; i ++) {
	        instruction[i].create();
	    }
	}
	
	/**
	 * Called when the Resource is destroyed
	 */
	protected void doDestroy() {
	    super.doDestroy();
	    
	    for (int i = 0; i < instruction.length; i ++) {
	        instruction[i].destroy();
	    }
	}

	/**
	 * This is where the instruction is drawn
	 * @param viewer
	 */
	public void draw(InstructionViewer viewer) {
	    // Components are handed to the viewer in document order.
	    for (int i = 0; i < instruction.length; i ++) {
	        instruction[i].view(viewer);
	    }
	}
}
