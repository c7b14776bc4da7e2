// Stand-in for React Native's Promise: settles the JS promise of a call.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
