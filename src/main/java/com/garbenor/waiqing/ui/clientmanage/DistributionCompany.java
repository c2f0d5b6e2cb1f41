package com.garbenor.waiqing.ui.clientmanage;

/**
 * A client found by the distribution (map) search. It is a Company of its own class so that the
 * recently chosen ones are kept in their own recent-use table.
 */
public class DistributionCompany extends Company {

	private static final long serialVersionUID = 1L;

	public DistributionCompany(String id) {
		super(id);
	}
}
