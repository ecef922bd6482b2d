/*
 * Writes the contacts held in AbstractModel's insert, update and delete groups to
 * JCDatabaseHelper: inserts go straight in, updates first borrow the local id of the stored
 * contact with the same server id, and deletes go by server id alone.
 */
package com.valvoza.jetcontacts.model;

import com.valvoza.jetcontacts.database.JCDatabaseHelper;

public class ContattiAbstractModel extends AbstractModel<Contatti> {
	
	public ContattiAbstractModel() {
		super(Contatti.class);		
	}
	
	@Override
	public void insert(JCDatabaseHelper databaseHelper) {
		
		for (Contatti c : getIns()){
			databaseHelper.addContatti(c);			
		}
	}

	@Override
	public void update(JCDatabaseHelper databaseHelper) {

		for (Contatti c : getUpd()){
			// The row is updated by its local id, so the stored contact's id is taken first.
			Contatti stored = databaseHelper.getContattiByIdServer(c.getIdServer());
			// With no stored match, the contact keeps its own local id and is still passed to
			// updateContatti.
			if (stored != null){
				c.setId(stored.getId());
			}
			databaseHelper.updateContatti(c);			
		}
	}

	@Override
	public void delete(JCDatabaseHelper databaseHelper) {
		
		for (Contatti c : getDel()){
			databaseHelper.deleteContattiByIdServer(c.getIdServer());			
		}
	}

	@Override
	public String getElementKey() {
		return null;
	}
	
}
