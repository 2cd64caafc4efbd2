/*
 * Declares the extension contracts the host app implements and the Type enum whose integer values
 * identify each contract when types are exchanged with the core library.
 */
package com.solvetra.jsview;

import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

public interface JsViewPluginInterface {

    public interface Extension { }

    public interface Creator {
        public Extension newInstance(Type type);
    }

    public enum Type {
        URLResolve(0),
        VideoPlayer(10),
        AudioPlayer(20);

        /**
         * These integers, not the enum constants, are what cross the reflection boundary to the
         * core.
         */
        final int value;

        Type(int value) {
            this.value = value;
        }

        /**
         * Linear scan over values(); get(10) returns VideoPlayer and get(5) returns null.
         */
        static Type get(int value) {
            Type[] types = Type.values();
            for(Type type: types) {
                if (type.value != value) {
                    continue;
                }
                return type;
            }

            return null;
        }

        /**
         * Builds a new set on every call, {0, 10, 20} for the current constants.
         */
        static Set<Integer> sets() {
            Type[] types = Type.values();
            Set<Integer> result = new HashSet<Integer>();
            for(Type tp : types) {
                result.add(tp.value);
            }
            return result;
        }
    }

    public interface URLResolve extends Extension {
        public URLConnection openConnection(URL url, final int timeout, final Exception error);
    }

    public interface MediaPlayer extends Extension {
        public void prepare();
        public void start();
        public void pause();
        public void stop();
    }

    public interface VideoPlayer extends MediaPlayer { }
    public interface AudioPlayer extends MediaPlayer { }
}
