/*
 * Application subclass that installs MultiDex in attachBaseContext, before onCreate runs, so
 * classes in secondary dex files can load. onCreate keeps the resources and application context in
 * static fields and initializes AdManager.
 */
package com.mivorio.dev341420.app748147;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication
{
    private static Resources resources;

    private static Context appContext;

    /**
     * Returns null until onCreate has stored the context.
     */
    public static Context getAppContext()
    {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resources = getResources();
        appContext = getApplicationContext();
        AdManager.initialize(this);
    }
}
