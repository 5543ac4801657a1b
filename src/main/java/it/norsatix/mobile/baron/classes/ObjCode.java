package it.norsatix.mobile.baron.classes;

/**
 * A row of the scan history. A null argument is kept as null and overrides the "" default.
 */
public class ObjCode {
	
	private int id;
	private String code;
	private String data;
	private int childrenCount;
	
	/**
	 * One scanned code: its database id, the code and its scan date. As in ObjFamily, the
	 * arguments replace the defaults.
	 */
	public ObjCode(int Iid, String Scode, String Sdata, int IchildrenCount) {
		id = 0;
		code = "";
		data = "";
		childrenCount = 0;
		
		setId(Iid);
		setCode(Scode);
		setData(Sdata);
		setChildrenCount(IchildrenCount);
	}
	
	public int getId() {
		return id;
	}
	public void setId(int Iid) {
		this.id = Iid;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String Scode) {
		this.code = Scode;
	}
	public void setData(String Sdata) {
		this.data = Sdata;
	}
	/**
	 * The list uses it as its edit marker (1 in edit mode, -1 otherwise).
	 */
	public int getChildrenCount() {
		return childrenCount;
	}
	public void setChildrenCount(int IchildrenCount) {
		this.childrenCount = IchildrenCount;
	}
	
}
