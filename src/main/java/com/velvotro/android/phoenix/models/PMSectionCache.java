/*
 * Keeps one shared registry of sections: a map from section id to section, plus a separate list of
 * root sections. Lookup by an id that was never put returns null, and clear empties both
 * collections.
 */
package com.velvotro.android.phoenix.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PMSectionCache {
	private static PMSectionCache _instance = null;
	private Map<Integer, PMSection> _sectionCache = new HashMap<Integer, PMSection>();
    private List<PMSection> _rootSections = new ArrayList<PMSection>();
	
	private PMSectionCache() {
		
	}
	
	public static PMSectionCache getInstance() {
		if (_instance == null) {
			_instance = new PMSectionCache();
		}
		
		return _instance;
	}
	
	public PMSection get(Integer sectionId) {
		return _sectionCache.get(sectionId);
	}

	/**
	 * PMSection's constructor puts each child here as it is built, so a parent's content check can
	 * read a child container back by id. Putting the same id again replaces the earlier section.
	 */
	public void put(Integer sectionId, PMSection section) {
		_sectionCache.put(sectionId, section);
	}
	
	public void addRootSection(PMSection section) {
        _rootSections.add(section);
    }
	
	public List<PMSection> getRootSections() {
	    return _rootSections;
	}
	
	public void clear() {
        _rootSections.clear();
	    _sectionCache.clear();
	}
}
