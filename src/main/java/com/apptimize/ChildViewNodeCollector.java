/*
 * Builds binding nodes for the direct children of an Android ViewGroup. The constructor rejects a
 * group that ViewUtils.isValid refuses and keeps it only through a weak reference. collectChildren
 * walks the children in order and keeps those the BindingFactory can bind. For each one it calls a
 * reflectively found method on the group, and the Integer result goes to createBinding together
 * with the child and this collector. A reflection failure is logged and skips that child, so the
 * list can be shorter than the child count.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ChildViewNodeCollector extends ViewBinder {
    private static final String[] strings = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
    };
    private static final String TAG2 = ChildViewNodeCollector.class.getSimpleName();
    private final WeakReference<ViewGroup> groupRef;
    private final BindingFactory helper;
    /**
     * Cached across calls; it stays null until a lookup succeeds, so a failed lookup is retried
     * for each later child.
     */
    private Method childIndexMethod = null;

    public ChildViewNodeCollector(ViewGroup viewGroup, BindingNode bindingNode, Integer index, BindingFactory helper) {
        super(viewGroup, bindingNode, index, helper);
        if (!ViewUtils.isValid(viewGroup)) {
            throw new IllegalArgumentException(strings[0]);
        }
        // The weak reference does not keep the group alive, so collectChildren returns an empty
        // list once the group has been collected.
        this.groupRef = new WeakReference<>(viewGroup);
        this.helper = helper;
    }

    @Override // com.apptimize.ViewBinder
    protected List<ViewNode> collectChildren() {
        int shortCircuit = BindingFactory.shortCircuit;
        ArrayList arrayList = new ArrayList();
        ViewGroup viewGroup = this.groupRef.get();
        if (viewGroup != null) {
            int childCount = viewGroup.getChildCount();
            int i = 0;
            // The loop ends when i reaches childCount, so an empty group yields an empty list; a
            // nonzero BindingFactory.shortCircuit bypasses canBind and stops the loop after the
            // first child.
            do {
                if (i != childCount) {
                    View childAt = viewGroup.getChildAt(i);
                    if (this.helper.canBind(childAt) || shortCircuit != 0) {
                        try {
                            if (this.childIndexMethod == null) {
                                try {
                                    // Looks up a public method taking one View by the name in
                                    // strings[2], else by strings[5]; if both are absent, the
                                    // second NoSuchMethodException reaches the outer catch.
                                    this.childIndexMethod = viewGroup.getClass().getMethod(strings[2], View.class);
                                } catch (NoSuchMethodException ignored) {
                                    this.childIndexMethod = viewGroup.getClass().getMethod(strings[5], View.class);
                                }
                            }
                            Method method = this.childIndexMethod;
                            arrayList.add(this.helper.createBinding(childAt, this, Integer.valueOf(((Integer) method.invoke(viewGroup, childAt)).intValue())));
                        } catch (NoSuchMethodException e) {
                            Logger.warningForced(TAG2, strings[1]);
                        } catch (IllegalAccessException e) {
                            Logger.warningForcedWithThrowable(TAG2, strings[3], e);
                        } catch (InvocationTargetException e) {
                            Logger.warningForcedWithThrowable(TAG2, strings[4], e);
                        }
                    }
                    i++;
                } else {
                    return arrayList;
                }
            } while (shortCircuit == 0);
            return arrayList;
        }
        return arrayList;
    }

    // each char is XORed with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 104;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 25;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
