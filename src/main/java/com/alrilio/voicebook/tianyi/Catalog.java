/*
 * Holds one catalog record (id, name, type, status) as plain fields with getters and setters, and
 * can render them as one line of text through toString.
 */
package com.alrilio.voicebook.tianyi;

public class Catalog {
    private long catalog_id;
    private String catalog_name;
    private int catalog_type;
    private int status;
    
	public long getCatalog_id() {
		return catalog_id;
	}
	public String getCatalog_name() {
		return catalog_name;
	}
	public int getCatalog_type() {
		return catalog_type;
	}
	public int getStatus() {
		return status;
	}
	public void setCatalog_id(long catalog_id) {
		this.catalog_id = catalog_id;
	}
	public void setCatalog_name(String catalog_name) {
		this.catalog_name = catalog_name;
	}
	public void setCatalog_type(int catalog_type) {
		this.catalog_type = catalog_type;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	@Override
	public String toString() {
		// Builds text such as "Catalog [catalog_id=5, catalog_name=Novel, catalog_type=1,
		// status=0]"; a null name prints as "null".
		StringBuffer sb = new StringBuffer();
		sb.append("Catalog [catalog_id=").append(catalog_id);
		sb.append(", catalog_name=").append(catalog_name);
		sb.append(", catalog_type=").append(catalog_type);
		sb.append(", status=").append(status).append("]");
		return sb.toString();
	}
}
