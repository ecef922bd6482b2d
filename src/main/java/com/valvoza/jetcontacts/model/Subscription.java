/*
 * Holds the subscription settings: sync frequency, logo path, theme colour and expiry, whose field
 * names match the CHECK_FREQUENCE, CLIENT_LOGO, THEME_COLOR and EXPIRATION keys in
 * ServerParameters. It does not implement Record, so it carries no server id.
 */
package com.valvoza.jetcontacts.model;

public class Subscription {

    private long _id;
    private long frequenza_sync;
    private String logo_path;
    private String colore_tema;
    /**
     * Kept as received text; nothing here parses it into a date.
     */
    private String scadenza;

    public Subscription() {
    }

    public Subscription(long _id, long frequenza_sync, String logo_path,
                        String colore_tema, String scadenza) {
        super();
        this._id = _id;
        this.frequenza_sync = frequenza_sync;
        this.logo_path = logo_path;
        this.colore_tema = colore_tema;
        this.scadenza = scadenza;
    }

    public void setId(long id) {
        this._id = id;
    }

    public long getFrequenza_sync() {
        return frequenza_sync;
    }

    public void setFrequenza_sync(long frequenza_sync) {
        this.frequenza_sync = frequenza_sync;
    }

    public String getLogoPath() {
        return logo_path;
    }

    public void setLogo_path(String logo_path) {
        this.logo_path = logo_path;
    }

    public String getColore_tema() {
        return colore_tema;
    }

    public void setColore_tema(String colore_tema) {
        this.colore_tema = colore_tema;
    }

    public long getId() {
        return 1;
    }

    public String getScadenza() {
        return scadenza;
    }

    public void setScadenza(String scadenza) {
        this.scadenza = scadenza;
    }

}
