/*
 * Single-method interface mapping a value of type T to a result of type S.
 */
package velvovan.multiplepdfmerger.util.OptionalFunction;

public interface Function<T, S> {

    S apply(T t);

}
