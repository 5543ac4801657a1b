/*
 * Holds one document record as a mutable bean: two integer keys, several text fields, a size and a
 * count of children, each read and written through its own getter and setter. The constructor
 * fills every field at once, and the setters can change any field later, with no validation or
 * link between fields.
 */
package it.norsatix.mobile.baron.classes;

public class ObjDoc {
	private int ID;
	private int IdClassDoc;
	private String IdDoc;
	private String DescDoc;
	private String Matricola;
	private String Modello;
	private String IdTypeDoc;
	private String Filename;
	private String UrlParam;
	private int Dimensione;
	private int childrenCount;
	

	/**
	 * Each field first gets a default (-1 for the class id, empty text, zero for numbers), then
	 * the matching setter replaces it with the argument. The setters store their input unchanged,
	 * so a null string argument leaves that field null, not empty.
	 */
	public ObjDoc(int iID, int iIdClassDoc, String SIdDoc, String SDescDoc, String SMatricola, String SModello, String SIdTypeDoc, String SFilename, String SUrlParam, int iDimensione, int IchildrenCount) {
		ID = 0;
		IdClassDoc = -1;
		IdDoc = "";
		DescDoc = "";
		Matricola = "";
		Modello = "";
		IdTypeDoc = "";
		Filename = "";
		UrlParam = "";
		Dimensione = 0;
		childrenCount = 0;
		
		setID(iID);
		setIdClassDoc(iIdClassDoc);
		setIdDoc(SIdDoc);
		setDescDoc(SDescDoc);
		setMatricola(SMatricola);
		setModello(SModello);
		setIdTypeDoc(SIdTypeDoc);
		setUrlParam(SUrlParam);
		setDimensione(iDimensione);
		setFilename(SFilename);
		setChildrenCount(IchildrenCount);
	}
	
	

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		this.ID = iD;
	}

	public int getIdClassDoc() {
		return IdClassDoc;
	}

	public void setIdClassDoc(int idClassDoc) {
		this.IdClassDoc = idClassDoc;
	}

	public String getIdDoc() {
		return IdDoc;
	}

	public void setIdDoc(String idDoc) {
		this.IdDoc = idDoc;
	}

	public String getDescDoc() {
		return DescDoc;
	}

	public void setDescDoc(String descDoc) {
		this.DescDoc = descDoc;
	}

	public String getMatricola() {
		return Matricola;
	}

	public void setMatricola(String matricola) {
		this.Matricola = matricola;
	}

	public String getModello() {
		return Modello;
	}

	public void setModello(String modello) {
		this.Modello = modello;
	}

	public String getIdTypeDoc() {
		return IdTypeDoc;
	}

	public void setIdTypeDoc(String idTypeDoc) {
		this.IdTypeDoc = idTypeDoc;
	}

	public String getUrlParam() {
		return UrlParam;
	}

	public void setUrlParam(String urlParam) {
		this.UrlParam = urlParam;
	}

	public int getDimensione() {
		return Dimensione;
	}

	public void setDimensione(int dimensione) {
		this.Dimensione = dimensione;
	}

	public int getChildrenCount() {
		return childrenCount;
	}

	/**
	 * Stores the count as given: no list of children is checked, and negative values are kept as
	 * they are.
	 */
	public void setChildrenCount(int IchildrenCount) {
		this.childrenCount = IchildrenCount;
	}
	public String getFilename() {
		return Filename;
	}
	public void setFilename(String filename) {
		Filename = filename;
	}
}
