/*
 * Reaches dalvik.system.VMRuntime through reflection to call setMinimumHeapSize(long). The
 * constructor looks up the runtime object and method once. If either lookup fails, both fields are
 * nulled and setMinimumHeapSize does nothing.
 */
package com.bellania;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class VMRuntimeHack {
	private Object runtime = null;
	private Method setMinimumHeapSize = null;

	public VMRuntimeHack() {
		boolean success = false;

		try {
			Class<?> cl = Class.forName("dalvik.system.VMRuntime");
			Method getRt = cl.getMethod("getRuntime");
			runtime = getRt.invoke(null);
			setMinimumHeapSize = cl.getMethod("setMinimumHeapSize", long.class);
			success = true;
		} catch (ClassNotFoundException e) {
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
		// Clearing both fields ensures a partial lookup leaves no half-set state, since later
		// calls check only runtime.
		if (!success) {
			Log.i("BellaNia", "VMRuntime hack does not work!");
			runtime = null;
			setMinimumHeapSize = null;
		}
	}

	/**
	 * Errors thrown by the reflective call are ignored.
	 */
	public void setMinimumHeapSize(long size) {
		if (runtime != null) {
			try {
				setMinimumHeapSize.invoke(runtime, size);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
}
