/*
 * Process-wide holder of shared state: the loaded AppData, a WIFI flag and the interface state.
 */
package com.quavoria.main;

import com.quavoria.main.coredata.AppData;

public class AppDelegate {

	private static AppDelegate appDelegateInstance;
	
	// Globals
	
	public boolean isWIFI = false;
	
	//  Quavoria Globals
	
	public AppData appData;
	
	public InterfaceState interfaceState;
	
	/**
	 * The first call creates the instance and loads AppData; later calls return that same instance
	 * without reloading.
	 */
	public static AppDelegate getInstance() {
		if ( AppDelegate.appDelegateInstance == null ) {
			AppDelegate.appDelegateInstance = new AppDelegate();
			AppDelegate.appDelegateInstance.appData = AppData.loadAppData();
		}
		return AppDelegate.appDelegateInstance;
	}

}
