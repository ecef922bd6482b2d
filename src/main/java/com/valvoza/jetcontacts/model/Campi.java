/*
 * Describes one form field as kept locally and received from the server, with a local id, a server
 * id and the server id of the form section it belongs to. Its type is stored as the name of a
 * Tipologie constant and turned back into the constant by getEnumTipologia.
 */
package com.valvoza.jetcontacts.model;

public class Campi implements Comparable<Campi>, Record {
    private long id;
    private String nome, label, tipologia, tipo_view;
    private boolean campo_titolo, campo_descrizione;
    /**
     * id_server is the value the delete step matches on, while id is the local row id.
     */
    private int ordine, id_server, id_sezioni_form_server ;
    private boolean obbligatorio;

    /**
     * Gson builds instances through this constructor, so a payload without tipologia leaves the
     * field as TESTO rather than null.
     */
    public Campi(){
       tipologia = Tipologie.TESTO.name();
    }

    public Campi(long id, String nome, String label, String tipologia, String tipo_view, boolean campo_titolo, boolean campo_descrizione, int ordine, int id_server, int id_sezioni_form_server, boolean obbligatorio){
        this.id = id;
        this.nome = nome;
        this.label = label;
        this.tipologia = tipologia;
        this.tipo_view = tipo_view;
        this.campo_titolo = campo_titolo;
        this.campo_descrizione = campo_descrizione;
        this.ordine = ordine;
        this.id_server = id_server;
        this.id_sezioni_form_server = id_sezioni_form_server;
        this.obbligatorio = obbligatorio;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getLabel(){
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTipologia() {
        return tipologia;
    }

    /**
     * Compares the stored name with each constant in turn; any name matching none of the first
     * four, including an unknown one from the server, maps to QRCODE.
     */
    public Tipologie getEnumTipologia(){
        if (tipologia.equals(Tipologie.TESTO.name())){
            return Tipologie.TESTO;
        } else if (tipologia.equals(Tipologie.SCELTA_SINGOLA.name())){
            return Tipologie.SCELTA_SINGOLA;
        } else if (tipologia.equals(Tipologie.SCELTA_MULTIPLA.name())){
            return Tipologie.SCELTA_MULTIPLA;
        } else if (tipologia.equals(Tipologie.IMMAGINE.name())){
            return Tipologie.IMMAGINE;
        } else {
            return Tipologie.QRCODE;
        }
    }

    public void setTipologia(String tipologia) {
        this.tipologia = tipologia;
    }

    /**
     * Stores the constant's name, the same form the String setter takes and getEnumTipologia
     * reads.
     */
    public void setTipologia(Tipologie tipologia) {
        this.tipologia = tipologia.name();
    }

    public String getTipoView() {
        return tipo_view;
    }

    public void setTipoView(String tipo_view) {
        this.tipo_view = tipo_view;
    }

    public boolean isCampoTitolo() {
        return campo_titolo;
    }

    public void setCampoTitolo(boolean campo_titolo) {
        this.campo_titolo = campo_titolo;
    }

    public boolean isCampoDescrizione() {
        return campo_descrizione;
    }

    public void setCampoDescrizione(boolean campo_descrizione) {
        this.campo_descrizione = campo_descrizione;
    }

    public int getOrdine() {
        return ordine;
    }

    public void setOrdine(int ordine) {
        this.ordine = ordine;
    }

    @Override
    public int getIdServer() {
        return id_server;
    }

    @Override
    public void setIdServer(int id_server) {
        this.id_server = id_server;
    }

    public int getIdSezioniServer() {
        return id_sezioni_form_server;
    }

    public void setIdSezioniServer(int id_sezioni_form_server) {
        this.id_sezioni_form_server = id_sezioni_form_server;
    }

    public void setObbligatorio(boolean obbligatorio) {
        this.obbligatorio = obbligatorio;
    }

    public boolean isObbligatorio(){
        return obbligatorio;
    }


    /**
     * Orders by local id ascending: ids 7 and 3 give 7 - 3 = 4, so 7 sorts after 3.
     */
    @Override
    public int compareTo(Campi campi) {
        return Long.valueOf(this.id - campi.id).intValue();
    }


    /**
     * Values are joined with no separators, and obbligatorio is left out.
     */
    @Override
    public String toString() {
        return id + nome + label + tipologia + tipo_view + campo_titolo + campo_descrizione + ordine + id_server + id_sezioni_form_server;
    }
}
