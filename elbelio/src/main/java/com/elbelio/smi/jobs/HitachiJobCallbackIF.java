/*
 * Lets a job be called at four points around its transaction and completion, named by
 * CallBackType.
 */
package com.elbelio.smi.jobs;

import javax.wbem.WBEMException;

public interface HitachiJobCallbackIF {

	public enum CallBackType {BEFORE_TRANSACTION,
							  AFTER_TRANSACTION,
							  BEFORE_JOB_COMPLETE,
							  AFTER_JOB_COMPLETE
							  }
	public void jobStateCallback(CallBackType type) throws WBEMException;
}
