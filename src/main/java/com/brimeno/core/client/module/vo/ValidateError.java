/*
 * Pairs the name of a field with the validation message raised for that field.
 */
package com.brimeno.core.client.module.vo;

public class ValidateError {
	private String fieldName;
	
	private String errMsg;

	public String getErrMsg() {
		return errMsg;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	
	

}
