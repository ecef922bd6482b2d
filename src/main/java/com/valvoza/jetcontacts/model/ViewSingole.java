/*
 * Three constants with ordinals 0 to 2: COMBOBOX, RADIOBUTTON, FLIPSWITCH.
 */
package com.valvoza.jetcontacts.model;

public enum ViewSingole {
    COMBOBOX, RADIOBUTTON, FLIPSWITCH;
}
