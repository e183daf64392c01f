/*
 * Single-method callback that receives one value of type T, used to return asynchronous results.
 */
package com.qualario.agsdlink510.data;

public interface GenericRunnable<T> {
    void run(T t);
}
