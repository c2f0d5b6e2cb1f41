package com.garbenor.waiqing.ui.clientmanage;

import java.io.Serializable;

/**
 * The user's rights on clients, parsed from the "auth" object of the client list, the detail and
 * /client/clientele/auth.
 */
public class Auth implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public boolean add;
	
	public boolean edit;
	
	/**
	 * Whether the follower of a client may be changed on its form.
	 */
	public boolean move_client;
}
