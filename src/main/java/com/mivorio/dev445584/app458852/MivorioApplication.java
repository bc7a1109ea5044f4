/*
 * Installs MultiDex when the base context is attached. At creation it stores the resources and
 * application context in static fields and reads the service and preference registry singletons,
 * with StartupInit.init between them, so all of them are initialized at startup.
 */
package com.mivorio.dev445584.app458852;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
	
	private a busHolder;
	private static Resources resources;
	private static Context appContext;
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install runs here, before onCreate, so classes held in secondary dex files can
		// be loaded by the startup code below.
		MultiDex.install(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        
        this.busHolder = a.a;
		// These static fields give code without a Context access to resources and the application
		// context once onCreate has run.
		MivorioApplication.resources = this.getResources();
        MivorioApplication.appContext = this.getApplicationContext();
        
		// Reading the singletons makes sure they are initialized at startup.
		ServiceRegistry serviceRegistry1 = ServiceRegistry.Holder.INSTANCE;
		ServiceRegistry serviceRegistry2 = ServiceRegistry.Holder.INSTANCE;
		ServiceRegistry serviceRegistry3 = ServiceRegistry.Holder.INSTANCE;
		ServiceRegistry serviceRegistry4 = ServiceRegistry.Holder.INSTANCE;
        StartupInit.init();
		PreferenceRegistry preferenceRegistry1 = PreferenceRegistry.Holder.INSTANCE;
		PreferenceRegistry preferenceRegistry2 = PreferenceRegistry.Holder.INSTANCE;
	}
}
