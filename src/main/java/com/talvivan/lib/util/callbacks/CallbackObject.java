/*
 * Deprecated callback pair reporting an untyped success result or an untyped error object.
 */
package com.talvivan.lib.util.callbacks;

@Deprecated
public interface CallbackObject {

	public void success(Object resultObject);

	public void failure(Object errorObject);
}
