package com.garnoria.apps.ui;

/**
 * Define the callback interface to reflect whether user clicked on the action buttons or a value is loaded for processing.
 */
public interface DialogActionCallBack {
	/**
	 * Callers here pass the clicked View or null as obj.
	 */
	void onDialogActionCallBack(Object obj, String value);
	}
