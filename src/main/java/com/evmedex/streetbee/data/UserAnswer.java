/*
 * Holds one package-visible name string, defaulting to empty.
 */
package com.evmedex.streetbee.data;

public class UserAnswer {
    String name = "";
}
