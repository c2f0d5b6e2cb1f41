package com.garbenor.waiqing.addressbooks;

import android.app.Activity;

import com.garbenor.core.module.AppBaseListener;

/**
 * A function that adds its own tab to the address book.
 */
public interface AddressBookTabPlugin extends AppBaseListener{

	public TabPlugin onCreateAddressBookTabPlugin(Activity activity);
}
