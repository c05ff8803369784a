/*
 * A job implementation that also provides its Hitachi job service object.
 */
package com.elbelio.smi.jobs;

import com.ws.wbem.provider.jobservice.JobImplementation;

public interface HitachiJobIF extends JobImplementation {
	public HitachiJobService getHitachiJobServiceObject();
}
