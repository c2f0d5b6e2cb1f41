/*
 * Models a shop inspection module as a JSON-parsed object identified by "module_id" and carrying a
 * required flag.
 */
package com.garbenor.waiqing.ui.shopinspection;

import com.garbenor.core.IDObject;
import com.garbenor.utils.JsonImplementation;

@JsonImplementation(idJsonKey="module_id")
public class ShopInspectionModule extends IDObject {

	public boolean is_must;
	
	public ShopInspectionModule(String id) {
		super(id);
	}

}
