/*
 * Mutable bean naming a database object by schema and object name; both fields stay null unless
 * set by the two-argument constructor or by the setters.
 */
package com.garnorio.licensescanner.beans.pojo;

public class DBObjectNameBean {
	private String schema;
	private String objName;

	public DBObjectNameBean() {
		//empty constructor
	}

	public DBObjectNameBean(String schema, String objName) {
		this.schema = schema;
		this.objName = objName;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getObjName() {
		return objName;
	}

	public void setObjName(String objName) {
		this.objName = objName;
	}

}
