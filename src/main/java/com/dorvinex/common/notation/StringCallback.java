/*
 * Callback that receives a single string through accept.
 */
package com.dorvinex.common.notation;

public interface StringCallback {
    void accept(String s);
};
