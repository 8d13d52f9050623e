/*
 * Single-method interface that consumes a value of type T and returns nothing.
 */
package velvovan.multiplepdfmerger.util.OptionalFunction;

public interface UnitFunction<T> {

    void apply(T t);

}
