/*
 * Five constants; EDITTEXT has ordinal 0 and NUMERICO ordinal 4.
 */
package com.valvoza.jetcontacts.model;

public enum ViewTesto {
    EDITTEXT, TEXTAREA, MAIL, PHONE, NUMERICO;
}
