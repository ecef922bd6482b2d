/*
 * Applies the campi_contatti payload, turning each contact's server id into the local contact id
 * before insert or update. The lookup only finds contacts already stored, so in one run it sees
 * contacts from the contatti table only when that table came earlier in the response.
 */
package com.valvoza.jetcontacts.model;

import com.valvoza.jetcontacts.database.JCDatabaseHelper;

public class CampiContattoAbstractModel extends AbstractModel<CampiContatto> {

    public CampiContattoAbstractModel() {
        super(CampiContatto.class);
    }

    @Override
    public void insert(JCDatabaseHelper db) {
        // As in update, each insert takes its local contact's id from id_contatti_server.
        for (CampiContatto elements: getIns()){
            Contatti c = db.getContattiByIdServer(elements.getIdContattiServer());
            // With no matching contact, id_contatti keeps whatever value it was decoded with.
            if (c != null){
                elements.setIdContatti(c.getId());
            }
            db.addCampiContatti(elements);
        }
    }

    @Override
    public void update(JCDatabaseHelper db) {
        for (CampiContatto elements: getUpd()){
            Contatti c = db.getContattiByIdServer(elements.getIdContattiServer());
            if (c != null){
                elements.setIdContatti(c.getId());
            }
            // The row is updated by its local id, so the stored field's id is taken first.
            CampiContatto stored = db.getCampiContattiByIdServer(elements);
            if (stored != null){
                elements.setId(stored.getId());
            }
            db.updateCampiContatti(elements);
        }
    }

    @Override
    public void delete(JCDatabaseHelper db) {
        for (CampiContatto elements: getDel()){
            // Deletes match on the field value's own server id alone.
            db.deleteCampiContattiByIdServer(elements.getIdServer());
        }
    }

    @Override
    public String getElementKey() {
        return null;
    }
}
