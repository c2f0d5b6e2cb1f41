package com.garbenor.waiqing;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;

/**
 * Reads objects stored by an older version, whose classes have since been renamed or moved: a
 * class written under an old name is read as the class it was mapped to.
 */
public class XDBUpgradeObjectInputStream extends ObjectInputStream{

	private final HashMap<String, Class<?>> mMapOldNameToClass = new HashMap<String, Class<?>>();

	public XDBUpgradeObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	public XDBUpgradeObjectInputStream addOldClassNameToClass(String oldClassName, Class<?> cls){
		mMapOldNameToClass.put(oldClassName, cls);
		return this;
	}

	@Override
	protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
		ObjectStreamClass desc = super.readClassDescriptor();
		Class<?> cls = mMapOldNameToClass.get(desc.getName());
		return cls == null ? desc : ObjectStreamClass.lookup(cls);
	}
}
