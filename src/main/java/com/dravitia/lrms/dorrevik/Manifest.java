/*
 * Exposes one permission-name string as a constant inside a nested permission class.
 */
package com.dravitia.lrms.dorrevik;

public final class Manifest {
	public static final class permission {
		public static final String GetuiService = "getui.permission.GetuiService";
	}
}
