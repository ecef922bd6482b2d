/*
 * Models one event with a name, logo path, start and end dates, an order number and a server id.
 * Dates use the dd/MM/yyyy pattern both ways: the String constructors and setters parse it, and
 * the ToString getters format it, returning an empty string for an unset date. No constructor sets
 * the start date; it comes only from its setters. Through Record the server id reaches
 * EventiAbstractModel, which deletes events by it.
 */
package com.valvoza.jetcontacts.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Eventi implements Record {
	
	private long id;
	private String nome;
	private String logo_path;
	private Date data_inizio;
	private Date data_fine;
	private int ordine;
	private int id_server;
	
	public Eventi() {
		
	}
	
	public Eventi(String nome, String logo_path, Date data_fine,
			int ordine, int id_server) {
		super();
		this.nome = nome;
		this.logo_path = logo_path;
		this.data_fine = data_fine;
		this.ordine = ordine;
		this.id_server = id_server;
	}	
	
	/**
	 * A text end date that fails to parse prints its stack trace and leaves data_fine null, while
	 * the other fields are still set.
	 */
	public Eventi(String nome, String logo_path, String data_fine,
            int ordine, int id_server) {
		super();
		this.nome = nome;
		this.logo_path = logo_path;

    	// SimpleDateFormat is lenient by default, so a day of 32 rolls into the following month
    	// instead of failing; the parsed value falls at midnight local time.
    	SimpleDateFormat simpleFormat = new SimpleDateFormat("dd/MM/yyyy");
    	try {
			this.data_fine = simpleFormat.parse(data_fine);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		this.ordine = ordine;
		this.id_server = id_server;
	}
	
	/**
	 * Without a server id argument, id_server keeps its default of 0.
	 */
	public Eventi(String nome, String logo_path, Date data_fine,
			int ordine) {
		super();
		this.nome = nome;
		this.logo_path = logo_path;
		this.data_fine = data_fine;
		this.ordine = ordine;
	}	
	
	public Eventi(String nome, String logo_path, String data_fine,
            int ordine) {
		super();
		this.nome = nome;
		this.logo_path = logo_path;

    	SimpleDateFormat simpleFormat = new SimpleDateFormat("dd/MM/yyyy");
    	try {
			this.data_fine = simpleFormat.parse(data_fine);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		this.ordine = ordine;
	}

    public long getId() {
        return id;
    }

	public void setId(long id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getLogoPath() {
		return logo_path;
	}

	public void setLogoPath(String logo_path) {
		this.logo_path = logo_path;
	}

	public Date getDataInizio() {
		return data_inizio;
	}
	
	public String getDataInizioToString() {

		// A new formatter on each call keeps one SimpleDateFormat instance from being shared
		// between threads.
		DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		
		return getDataInizio() == null ? "" : formatter.format(getDataInizio());
	}

	public void setDataInizio(Date data_inizio) {
		this.data_inizio = data_inizio;
	}
	
	/**
	 * Unlike the constructors, a failed parse here keeps the earlier start date.
	 */
	public void setDataInizio(String data_inizio) {
    	SimpleDateFormat simpleFormat = new SimpleDateFormat("dd/MM/yyyy");
    	try {
			this.data_inizio = simpleFormat.parse(data_inizio);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	
	public Date getDataFine() {
		return data_fine;
	}
	
	public String getDataFineToString() {

		DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
		
		return getDataFine() == null ? "" : formatter.format(getDataFine());
	}

	public void setDataFine(Date data_fine) {
		this.data_fine = data_fine;
	}
	
	public void setDataFine(String data_fine) {
    	SimpleDateFormat simpleFormat = new SimpleDateFormat("dd/MM/yyyy");
    	try {
			this.data_fine = simpleFormat.parse(data_fine);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public int getOrdine() {
		return ordine;
	}

	public void setOrdine(int ordine) {
		this.ordine = ordine;
	}
	
	@Override
	public int getIdServer() {
		return id_server;
	}
	
	@Override
	public void setIdServer(int id_server) {
		this.id_server = id_server;
	}
	
	@Override
	public String toString() {
		return id+nome+logo_path+getDataInizio()+data_fine+ordine;
	}
}
