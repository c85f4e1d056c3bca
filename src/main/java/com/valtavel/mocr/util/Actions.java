/*
 * Groups callback interfaces that take zero to three typed arguments and return nothing, so
 * actions can be passed as values.
 */
package com.valtavel.mocr.util;

public abstract class Actions {

    public interface Action1<T> {
        void call(T param1);
    }

    public interface Action2<T1, T2> {
        void call(T1 param1, T2 param2);
    }

    public interface Action3<T1, T2, T3> {
        void call(T1 param1, T2 param2, T3 param3);
    }

    public interface Action {
        void call();
    }


}
