package xap.features;

import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.util.Util;

import java.util.ArrayList;

import xap.Feature;
import xap.Gidrah;

/**
 * This feature monitors the player's encounters with Gidrahs. They are then available to be summoned by
 * the Gidrah Cloud. You can only remember certain Gidrahs though...
 */
public class EncounterFeature extends Feature {
	public static final long serialVersionUID = 1;

	/** Only one */
	private static EncounterFeature feature;
	
	/** List of all seen Gidrahs */
	private transient ArrayList seenGidrahs;

	/**
	 * Constructor for EncounterFeature.
	 */
	public EncounterFeature() {
		super();
	}

	/**
	 * Constructor
	 * @param name
	 */
	public EncounterFeature(String name) {
		super(name);
	}
	
	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.Resource#register()
	 */
	public void register() {
		super.register();
		// Only one instance may be registered; the static methods reach it through this field.
		assert feature == null;
		feature = this;
		// Listening for game events lets onNewGame() reset the list.
		GameModeFeature.addGameEventListener(this);
	}
	
	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.Resource#deregister()
	 */
	public void deregister() {
		super.deregister();
		feature = null;
		GameModeFeature.removeGameEventListener(this);
	}

	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.Resource#doCreate()
	 */
	protected void doCreate() throws Exception {
		super.doCreate();
		seenGidrahs = new ArrayList(20);
	}

	/* (non-Javadoc)
	 * @see com.shavenpuppy.jglib.Resource#doDestroy()
	 */
	protected void doDestroy() {
		super.doDestroy();
		seenGidrahs = null;
	}

	/* (non-Javadoc)
	 * @see xap.Feature#onNewGame()
	 */
	public void onNewGame() throws Exception {
		super.onNewGame();
		// Created on demand so the list exists before it is cleared.
		if (!isCreated()) {
			create();
		}
		
		seenGidrahs.clear();
	}
	
	/**
	 * Create a random gidrah from those encountered so far
	 */
	public static Gidrah createRandomEncounteredGidrah() throws Exception {
		// Needs a registered feature and at least one recorded encounter. With an empty list no
		// index exists and get() throws.
		return feature.doCreateRandomEncounteredGidrah();
	}
	
	private Gidrah doCreateRandomEncounteredGidrah() throws Exception {
		String gidrahFeatureName = (String) seenGidrahs.get(Util.random(0, seenGidrahs.size() - 1));
		GidrahFeature gidrahFeature = (GidrahFeature) Resources.get(gidrahFeatureName);
		Gidrah gidrah = (Gidrah) gidrahFeature.spawn();
		return gidrah;
	}
	
	/** 
	 * Gidrah has been encountered
	 * @param gidrahFeature 
	 */
	public static void addEncounter(GidrahFeature gidrahFeature) {
		feature.doAddEncounter(gidrahFeature);
	}
	
	private void doAddEncounter(GidrahFeature gidrahFeature) {
		// Names are stored, so the same feature is recorded once, and features the cloud cannot
		// create are never recorded.
		if (!seenGidrahs.contains(gidrahFeature.getName()) && gidrahFeature.canBeCreatedByCloud()) {
			seenGidrahs.add(gidrahFeature.getName());
		}
	}	
}
