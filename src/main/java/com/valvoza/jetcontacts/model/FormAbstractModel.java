/*
 * Writes the forms in AbstractModel's insert, update and delete groups to JCDatabaseHelper;
 * deletes go by server id.
 */
package com.valvoza.jetcontacts.model;

import com.valvoza.jetcontacts.database.JCDatabaseHelper;

public class FormAbstractModel extends AbstractModel<Form> {
	
	/**
	 * Unlike the other models, the caller supplies the Class object handed to AbstractModel.
	 */
	public FormAbstractModel(Class<Form> clazz) {
		super(clazz);
	}	

	@Override
	public void insert(JCDatabaseHelper databaseHelper) {
		
		for (Form f : getIns()){
			databaseHelper.addForm(f);			
		}
	}

	@Override
	public void update(JCDatabaseHelper databaseHelper) {

		for (Form f : getUpd()){
			databaseHelper.updateForm(f);			
		}
	}

	@Override
	public void delete(JCDatabaseHelper databaseHelper) {
		
		for (Form f : getDel()){
			databaseHelper.deleteFormByIdServer(f.getIdServer());			
		}
	}

	@Override
	public String getElementKey() {
		return null;
	}
	
}
