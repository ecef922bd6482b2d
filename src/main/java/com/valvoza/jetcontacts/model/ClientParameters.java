/*
 * Holds the string keys used for client-side ids, contact lists and contact field values; the
 * private constructor keeps the class from being instantiated.
 */
package com.valvoza.jetcontacts.model;

public class ClientParameters {
    private ClientParameters(){}

    //Keys
    public static final String ID_CLIENT = "id_client";
    public static final String ID_FORM = "id_form_client";
    public static final String ID_CONTATTI = "id_contatti_client";
    public static final String ID_CAMPI_VALORE = "id_campi_valore_client";
    public static final String CONTACTS = "contacts";
    public static final String CONTACT_FIELDS = "contact_fields";
    public static final String ID_CAMPI = "id_campi_client";
    public static final String DATA_INSERIMENTO = "data_inserimento";
    public static final String DATA_MODIFICA = "data_modifica";
    public static final String DATA_RIMOZIONE = "data_rimozione";

    //ContactFields
    public static final String ORDINE = "ordine";
    public static final String VALORE = "valore";

}
