/*
 * Single-method callback handing back a typed result, with no failure path.
 */
package au.com.valbera.customer.manager;

public interface IBaseResult<T> {
    void onResult(T result);
}
