/*
 * Holds one value that a contact has for a form field, linking the local ids of the contact and of
 * a chosen field value with their server ids. The sync code sets id_contatti from
 * id_contatti_server before storing.
 */
package com.valvoza.jetcontacts.model;

public class CampiContatto implements Record {
    private long id, id_contatti, id_campi_valori;
    private String valore;
    private int ordine, id_server, id_campi_server, id_contatti_server, id_campi_valori_server;

    {
        id_campi_valori = -1;
        id_server= -1;
        id_contatti_server = -1;
    }

    public CampiContatto(){

    }

    public CampiContatto(long id_contatti, long id_campi_valori,String valore, int ordine, int id_server, int id_campi_server, int id_contatti_server, int id_campi_valori_server){
        this.id_contatti = id_contatti;
        this.id_campi_valori = id_campi_valori;
        this.valore = valore;
        this.ordine = ordine;
        this.id_server = id_server;
        this.id_campi_server = id_campi_server;
        this.id_contatti_server = id_contatti_server;
        this.id_campi_valori_server = id_campi_valori_server;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getIdContatti() {
        return id_contatti;
    }

    public void setIdContatti(long id_contatti){
        this.id_contatti = id_contatti;
    }

    public void setIdCampiValori(long id_campi_valori){
        this.id_campi_valori = id_campi_valori;
    }

    public long getIdCampiValori() {
        return id_campi_valori;
    }

    public String getValore() {
        return valore;
    }

    public void setValore(String valore) {
        this.valore = valore;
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

    public int getIdCampiServer() {
        return id_campi_server;
    }

    public void setIdCampiServer(int id_campi_server) {
        this.id_campi_server = id_campi_server;
    }

    public int getIdContattiServer() {
        return id_contatti_server;
    }

    public void setIdContattiServer(int id_contatti_server) {
        this.id_contatti_server = id_contatti_server;
    }

    public int getIdCampiValoriServer() { return id_campi_valori_server; }

    public void setIdCampiValoriServer(int id_campi_valori_server) { this.id_campi_valori_server = id_campi_valori_server; }

    @Override
    public String toString() {
        // The leading "" turns the sum into string concatenation: with id 3 and id_contatti 4 the
        // result starts "34", not 7.
        return id + "" + id_contatti + id_campi_valori + valore + ordine + id_server + id_campi_server + id_contatti_server + id_campi_valori_server;
    }
}
