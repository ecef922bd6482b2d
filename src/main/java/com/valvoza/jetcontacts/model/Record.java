/*
 * Exposes the server id by which the model classes find and delete stored rows.
 */
package com.valvoza.jetcontacts.model;

public interface Record {
	
	public int getIdServer();
	public void setIdServer(int id_server);
}
