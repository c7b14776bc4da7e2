// Stand-in for React Native's JavaScriptModule: a JS module that native code calls through a proxy.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
