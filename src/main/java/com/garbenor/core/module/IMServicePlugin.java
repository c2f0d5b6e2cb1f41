package com.garbenor.core.module;

import com.garbenor.im.IMBasePlugin;

/**
 * A manager that works with the IM service: it makes its IM plugin when the user is logged in to the
 * IM host (IMKernel).
 */
public interface IMServicePlugin extends AppBaseListener {

	public IMBasePlugin createIMPlugin();
}
