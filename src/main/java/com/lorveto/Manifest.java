/*
 * Defines a constant naming the app's C2D_MESSAGE permission string.
 */
package com.lorveto;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.WorldofFun.Pop.Ringtones.Notification.permission.C2D_MESSAGE";
	}
}
