package com.mivorio.dev341420.app748147;

import android.app.Application;

/**
 * Stand-in for the outside push-message library's application base class. The real library
 * registers the device with its push server; that service can't be had here, so this base class
 * only is an Application and does nothing more.
 */
public class AirBopApplication extends Application {
}
