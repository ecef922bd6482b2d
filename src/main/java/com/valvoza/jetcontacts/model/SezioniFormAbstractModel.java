/*
 * Writes the form sections in AbstractModel's insert, update and delete groups to
 * JCDatabaseHelper, deleting each by its server id.
 */
package com.valvoza.jetcontacts.model;

import com.valvoza.jetcontacts.database.JCDatabaseHelper;

public class SezioniFormAbstractModel extends AbstractModel<SezioniForm> {
	
	public SezioniFormAbstractModel() {
		super(SezioniForm.class);
	}	

	@Override
	public void insert(JCDatabaseHelper databaseHelper) {
		
		for (SezioniForm s : getIns()){
			databaseHelper.addSezioniForm(s);			
		}
	}

	@Override
	public void update(JCDatabaseHelper databaseHelper) {

		// Sections go to updateSezioniForm as received, with no local id looked up first.
		for (SezioniForm s : getUpd()){
			databaseHelper.updateSezioniForm(s);			
		}
	}

	@Override
	public void delete(JCDatabaseHelper databaseHelper) {
		
		for (SezioniForm s : getDel()){
			databaseHelper.deleteSezioneFormByIdServer(s.getIdServer());			
		}
	}
	
	@Override
	public String getElementKey() {
		return null;
	}
	
}
