package com.e4a.runtime.events;

import android.util.Log;

import com.e4a.runtime.components.Component;

import java.util.Arrays;

/**
 * Stand-in for the host runtime's event dispatcher, which hands a component's events to the app.
 * Here each event is logged under the tag "EventDispatcher", with its arguments when it has any.
 */
public class EventDispatcher {

    public static void dispatchEvent(Component component, String eventName, Object... args) {
        Log.i("EventDispatcher", args.length == 0 ? eventName : eventName + " " + Arrays.toString(args));
    }
}
