package com.garbenor.core.update;

import java.io.Serializable;

/**
 * The answer of the update check: whether there is a newer version (is_update), whether it must be
 * installed (is_must), its version name, what is new, and the url of its apk.
 */
public class UpdateInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public boolean	is_update;
	public boolean	is_must;
	public String	ver;
	public String	content;
	public String	url;
}
