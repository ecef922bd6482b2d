/*
 * Applies the campi table's payload: each inserted field is added, each updated one is passed to
 * updateCampi, and each deleted one is removed by its server id alone.
 */
package com.valvoza.jetcontacts.model;

import com.valvoza.jetcontacts.database.JCDatabaseHelper;

public class CampiAbstractModel extends AbstractModel<Campi> {

    public CampiAbstractModel() {
        super(Campi.class);
    }

    @Override
    public void insert(JCDatabaseHelper db) {
       for (Campi c: getIns()){
           db.addCampi(c);
       }
    }

    @Override
    public void update(JCDatabaseHelper db) {
        for (Campi c: getUpd()){
            db.updateCampi(c);
        }
    }

    @Override
    public void delete(JCDatabaseHelper db) {
        for (Campi c: getDel()){
            db.deleteCampoByIdServer(c.getIdServer());
        }
    }

    @Override
    public String getElementKey() {
      return null;
    }
}
