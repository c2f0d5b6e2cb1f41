package com.garbenor.waiqing.ui.shopinspection;

/**
 * Plain field holder with no logic. Sign-in and sign-out each have a range and a flag.
 */
public class ShopInspectionSettings {

	public boolean is_must_in_seq;
	public double sign_in_range;
	public double sign_out_range;
	public String disabled_content;
	public boolean is_sign_in_range;
	public boolean is_sign_out_range;
}
