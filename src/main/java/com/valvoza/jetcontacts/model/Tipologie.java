/*
 * Five constants; ordinals run from TESTO at 0 to QRCODE at 4.
 */
package com.valvoza.jetcontacts.model;

public enum Tipologie {
    TESTO, SCELTA_MULTIPLA, SCELTA_SINGOLA, IMMAGINE, QRCODE;
}
