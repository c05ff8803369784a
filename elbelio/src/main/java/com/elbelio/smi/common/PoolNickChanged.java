package com.elbelio.smi.common;

import com.elbelio.smi.cache.CacheUpdateNotifier;
import com.elbelio.smi.instrumentation.StoragePoolInstrumentation;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the action to take if a pool nickname changes.
 */
public class PoolNickChanged implements CacheUpdateNotifier {

	private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);

	private final StoragePoolInstrumentation thePool;
	
	public PoolNickChanged(final StoragePoolInstrumentation thePool) {
		this.thePool = thePool;
	}

	@Override	public <T extends Serializable> void cacheItemAdded(final T pObj) {}	

	@Override	public <T extends Serializable> void cacheItemDeleted(final T pObj) {}

	/**
	 * Only modifications matter; adds and deletions are ignored. The payload must be a
	 * PoolNickname. A wrong type, a missing device or any other error is caught below and logged,
	 * never thrown to the notifier.
	 */
	@Override
	public <T extends Serializable> void cacheItemModified(final T pObj) {
		final PoolNickname changedNick = (PoolNickname)pObj;
		try {
			RMIObjectMapping device;
			device = RMIObjectMapping.getRMIObjectMapping(changedNick.getSerialNumber());
			// Looks the pool up across all thin pool types by the nickname's pool ID.
			final ThinPool tp = ThinPool.find(device.getRMIObject(), changedNick.getPoolID(), ThinPool.ThinPoolType.ALL);
			if (null != tp) {
				// Update the pool so it will have the proper current nickname
				this.thePool.cacheItemModified(tp);
			} else {
			// the pool doesn't exist in the cache so log a message
				mLogger.log( Level.SEVERE, "Nickname ({0}) was changed but the actual pool is not in the cache", pObj );
			}
		} catch (Throwable t ) {
			mLogger.log( Level.SEVERE, "Caught exception trying to update pool of nickname change " + pObj, t );
		}		
		
	}

}
