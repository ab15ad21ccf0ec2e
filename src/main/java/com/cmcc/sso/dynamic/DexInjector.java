/*
 * Builds a DexClassLoader for the given dex, then reads the private pathList and dexElements
 * fields by reflection and writes back one array with the dex's elements placed ahead of the app's
 * own, so the app loader searches the new dex first.
 */
package com.cmcc.sso.dynamic;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import dalvik.system.DexClassLoader;

/**
 * Puts the classes of a dex in front of the app's own class loader.
 */
public class DexInjector {

	public static void inject(String dexPath, String optimizedDir) throws Exception {
		ClassLoader appLoader = DexInjector.class.getClassLoader();
		DexClassLoader dexLoader = new DexClassLoader(dexPath, optimizedDir, null, appLoader);
		// pathList may be declared on a superclass of the loader, so field searches up from the
		// object's own class.
		Object appPathList = field(appLoader, "pathList").get(appLoader);
		Object dexPathList = field(dexLoader, "pathList").get(dexLoader);
		// The Field found on the app's path list is also read from the dex's list, which needs
		// both lists to be of one class.
		Field elementsField = field(appPathList, "dexElements");
		Object appElements = elementsField.get(appPathList);
		Object dexElements = elementsField.get(dexPathList);
		int dexCount = Array.getLength(dexElements);
		int appCount = Array.getLength(appElements);
		// Example: one dex element and two app elements give an array of three, with the dex
		// element at index 0 and the app's at 1 and 2.
		Object all = Array.newInstance(appElements.getClass().getComponentType(), dexCount + appCount);
		System.arraycopy(dexElements, 0, all, 0, dexCount);
		System.arraycopy(appElements, 0, all, dexCount, appCount);
		// Only this call changes the app loader; an exception at any earlier step leaves it as it
		// was.
		elementsField.set(appPathList, all);
	}

	/**
	 * Returns the first field named name, searching from the owner's class upward, made
	 * accessible; throws NoSuchFieldException when no class declares it.
	 */
	private static Field field(Object owner, String name) throws NoSuchFieldException {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
