/*
 * DefaultCallback parses every response body into this type and treats a non-null code as a server
 * error.
 */
package com.fenvoto.niurentang.model;

public class ErrorInfo {
	public String code;
	public String message;
	public String objectType;
}
