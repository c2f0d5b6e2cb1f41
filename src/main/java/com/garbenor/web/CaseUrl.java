/*
 * Holds one relative server path constant for a configuration request.
 */
package com.garbenor.web;

public class CaseUrl {

	public static final String CaseH5Config							= "/cases/base/getAppConf";

}
