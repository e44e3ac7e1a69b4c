/*
 * Loads and initializes every compiled class file directly under com/apptimize through the test's
 * class loader. It collects each static-initializer failure along with its cause, and fails if any
 * class failed or if none loaded at all.
 */
package com.apptimize;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassLoadingTest {

    @Test
    public void everyClassOfThePackageLoads() throws Exception {
        // The path is relative to the working directory, and only the top-level package directory
        // is scanned, not subpackages.
        File dir = new File("target/classes");
        File[] classFiles = new File(dir, "com/apptimize").listFiles();
        List<String> failed = new ArrayList<String>();
        int loaded = 0;
        for (File file : classFiles) {
            String name = file.getName();
            if (!name.endsWith(".class")) {
                continue;
            }
            try {
                // Cutting the six characters of ".class" gives the binary name, so a nested class
                // such as Outer$Inner.class becomes com.apptimize.Outer$Inner; passing true runs
                // static initializers, which the catch checks.
                Class.forName("com.apptimize." + name.substring(0, name.length() - 6), true, getClass().getClassLoader());
                loaded++;
            } catch (ExceptionInInitializerError e) {
                failed.add(name + ": " + e.getCause());
            }
        }
        // The failure message lists each failing file with its initializer's cause.
        assertTrue(failed.toString(), failed.isEmpty());
        assertTrue(loaded > 0);
    }
}
