package com.garbenor.waiqing.ui.locus;

import com.garbenor.core.IDObject;

/**
 * A group of a user's business records at one place (an item of /loc/Locus/BusinessList), e.g.
 * the visits of one client.
 */
public class BusinessDataGroup extends IDObject {

	private static final long serialVersionUID = 1L;

	public String cli_id;

	public BusinessDataGroup(String id) {
		super(id);
	}
}
