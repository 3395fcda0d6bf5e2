/*
 * Describes one attack wave as a resource. load reads gidrah type names and an optional bubbles
 * feature name from XML, doCreate resolves them to GidrahFeature resources, and spawnGidrahs
 * spawns and res-ins them. Only the names are serialized; the resolved lists are transient and
 * rebuilt by doCreate, so the resource must be created before spawnGidrahs is called.
 */
package xap.modes.standard;

import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resource.Loader;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.util.XMLUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import xap.Gidrah;
import xap.features.EncounterFeature;
import xap.features.GidrahFeature;

public class StandardAttackWave extends Resource {

	public static final long serialVersionUID = 1L;
	
	private String bubbles;
	private ArrayList gidrahNames;
	private transient ArrayList gidrahs;
	private transient GidrahFeature bubbleFeature;
	
	public StandardAttackWave() {
		this.gidrahNames = new ArrayList();
	}
	
	public StandardAttackWave(ArrayList aliens, String bubbles) {
		this();
		this.gidrahNames.addAll(aliens);
		this.bubbles = bubbles;
	}
	
	public void load(Element element, Loader loader) throws Exception {
		super.load(element, loader);
		// getElementsByTagName finds gidrah elements at any depth, in document order, and each one
		// adds its type attribute, so a repeated type spawns repeatedly.
		NodeList childTagList = element.getElementsByTagName("gidrah");
		for (int i = 0; i < childTagList.getLength(); i ++) {
			if (childTagList.item(i) instanceof Element) {
				Element childElement = (Element) childTagList.item(i);
				gidrahNames.add(childElement.getAttribute("type"));				
			}
		}
		bubbles = XMLUtil.getString(element, "bubbles", null);
	}
	
	protected void doCreate() throws Exception {
		if (bubbles != null) {
			bubbleFeature = (GidrahFeature) Resources.get(bubbles);
		}
		gidrahs = new ArrayList(gidrahNames.size());
		Iterator i = gidrahNames.iterator();
		while (i.hasNext()) {
			String gidrahName = (String) i.next();
			gidrahs.add(Resources.get(gidrahName));
		}
	}
	
	protected void doDestroy() {
		gidrahs = null;
		bubbleFeature = null;
	}
	
	public void spawnGidrahs() {
		
		// Spawn any aliens
		if (bubbleFeature != null) {
			// The bubbles feature is asked to spawn 8 times; null returns are skipped, so fewer
			// may appear.
			for (int i = 0; i < 8; i ++) {
				Gidrah gidrah = (Gidrah) bubbleFeature.spawn();
				if (gidrah != null) {
					gidrah.resIn();
				}
			}
		}
		for (int i = 0; i < gidrahs.size(); i ++) {
			GidrahFeature gidrahFeature = (GidrahFeature) gidrahs.get(i);
			Gidrah gidrah = (Gidrah) gidrahFeature.spawn();
			if (gidrah != null) {
				gidrah.resIn();
			}
			// The encounter is recorded for each listed feature even when its spawn returned null.
			EncounterFeature.addEncounter(gidrahFeature);
		}		
		
	}

}
