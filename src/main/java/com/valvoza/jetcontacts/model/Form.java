/*
 * Models a form by its order number, its own server id and the server id of its event; the local
 * id can be set but is read only by toString.
 */
package com.valvoza.jetcontacts.model;

public class Form implements Record {

    private long id;
    private int ordine;
    private int id_server;
    private int id_eventi_server;

    public Form() {

    }

    public Form(int ordine, int id_server, int id_eventi_server) {
        super();
        this.ordine = ordine;
        this.id_server = id_server;
        this.id_eventi_server = id_eventi_server;
    }

    public void setId(long id) {
        this.id = id;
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

    public int getIdEventiServer() {
        return id_eventi_server;
    }

    public void setIdEventiServer(int id_eventi_server) {
        this.id_eventi_server = id_eventi_server;
    }

    @Override
    public String toString() {
        // The empty string makes every later + join text rather than add numbers: id 3, ordine 1,
        // id_server 12 and id_eventi_server 4 give "31124".
        return id + "" + ordine + id_server + id_eventi_server;
    }

}
