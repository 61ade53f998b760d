package com.e4a.runtime.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the visual app builder's host Activity, inside which the runtime creates its
 * components. Only the members that the components call.
 */
public class mainActivity extends Activity {

    private static mainActivity context;
    private final List<OnDestroyListener> onDestroyListeners = new ArrayList<>();

    public interface OnDestroyListener {
        void onDestroy();
    }

    public static mainActivity getContext() {
        return context;
    }

    public void addOnDestroyListener(OnDestroyListener listener) {
        onDestroyListeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    @Override
    protected void onDestroy() {
        for (OnDestroyListener listener : new ArrayList<>(onDestroyListeners)) {
            listener.onDestroy();
        }
        onDestroyListeners.clear();
        super.onDestroy();
    }
}
