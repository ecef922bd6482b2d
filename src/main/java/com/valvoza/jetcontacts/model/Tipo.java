/*
 * Declares eleven constants whose ordinals follow declaration order, AGENTI first and SUBSCRIPTION
 * last.
 */
package com.valvoza.jetcontacts.model;

public enum Tipo {
    AGENTI, EVENTI, AGENTI_IN_EVENTI, FORM, SEZIONI, CAMPI, CAMPI_VALORI, CAMPI_CONTATTI, CONTATTI, CHECK, SUBSCRIPTION;
}
