/*
 * Enum singleton that swaps a window's callback for a dynamic proxy; the proxy shows each
 * dispatched touch to the current listener and then forwards every call to the original callback.
 * HeapEVClient sets the listener, and PageviewScreenshotterPersist reads the last tracked window.
 */
package com.briravik.android.eventdef;

import android.view.MotionEvent;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

// Wraps each tracked window's callback to see its touches; remembers the last window.
public enum WindowCallbackTouchTracker {
    INSTANCE;

    public interface TouchListener {
        void onTouch(MotionEvent event);
    }

    /**
     * A weak reference, so the last window does not keep a finished activity reachable.
     */
    private volatile WeakReference<Window> currentWindow = new WeakReference<>(null);
    private volatile TouchListener touchListener;

    public void setTouchListener(TouchListener listener) {
        touchListener = listener;
    }

    public Window getCurrentWindow() {
        return currentWindow.get();
    }

    public void track(Window window) {
        currentWindow = new WeakReference<>(window);
        Window.Callback callback = window.getCallback();
        // An existing Wrapper proxy is left alone, so tracking the same window again does not
        // report each touch twice; the window is recorded either way.
        if (callback == null || (Proxy.isProxyClass(callback.getClass())
                && Proxy.getInvocationHandler(callback) instanceof Wrapper)) {
            return;
        }
        window.setCallback((Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class<?>[] {Window.Callback.class},
                new Wrapper(callback)));
    }

    private static class Wrapper implements InvocationHandler {

        private final Window.Callback wrapped;

        Wrapper(Window.Callback wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The listener is read once per call, so a concurrent setTouchListener(null) cannot
            // cause a call on null.
            TouchListener listener = INSTANCE.touchListener;
            if (listener != null && method.getName().equals("dispatchTouchEvent")) {
                listener.onTouch((MotionEvent) args[0]);
            }
            try {
                return method.invoke(wrapped, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
