/*
 * Keeps listener objects in registration order and returns those of a requested type. Lookups
 * filter with Class.isInstance and cache an unmodifiable result per class; adding a new listener
 * or cleanAll empties the cache so later lookups rebuild it.
 */
package com.garbenor.waiqing.ui.locus.realtimereview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class SubjectListenerManager {

	private List<BaseSubjectListener> listenersubjects; 
	private Map<Class<?>, Collection<?>> managerslistenersubjects;
	
	public SubjectListenerManager(){
		listenersubjects = new LinkedList<BaseSubjectListener>();
		managerslistenersubjects = new HashMap<Class<?>, Collection<?>>();
	}
	
	public void addSubjectListener(BaseSubjectListener subject){
		// Duplicates by equals are ignored, and the cache is only cleared when something was
		// actually added.
		if(!listenersubjects.contains(subject)){
			listenersubjects.add(subject);
			managerslistenersubjects.clear();
		}
	}
	
	@SuppressWarnings("unchecked")
	public <T>Collection<T> getSubjectListener(Class<T> clazz){
		// Returns the cached collection when present, so callers share one unmodifiable instance
		// per class until the next change.
		Collection<T> ret = (Collection<T>) managerslistenersubjects.get(clazz);
		if(ret == null){
			ret = new ArrayList<T>();
			for(Object o : listenersubjects){
				if(clazz.isInstance(o)){
					ret.add((T)o);
				}
			}
			ret = Collections.unmodifiableCollection(ret);
			managerslistenersubjects.put(clazz, ret);
		}
		return ret;
	}
	
	public void cleanAll(){
		listenersubjects.clear();
		managerslistenersubjects.clear();
	}
	
	public static interface BaseSubjectListener{}

}
