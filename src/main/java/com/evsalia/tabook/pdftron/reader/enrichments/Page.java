/*
 * Collects the enrichments of one page without duplicates and lets callers pick those of a given
 * enrichment class.
 */
package com.evsalia.tabook.pdftron.reader.enrichments;

import java.util.LinkedList;

public class Page {

	private LinkedList<EnrichmentAbstract> mEnrichments = new LinkedList<EnrichmentAbstract>();

	public Page(Integer pageNumber) {
	}

	public void addEnrichment(EnrichmentAbstract enrichment) {
		// Duplicates are judged with equals, so adding the same instance twice keeps one entry.
		if(!mEnrichments.contains(enrichment))
			mEnrichments.add(enrichment);

	}	
	
	public LinkedList<EnrichmentAbstract> getEnrichments() {
		return mEnrichments;
	}

	@SuppressWarnings("unchecked")
	public <T extends EnrichmentAbstract> LinkedList<T> getEnrichmentsByType(Class<T> clazz) {
		LinkedList<T> enrichments = new LinkedList<T>();
		for (EnrichmentAbstract enrichment : mEnrichments) {
			// isAssignableFrom also matches subclasses of the requested class.
			if(clazz.isAssignableFrom(enrichment.getClass())) {
				enrichments.add((T) enrichment);
			}
		}
		return enrichments;
	}

	public enum PageOrientation {
		Portrait, 
		Landscape;
	}
}
