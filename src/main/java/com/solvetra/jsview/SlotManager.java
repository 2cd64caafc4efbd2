/*
 * Keeps a registry of CoreSlot objects keyed by version string, makes the first slot created the
 * default, and stores the ant version shared by all cores. It also hands cores Method objects for
 * its two static entry points, which cores call by reflection to queue runnables on a slot.
 */
package com.solvetra.jsview;

import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

public class SlotManager {

    private Object lock = new Object();
    private HashMap<String, CoreSlot> slots = new HashMap<String, CoreSlot>();
    /**
     * Set once, by the first successful createSlot, and never replaced.
     */
    CoreSlot defaultSlot = null;
    String antVersion = null;
    private Method noTargetMethod = null;
    private Handler handler = null;

    @CalledByReflect
    public static void staticNoTargetOnViewReady(Runnable r) {
        // Used by old cores that pass no owner, so every runnable goes to the default slot.
        ProcessStorage.INSTANCE.getCoreBridge().defaultSlot.runWhenReady(r);
    }

    @CalledByReflect
    public static void staticRunOnViewReady(Object owner, Runnable r) {
        // owner is the CoreSlot that loadDex2 passed to preloadWithAnt.
        CoreSlot sl = (CoreSlot) owner;
        sl.runWhenReady(r);
    }

    public SlotManager() {
    }

    /**
     * Accepts a version only when its part before any underscore parses to a positive int: "120_x"
     * passes, while "0", "abc" or a version already in the registry give null. The handler is
     * captured when the slot is built, so setHandler must come first.
     */
    public CoreSlot createSlot(String version) {
        try {
            int v = 0;
            String numPart = version;
            if (numPart.contains("_")) {
                numPart = numPart.substring(0, numPart.indexOf("_"));
            }
            v = Integer.parseInt(numPart);
            if (v <= 0) {
                Log.e("SlotManager", "failed to get version int with " + version);
                return null;
            }
        } catch (Exception e) {
            Log.e("SlotManager", "format error with " + version, e);
            return null;
        }
        CoreSlot slot = null;
        synchronized (this.lock) {
            if (slots.containsKey(version)) {
                Log.e("SlotManager", "Error: duplicated createSlot");
                return null;
            }
            slot = new CoreSlot(version, this, this.handler);
            slots.put(version, slot);
            if (defaultSlot == null) {
                defaultSlot = slot;
            }
        }

        return slot;
    }

    public String getAntVersion() {
        return this.antVersion;
    }

    public void setHandler(Handler h) {
        this.handler = h;
    }

    public CoreSlot getDefaultSlot() {
        return this.defaultSlot;
    }

    public CoreSlot getSlot(String version) {
        synchronized (this.lock) {
            return slots.get(version);
        }
    }

    /**
     * Looked up again on each call; getRunOnViewReadyMethod, by contrast, caches its result.
     */
    public Method getNoTargetMethod() {
        try {
            Method m = SlotManager.class.getDeclaredMethod("staticNoTargetOnViewReady", Runnable.class);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            Log.e("SlotManager", "Error:", e);
        }
        return null;
    }

    public boolean hasSlot(String version) {
        synchronized (this.lock) {
            return slots.containsKey(version);
        }
    }

    public Method getRunOnViewReadyMethod() {
        if (noTargetMethod != null) {
            return noTargetMethod;
        }
        try {
            noTargetMethod = SlotManager.class.getDeclaredMethod("staticRunOnViewReady", Object.class, Runnable.class);
            noTargetMethod.setAccessible(true);
            return noTargetMethod;
        } catch (NoSuchMethodException e) {
            Log.e("SlotManager", "Error:", e);
        }
        return noTargetMethod;
    }

    public void setAntVersion(String antVersion) {
        this.antVersion = antVersion;
    }
}
