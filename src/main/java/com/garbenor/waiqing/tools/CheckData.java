package com.garbenor.waiqing.tools;

/**
 * One row of the self-check: what is checked, why, and its result once checked (status "0": not
 * checked yet; result "0": passed, "1": failed).
 */
public class CheckData {
	public String checkName;
	public String checkDescribe;
	public String checkType;
	public String checkStatus;
	public String checkResult;
	public String checkShowResultStr;
}
