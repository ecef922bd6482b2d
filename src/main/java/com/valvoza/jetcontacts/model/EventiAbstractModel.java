/*
 * Writes the events in AbstractModel's insert, update and delete groups to JCDatabaseHelper,
 * deleting each by its server id.
 */
package com.valvoza.jetcontacts.model;

import com.valvoza.jetcontacts.database.JCDatabaseHelper;

public class EventiAbstractModel extends AbstractModel<Eventi> {

	public EventiAbstractModel() {
		super(Eventi.class);
	}
	
	@Override
	public void insert(JCDatabaseHelper databaseHelper) {
		
		for (Eventi e : getIns()){
			databaseHelper.addEventi(e);			
		}
	}

	@Override
	public void update(JCDatabaseHelper databaseHelper) {

		// Each event goes to updateEventi as received; unlike the contact model, no stored local
		// id is looked up first.
		for (Eventi e : getUpd()){
			databaseHelper.updateEventi(e);			
		}
	}

	@Override
	public void delete(JCDatabaseHelper databaseHelper) {
		
		for (Eventi e : getDel()){
			databaseHelper.deleteEventiByIdServer(e.getIdServer());			
		}
	}

	@Override
	public String getElementKey() {
		return null;
	}

}
