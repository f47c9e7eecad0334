/*
 * Checked exception thrown by SuperCacheMetaDb.load when the stored version differs.
 */
package com.dorterix.nanopage.engine.exception;

public class MetaDbNotCompatibleException extends Exception {

	public MetaDbNotCompatibleException(){
		
	}

}
