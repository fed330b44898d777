/*
 * Holds one tour's fixed settings, all final: the job id, job type id, the acknowledgement ids for
 * started, completed, aborted and rejected, and an id text.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

/**
 * Class which holds the protocol specific configuration of a tour
 */
class TourContext
{
	final long jobID;
	final int jobTypID;
	final int ackStarted;
	final int ackCompleted;
	final int ackAborted;
	final int ackRejected;
	public final String tourIdText;

	TourContext(long jobId, int ackStarted, int ackCompleted, int ackAborted, String tourIdText, int ackRejected)
	{
		this.jobID = jobId;
		this.ackStarted = ackStarted;
		this.ackCompleted = ackCompleted;
		this.ackAborted = ackAborted;
		this.ackRejected = ackRejected;
		this.tourIdText = tourIdText;
		// This constructor always uses 1002 as the job type id. The seven-argument constructor
		// below takes the job type id as a parameter.
		this.jobTypID = 1002;
	}

	TourContext(long jobId, int ackStarted, int ackCompleted, int ackAborted, String tourIdText, int ackRejected, int jobTypeId)
	{
		this.jobID = jobId;
		this.ackStarted = ackStarted;
		this.ackCompleted = ackCompleted;
		this.ackAborted = ackAborted;
		this.ackRejected = ackRejected;
		this.tourIdText = tourIdText;
		this.jobTypID = jobTypeId;
	}
}
