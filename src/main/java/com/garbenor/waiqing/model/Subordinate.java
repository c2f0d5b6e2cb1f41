package com.garbenor.waiqing.model;

/**
 * A node of the tree of the people whose locations the user may see (/Locus/Branch): a department
 * with its head count, or a person.
 */
public class Subordinate extends BaseUser{
	private static final long serialVersionUID = 1L;

	public boolean isdept;

	public int num;

	public Subordinate(String id) {
		super(id);
	}

	@Override
	public boolean isDept() {
		return isdept;
	}

	@Override
	public int getNum() {
		return num;
	}
}
