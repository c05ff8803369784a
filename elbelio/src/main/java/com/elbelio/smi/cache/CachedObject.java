package com.elbelio.smi.cache;

import com.elbelio.smi.common.ProviderConstants;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.wbem.WBEMException;

/**
 * This class is used to store and update objects in the cache.  In an effort to
 * avoid recreating lists and transfer the cost elsewhere, we decided 
 * to create an object to help store these so we don't need to create the 
 * entire list or collection in memory if we only need to update it.
 *
 * @param <T> the type of the cached elements
 */
class CachedObject<T extends Serializable> implements Serializable
{
	/**
	 * All instances share one logger, so cache add and remove activity from every entry goes to
	 * the same log.
	 */
	private static final Logger mLogger = Logger.getLogger(ProviderConstants.cacheLoggerName);
	/**
	 * Array class of the stored elements, e.g. String[].class. It is used for the type checks in
	 * addData and setData and to build the array in getData.
	 */
	private Class<?> theClass = null;
	
	/**
	 * Held by reference, so the list handed to the constructor or to setData is the list that
	 * later changes.
	 */
	private List<T> data = null;
	
	private ReadWriteLock rwl;
	
	/**
	 * Instances can be serialized, so changing this makes previously written instances unreadable.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 *  Simple constructor, intentionally made package access to prevent accidental
	 *  creation in other packages.
	 *  
	 * @param obj
	 */
	CachedObject( List<T> obj, Class<?> pClass ) 
	{
		data = obj;
		theClass = pClass;
		// Each instance starts with its own lock. setRWL can swap in a shared one.
		rwl = new ReentrantReadWriteLock();
	}
	
