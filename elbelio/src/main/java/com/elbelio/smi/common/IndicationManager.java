package com.elbelio.smi.common;

import java.util.concurrent.ConcurrentHashMap;

import javax.wbem.WBEMException;

/**
 * Keeps subscription counts per indication filter and checks requested
 * filters against the indications the provider supports.
 */
public class IndicationManager {

	/**
	 * Indication manager strategy to use.
	 */
	private final IndicationHandler mImplementation;
	public IndicationManager(IndicationHandler impl){
		mImplementation = impl;
		mSubscriptionList = new ConcurrentHashMap<String, Integer>();
	}
	
	/** a map (ConcurrentHashMap) of subscriptions, indication filter to count */
	private final ConcurrentHashMap<String, Integer> mSubscriptionList;

	/**
	 * @param pIndicationFilter the indication filter for which to increase the subscription count
	 * @return the number of subscriptions for the given filter
	 */
	public synchronized int activate(final String pIndicationFilter){
		
		// Counts are keyed on the collapsed form of the filter. activate and deactivate must
		// normalize the same way or their counts will not meet.
		final String indIndicat = ProviderLibs.collapseSpaces(pIndicationFilter);
		
		// The first subscription for a filter starts the count at 1. The method is synchronized so
		// that read-then-put cannot interleave with deactivate.
		int newNumSubscriptions = 1;	
		final Integer numSubscriptions = mSubscriptionList.get(indIndicat);
		if(null != numSubscriptions) {
			newNumSubscriptions = numSubscriptions.intValue() + 1;
		}
		mSubscriptionList.put(indIndicat, new Integer(newNumSubscriptions));
		return newNumSubscriptions;
	}
	
	/**
	 * @param pIndicationFilter the indication filter for which to authorize a subscription 
	 * @throws WBEMException if the provider supports no indications or if it
	 * does not support the provided indication filter
	 */
	public void authorize(final String pIndicationFilter) throws WBEMException{
		
		final String indIndicat = ProviderLibs.collapseSpaces(pIndicationFilter);
		// A null filter raises IllegalArgumentException, not WBEMException.
		if (null == indIndicat)
			throw new IllegalArgumentException();
		
		final String[] mSupportedIndicationFilters = mImplementation.getSupportedIndications();
		if (null != mSupportedIndicationFilters) {
			// Filters match case-insensitively. A null supported list, or no match, ends in the
			// WBEMException below.
			for (String filter : mSupportedIndicationFilters) {
				if (filter.equalsIgnoreCase(indIndicat)) {
					return;
				}
			}
		}
		throw new WBEMException("Provider does not support the requested indication filter: " + indIndicat);
	}
	
	/**
	 * @param pIndicationFilter the canonical indication filter for which to decrease the subscription count
	 * @return the number of remaining subscriptions for the given filter
	 */
	public synchronized int deactivate(final String pIndicationFilter){
		
		final String indIndicat = ProviderLibs.collapseSpaces(pIndicationFilter);
		int newNumSubscriptions = 0;
		final Integer numSubscriptions = mSubscriptionList.get(indIndicat);
		// Counts of 1, and filters never activated, both drop to 0. Their entry is removed, so
		// counts never go negative. For example, 3 becomes 2 and 1 becomes 0.
		if (null != numSubscriptions && numSubscriptions.intValue() > 1){
			newNumSubscriptions = numSubscriptions.intValue() - 1;
		}
		if (0 == newNumSubscriptions){
			mSubscriptionList.remove(indIndicat);
		} else{
			mSubscriptionList.put(indIndicat, new Integer(newNumSubscriptions));
		}
		
		return newNumSubscriptions; 
	}
}
