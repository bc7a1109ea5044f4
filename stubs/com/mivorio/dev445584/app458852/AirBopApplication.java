package com.mivorio.dev445584.app458852;

import android.app.Application;

/**
 * Stand-in for the AirBop push-notification SDK's application base (an outside service): a plain
 * Application, so the app starts without push notifications.
 */
public class AirBopApplication extends Application {
}
