/*
 * Gathers named reflective methods for one target object and turns them into a proxy.
 * registerMethod calls come first and can be chained. createProxy then gives the target and the
 * name-to-method map to a MethodInvocationHandler. It builds a ProxyInstance whose class name is
 * the target's class name plus a constant suffix, and returns the handler and proxy together in a
 * ProxyResult.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ProxyFactory {
    private Object target;
    /**
     * Keyed by name, so registering a second method under the same name replaces the first.
     */
    private Map<String, Method> methods = new HashMap();
    static final String[] names;

    public ProxyFactory(Object target) {
        this.target = target;
    }

    public ProxyFactory registerMethod(String name, Method method) {
        // setAccessible(true) lets reflection invoke the method even when it is not public. A null
        // method throws NullPointerException here, before anything is stored.
        method.setAccessible(true);
        this.methods.put(name, method);
        return this;
    }

    /**
     * The overrides argument is only passed on to build. If the handler's method cannot be found,
     * the exception is logged and null is returned, so callers must check for null. A null target
     * throws NullPointerException when its class name is read.
     */
    public ProxyResult createProxy(ProcessHub overrides) {
        try {
            MethodInvocationHandler methodInvocationHandler = new MethodInvocationHandler(this.target, this.methods);
            // The handler's declared method taking a String and an Object[] is registered under
            // the first constant name, next to the class name built from the target.
            ProxyInstance proxy = new ProxyBuilder(methodInvocationHandler).setClassName(new StringBuilder().append(this.target.getClass().getName()).append(names[1]).toString()).register(names[0], MethodInvocationHandler.class.getDeclaredMethod("", new Class[]{String.class, Object[].class})).build(overrides);
            return new ProxyResult(methodInvocationHandler, proxy);
        } catch (NoSuchMethodException e) {
            Logger.errorForcedWithThrowable(ProxyResult.TAG, names[2], e);
            return null;
        }
    }

    static {
        names = new String[]{decode(""), decode(""), decode("")};
    }

    // Reverses the XOR masking of the string constants; every position is unmasked, starting at index 0.
    private static String decode(String value) {
        // It works on a copy of the characters, cycling through five keys by index modulo 5, and
        // interns the result.
        char[] chars = value.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 112;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
}
