package com.LanriTra.Tools;

import java.util.Observable;

/**
 * Use this when some data in one part of app changed and another part should now it.
 */

public class ObservableSms extends Observable {

    /**
     * Single shared instance, created eagerly at class load.
     */
    private static final ObservableSms instance = new ObservableSms();

    private ObservableSms() {
    }

    public static ObservableSms getInstance() {
        return instance;
    }

    public void notify(Object data) {
        // Observable only notifies observers after setChanged, so this call must come first.
        setChanged();
        notifyObservers(data);
    }
}
