/*
 * Models one form section with a name, an order number, its server id and its form's server id,
 * and orders sections by local id.
 */
package com.valvoza.jetcontacts.model;

public class SezioniForm implements Comparable<SezioniForm>, Record {
	
	private long id;
	private String nome;
	private int ordine;
	private int id_server;
	private int id_form_server;
	
	public SezioniForm() {
		
	}
	
	public SezioniForm(String nome, int ordine, int id_server, int id_form_server) {
		super();
		this.nome = nome;
		this.ordine = ordine;
		this.id_server = id_server;
		this.id_form_server = id_form_server;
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

	public int getIdFormServer() {
		return id_form_server;
	}

	public void setIdFormServer(int id_form_server) {
		this.id_form_server = id_form_server;
	}
	
	/**
	 * Sorting follows the local id, not ordine: for ids 5 and 3 the difference is 2, positive, so
	 * the section with id 3 comes first.
	 */
	@Override
	public int compareTo(SezioniForm o) {
		return Long.valueOf(this.id - o.id).intValue();
	}
	
	@Override
	public String toString() {
		return id+nome+ordine+id_server+id_form_server;
	}
}