	/**
	 * Adds the specified data to the cache object.  If the class is not of the 
	 * expected type, then an exception is thrown.
	 * 
	 * @param pData the list of data to add
	 * @param pClass the class specifying the type.  This is used rather than relying on pData's type
	 * in some cases the client may have an empty list and this way our object is able to fail
	 * if the new object is not of the proper type.
	 * @throws WBEMException 
	 */
	@SuppressWarnings("unchecked")
	void addData( List<T> pData, Class<?> pClass ) throws WBEMException
	{
		// don't care if it's null or empty.
		if ( pData != null && pData.size() > 0 )
		{
			try
			{
				rwl.writeLock().lock();
				
				// If we're not casting down, then flag the error!
				if ( theClass.isAssignableFrom(pClass) )
				{
					// Logged before the change with the incoming items. The second call, with
					// null, logs only the resulting contents.
					logListData("Adding", pData, data);
					// Appends, and duplicates are kept. A false return is only logged and is not
					// turned into an exception.
					Boolean ret = data.addAll(pData);
					if ( ret == false )
					{
						mLogger.severe("Cached Data was not updated!");
					} else
					{
						logListData("Adding", null, data);
					}
				} else
				{
					throw new ClassCastException("Expected " + theClass.toString() + " got " + pClass.toString());
				}
			} catch (Throwable exp)
			{
				String msg = "Failed to add cache object: " + exp.toString();
				mLogger.log(Level.SEVERE, msg, exp);
				throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, exp);
			} finally
			{
				rwl.writeLock().unlock();
			}
		}
	}
		
	/**
	 * Returns this object as an array of the specified type.  Note that this does
	 * not guarantee the correct type, if a cast is done, earlier than this, then
	 * an invalid cast exception will be thrown.  It is up to the user to make sure they
	 * know what type they are expecting.
	 * 
	 * @return The current list of data as an array.
	 */
	@SuppressWarnings("unchecked")
	public T [] getData()
	{
		T [] ret = null;
		try
		{
			// Get a read lock, we don't care how many read locks there are.
			rwl.readLock().lock();
					
			// theClass must be an array class. For 3 cached strings and String[].class, this
			// builds a String[3].
			T [] t = (T[])Array.newInstance(theClass.getComponentType(), data.size());
			
			for ( int x = 0; x < t.length; x++ )
			{
				T z = data.get(x);
				Array.set(t, x, z);
			}
			
			ret = t;
		} catch (Throwable exp)
		{
			// Any failure, such as a null list or an element that does not fit the array type, is
			// logged and yields null rather than an exception.
			mLogger.log(Level.SEVERE, "Exception accessing cache: " + exp.toString(), exp);
						
			ret = null;
		} finally
		{			
			rwl.readLock().unlock();
		}
		
		return ret;
	}
	
	/**
	 * Returns a reference to the read/write lock.
	 * @return
	 */
	ReadWriteLock getRWL()
	{
		// Callers get the same lock these methods take, so holding it excludes adds, removes and
		// reads here.
		return rwl;
	}
	
	/**
	 * Logs the different data items to the debug log.
	 * 
	 * @param pItemAction
	 * @param pListData
	 */
	private void logListData(String pItemAction, List<?> pListData, List<?> listData)
	{
		// Skipped only for a non-null empty list. Null means only the current contents are
		// reported.
		if ( pListData == null || !pListData.isEmpty() )
		{
			try
			{
				StringBuilder msg = new StringBuilder("Cache has " );				
				msg.append(listData.size()).append(' ');
				// The element type name comes from the first cached element. It is UNKNOWN when
				// the cache is empty.
				msg.append(data.size() > 0 ? (Object) data.get(0).getClass().getSimpleName() : (Object) "UNKNOWN");
				msg.append(" elements for specified key");
				// Per-item hash codes are added only at FINE, but the summary is always logged at
				// INFO.
				if ( mLogger.isLoggable(Level.FINE) )
				{
					msg.append("\n");
					for ( int x = 0; x < data.size(); x++ )
					{
						Object item = data.get(x);
						if ( x != 0 )
						{
							msg.append(',');
						} else
						{
							msg.append(": ");
						}
						msg.append(item.hashCode());
					}
					msg.append("\n");
				}
				
				if ( pListData != null )
				{
					msg.append(", ").append(pItemAction == null ? "null" : pItemAction).append(' ');
					msg.append(pListData != null ? pListData.size() : "0");
					msg.append(" elements");
					
					if ( mLogger.isLoggable(Level.FINE) )
					{
						msg.append("\n");
						for ( int x = 0; pListData != null && x < pListData.size(); x++ )
						{
							if ( x != 0 )
							{
								msg.append(',');
							} else
							{
								msg.append(": ");
							}
							Object item = pListData.get(x);
							
							msg.append(item.hashCode());
						}
						msg.append("\n");
					}
				}
				
				mLogger.info(msg.toString());
			} catch ( Throwable t )
			{
				// Don't cause errors from the log...
				mLogger.log(Level.INFO, "non-fatal exception logging cache data " + t, t);
			}
		}
	}
	
	/**
	 * Removes the elements in pData from the list of data.  
	 * 
	 * TODO: Note that the equals method needs to be overridden on the object in question
	 * or else this will be very slow as it will need to opperate on the hashcode.
	 * We don't care about the hashcode, but the underlying equals.
	 * 
	 * @param pData List of objects to remove
	 */
	int removeItems( List<?> pData )
	{
		try
		{
			rwl.writeLock().lock();
			
			logListData("Removing", pData, data);
			// Removes every element that is equal by equals to any entry in pData. There is no
			// catch here, so an exception such as a null pData reaches the caller after the lock
			// is released.
			boolean ret = data.removeAll(pData);
			if ( ret == false )
			{
				mLogger.warning("Cached Data was not updated, element may have been removed already.");
			} else
			{
				logListData("Removing", null, data);
			}
			
		} finally
		{
			rwl.writeLock().unlock();
		}
		
		// The caller treats 0 as a signal to drop the whole cache entry.
		return data.size();
	}
	
	/**
	 * Sets the data on this object overriding any existing data
	 * @param pData A list of the new data
	 * @throws WBEMException if pClass is not the expected type
	 */
	void setData( List<T> pData, Class<?> pClass ) throws WBEMException
	{
		try
		{
			rwl.writeLock().lock();
			// This applies the same subtype rule as addData. A mismatch leaves the old list in
			// place.
			if ( theClass.isAssignableFrom(pClass) )
			{
				data = pData;
			} else
			{
				throw new ClassCastException("Expected " + theClass + " got " + pClass);
			}			
		} catch (Throwable exp)
		{
			String msg = "Failed to set cache object: " + exp.toString();
			mLogger.log(Level.SEVERE, msg, exp);
			throw new WBEMException(WBEMException.CIM_ERR_FAILED, msg, null, exp);
		} finally
		{
			rwl.writeLock().unlock();
		}
	}
		
	/**
	 * This method replaces the entire read/write lock.  Use caution as this may allow 
	 * multiple write locks to the same object at the same time.
	 * 
	 * @param pRWL The new lock to use, if this is null, nothing is done.
	 */
	void setRWL(ReadWriteLock pRWL)
	{
		if ( pRWL != null )
		{
			rwl = pRWL;
		}
	}
}
