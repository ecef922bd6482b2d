/*
 * Models one contact for storage and sync: a local id, insertion, change and removal timestamps,
 * the server's ids for the contact and its form, and a sent flag. Insertion and change times can
 * also be set from text in the yyyy-MM-dd HH:mm:ss pattern, while the removal time only takes a
 * Date. Through Record it exposes the server id that ContattiAbstractModel uses to find and delete
 * stored contacts.
 */
package com.valvoza.jetcontacts.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Contatti implements Record {

	private long id;
	private Date data_inserimento;
	private Date data_modifica;
	private Date data_rimozione;
	/**
	 * Stays -1 until the full constructor or setIdServer assigns a value.
	 */
	private int id_server = -1;
	private int id_form_server;
	/**
	 * Starts true and no constructor changes it; only setInviato does.
	 */
	private boolean inviato = true;

	public Contatti() {

	}
	
	public Contatti(Date data_inserimento, Date data_modifica,
			Date data_rimozione, int id_server, int id_form_server) {
		super();
		this.data_inserimento = data_inserimento;
		this.data_modifica = data_modifica;
		this.data_rimozione = data_rimozione;
		this.id_server = id_server;
		this.id_form_server = id_form_server;
	}
	
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

	public Date getDataInserimento() {
		return data_inserimento;
	}

	public void setDataInserimento(Date data_inserimento) {
		this.data_inserimento = data_inserimento;
	}
	
	/**
	 * HH is the 24-hour clock, so 18 means six in the evening; text that does not match prints its
	 * stack trace and leaves the previous value in place.
	 */
	public void setDataInserimento(String data) {
		SimpleDateFormat simpleFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		try {
			this.data_inserimento = simpleFormat.parse(data);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public Date getDataModifica() {
		return data_modifica;
	}

	public void setDataModifica(Date data_modifica) {
		this.data_modifica = data_modifica;
	}
	
	public void setDataModifica(String data) {
		SimpleDateFormat simpleFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		try {
			this.data_modifica = simpleFormat.parse(data);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public Date getDataRimozione() {
		return data_rimozione;
	}

	public void setDataRimozione(Date data_rimozione) {
		this.data_rimozione = data_rimozione;
	}

	@Override
	public int getIdServer() {
		return id_server;
	}

	@Override
	public void setIdServer(int id_server) {
		this.id_server = id_server;
	}

	public int getIdFormServer() {
		return id_form_server;
	}

	public void setIdFormServer(int id_form_server) {
		this.id_form_server = id_form_server;
	}
	
	public void setInviato(boolean inviato) {
        this.inviato = inviato;
	}
	
	public boolean isInviato() {
        return inviato;
	}
	
	@Override
	public String toString(){
		// The empty string makes the sum text from the first term; fields follow with no
		// separator, and an unset date shows as null.
		return id+""+data_inserimento+data_modifica+data_rimozione+id_server+id_form_server+inviato;
	}

}
