package com.i9i8.nanopage;

import com.dorterix.nanopage.common.Registry;
import com.dorterix.nanopage.engine.supercache.SuperCacheManager;

/**
 * Deletes the expired entries of the super cache on the external storage and saves its meta db.
 */
class ClearExternalCacheThread extends Thread {
	@Override
	public void run() {
		try {
			SuperCacheManager scm = (SuperCacheManager) Registry.get("SuperCacheManager");
			if (scm != null) {
				scm.clearExpiredCache();
				scm.saveMetaDb();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utils.logException(e);
		}
	}
}
