/*
 * Two constants: IMAGEVIEW has ordinal 0 and SIGNATURE ordinal 1.
 */
package com.valvoza.jetcontacts.model;

public enum ViewImmagine {
    IMAGEVIEW, SIGNATURE
}
