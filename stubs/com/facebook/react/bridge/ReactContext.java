// Stand-in for React Native's ReactContext, with the host's part: it holds the modules built from
// the app's packages and the current activity, calls a @ReactMethod by module and method name, and
// hands every emitted event and promise outcome to the JS side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    /** The JS side: gets every event by its name, and promise outcomes as "resolve" or "reject". */
    public interface JSReceiver {
        void receive(String name, Object data);
    }

    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private Activity currentActivity;
    private JSReceiver receiver = (name, data) -> { };

    public ReactContext(Context base) {
        super(base);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
        // every call on a JS module is an event: (name, data)
        return moduleInterface.cast(Proxy.newProxyInstance(moduleInterface.getClassLoader(),
                new Class<?>[]{moduleInterface}, (proxy, method, args) -> {
                    // Delivered synchronously on the caller's thread, whereas React Native queues
                    // the call to run in JS.
                    receiver.receive((String) args[0], args[1]);
                    return null;
                }));
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void setJSReceiver(JSReceiver receiver) {
        this.receiver = receiver;
    }

    public void addNativeModule(NativeModule module) {
        modules.put(module.getName(), module);
    }

    public NativeModule getNativeModule(String name) {
        return modules.get(name);
    }

    /** Calls JS's `NativeModules[moduleName][methodName](...args)`; a Promise parameter gets one. */
    public void callMethod(String moduleName, String methodName, List<Object> args) throws Exception {
        NativeModule module = modules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("no native module " + moduleName);
        }
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = types[i] == Promise.class ? new Promise() {
                        @Override
                        public void resolve(Object value) {
                            receiver.receive("resolve", value);
                        }

                        @Override
                        public void reject(String code, String message) {
                            receiver.receive("reject", code + " " + message);
                        }
                    } : args.get(i);
                }
                // Runs on the calling thread with the arguments unconverted; React Native invokes
                // module methods on its native-modules thread after converting the JS values.
                method.invoke(module, values);
                return;
            }
        }
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }
}
