/*
 * A plain data holder for one option of a choice field, with a local id, a label, an ordine value
 * and two server ids, each read and written through its own getter and setter. The option's server
 * id is the one exposed through the Record interface's getIdServer and setIdServer.
 */
package com.valvoza.jetcontacts.model;

/**
 * One option of a choice field. id is local; id_server and id_campi_server come from the server.
 */
public class CampiValori implements Record {
    private long id;
    private String label;
    /**
     * All three ints, like id and label, keep Java's defaults (0 or null) until set, since the
     * empty constructor assigns nothing.
     */
    private int ordine, id_server, id_campi_server;

    public CampiValori(){

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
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
}
