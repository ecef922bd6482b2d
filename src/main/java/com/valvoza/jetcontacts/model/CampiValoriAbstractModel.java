/*
 * Applies the campi_valori payload. Each listed value is added, updated, or deleted by its server
 * id, and Sync calls the three methods in that order.
 */
package com.valvoza.jetcontacts.model;

import com.valvoza.jetcontacts.database.JCDatabaseHelper;

public class CampiValoriAbstractModel extends AbstractModel<CampiValori> {

    public CampiValoriAbstractModel() {
        super(CampiValori.class);
    }

    @Override
    public void insert(JCDatabaseHelper db) {
        for (CampiValori elements: getIns()){
            db.addCampiValori(elements);
        }
    }

    @Override
    public void update(JCDatabaseHelper db) {
        for (CampiValori elements: getUpd()){
            db.updateCampiValori(elements);
        }
    }

    @Override
    public void delete(JCDatabaseHelper db) {
        for (CampiValori elements: getDel()){
            db.deleteCampiValoriByIdServer(elements.getIdServer());
        }
    }

    @Override
    public String getElementKey() {
        return null;
    }
}
