/*
 * Typed dynamic variable whose static factories build an instance and pass it through a
 * registration task. Each factory returns whatever instance that task leaves in a shared
 * reference. value() asks ObjectVariableValue for the current value and passes it the default, the
 * variable itself and, when a manager is running, that manager's options.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** A dynamic variable of the app: a name, a type and a default; its value is served by the experiments. */
public class ApptimizeVar<T> {
    final String name;
    final String type;
    final T defaultValue;

    private ApptimizeVar(String name, String type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return register(new ApptimizeVar<String>(name, VariableHelper.STRING, defaultValue));
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return register(new ApptimizeVar<Boolean>(name, VariableHelper.BOOLEAN, defaultValue));
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return register(new ApptimizeVar<Integer>(name, VariableHelper.INTEGER, defaultValue));
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return register(new ApptimizeVar<Double>(name, VariableHelper.DOUBLE, defaultValue));
    }

    @SuppressWarnings("unchecked")
    private static <T> ApptimizeVar<T> register(ApptimizeVar<T> var) {
        // Raw reference so the task can store a variable of any type; the factory returns what the
        // task stored, not necessarily the argument, so the result depends on the task having set
        // it before get() runs.
        AtomicReference returnValue = new AtomicReference();
        TaskScheduler.execute(new VariableFetchTask(new VariableHolder(var), returnValue));
        return (ApptimizeVar<T>) returnValue.get();
    }

    /** The served value, or the default when none is served or the SDK is not set up. */
    @SuppressWarnings("unchecked")
    public T value() {
        // Read once into a local so the null check and getOptions use the same manager even if
        // Apptimize.manager changes in between.
        ApptimizeImpl manager = Apptimize.manager;
        return (T) new ObjectVariableValue(defaultValue, this, manager != null ? manager.getOptions() : null).get();
    }
}
