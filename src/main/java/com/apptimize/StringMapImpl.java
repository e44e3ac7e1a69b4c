package com.apptimize;

import java.util.HashMap;

/** The class-name replacements of KeyPrefixMapper (a name the dashboard knows in place of the app's). */
class StringMapImpl extends HashMap<String, String> {
}
