/*
 * Holds a family record as a mutable bean: a numeric id, a description and a count of children,
 * each with a plain getter and setter.
 */
package it.norsatix.mobile.baron.classes;

public class ObjFamily {
	
	private int famId;
	private String famDescr;
	private int childrenCount;
	
	/**
	 * The defaults (-1, empty text, zero) are replaced at once by the arguments, so a null
	 * description stays null.
	 */
	public ObjFamily(int IfamId, String SfamDescr, int IchildrenCount) {
		famId = -1;
		famDescr = "";
		childrenCount = 0;
		
		setFamId(IfamId);
		setFamDescr(SfamDescr);
		setChildrenCount(IchildrenCount);
	}
	
	public int getFamId() {
		return famId;
	}
	public void setFamId(int IfamId) {
		this.famId = IfamId;
	}
	public String getFamDescr() {
		return famDescr;
	}
	public void setFamDescr(String SfamDescr) {
		this.famDescr = SfamDescr;
	}
	public int getChildrenCount() {
		return childrenCount;
	}
	public void setChildrenCount(int IchildrenCount) {
		this.childrenCount = IchildrenCount;
	}
	
}
