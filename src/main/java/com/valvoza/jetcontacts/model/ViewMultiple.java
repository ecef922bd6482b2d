/*
 * One constant, CHECKBOX, so values() returns a one-element array.
 */
package com.valvoza.jetcontacts.model;

public enum ViewMultiple {
    CHECKBOX;
}
