/*
 * Enum with two values, edit and read.
 */
package io.vrp.intelligentrouting.common;

public enum Mode {
    edit, read
}
