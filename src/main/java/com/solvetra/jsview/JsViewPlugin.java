/*
 * Lets the host app register factories for extension types that the core library creates on
 * demand. initial hands the core a callback Method for newExtension, the set of all known type
 * values and the shared set of enabled types, and records which types the core reports it
 * supports. registerCreator stores a factory by type value and checks it against that record;
 * newExtension is the callback through which the core obtains instances.
 */
package com.solvetra.jsview;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class JsViewPlugin implements JsViewPluginInterface {
    private static final String JSVIEW_CORE_EXTENSION_CLASS_NAME = "com.solvetra.jsi.JSIPlugin.JSIPlugin";
    private static final String TAG = "JsViewPlugin";
    private static HashMap<Integer, Creator> creatorMethodMap = new HashMap<Integer, Creator>(); // typeValue => Creator
    /**
     * Stays null until initial succeeds; while null, registerCreator treats every type as
     * supported and returns true.
     */
    private static Set<Integer> coreSupportedTypes = null; // type value set
    private static Set<Integer> sharedEnabledTypes = new HashSet<Integer>(); // type value set

    private JsViewPlugin() { }

    @SuppressWarnings("unchecked")
    public static void initial(ClassLoader jsc) {
        try {
            Method coreMethod = jsc.loadClass(JSVIEW_CORE_EXTENSION_CLASS_NAME)
                .getDeclaredMethod("syncSupportedExtensions",
                                   Method.class, Set.class, Set.class);
            Method selfMethod = JsViewPlugin.class.getDeclaredMethod("newExtension",
                                                                     Integer.TYPE);
            coreMethod.setAccessible(true);

            // syncSupportedExtensions return supported extension types by core
            Set<Integer> supportedTypes =
                (Set<Integer>)coreMethod.invoke(null,
                                                selfMethod,
                                                JsViewPluginInterface.Type.sets(),
                                                sharedEnabledTypes);
            if (coreSupportedTypes == null) {
                coreSupportedTypes = new HashSet<Integer>();
            }
            // Types are only added, never removed, so repeated calls accumulate the union of what
            // the core reported.
            for(int type : supportedTypes) {
                coreSupportedTypes.add(type);
            }
        } catch (Exception e) {
            Log.d(TAG, "JsView core is not support plugin.", e);
        }
    }

    // called by the core through reflection
    @SuppressWarnings("unused")
    private static Object newExtension(int value) {
        // Keys come only from registerCreator, which uses Type values, so a creator that is found
        // always has a matching Type.
        Creator creator = creatorMethodMap.get(value);
        if (creator == null) {
            return null;
        }
        Type type = JsViewPluginInterface.Type.get(value);
        return creator.newInstance(type);
    }

    public static boolean registerCreator(Type type, Creator creator) {
        sharedEnabledTypes.add(type.value);
        // Registering the same type again replaces the earlier creator.
        creatorMethodMap.put(type.value, creator);

        if (coreSupportedTypes == null || coreSupportedTypes.contains(type.value)) {
            return true;
        } else {
            Log.w(TAG, "JsView: Not supported extension `" + type + "` in JsViewCore.");
            return false;
        }
    }
}
