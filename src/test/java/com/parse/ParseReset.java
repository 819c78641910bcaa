package com.parse;

/**
 * Parse keeps static state, and Robolectric starts the Application for each test: each test class
 * drops that state after each test through this door to the package-private Parse.destroy().
 */
public class ParseReset {

    public static void reset() {
        // Only a class in com.parse can call Parse.destroy(), which is package-private.
        Parse.destroy();
    }
}
