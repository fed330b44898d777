package eu.ralvara.app.event;

/**
 * Posted on the EventBus: the id of a cancelled tour or job.
 */
public class TourOrJobCancelledEvent {

    private final String jobId;

    public TourOrJobCancelledEvent(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }
}
