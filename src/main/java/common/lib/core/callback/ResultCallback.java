/*
 * A callback that takes two untyped values and returns a result of type T.
 */
package common.lib.core.callback;

public interface ResultCallback<T> {
    T onResult(Object msg, Object obj);
}
