/*
 * Holds three custom permission name strings, each prefixed with the app's package name, in a
 * nested permission class so code can refer to them as Manifest.permission constants.
 */
package com.cmcc.example.fuseapp;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.cmcc.example.fuseapp.permission.C2D_MESSAGE";
		
		public static final String MIPUSH_RECEIVE = "com.cmcc.example.fuseapp.permission.MIPUSH_RECEIVE";
		
        public static final String MESSAGE = "com.cmcc.example.fuseapp.push.permission.MESSAGE";
    }
}
