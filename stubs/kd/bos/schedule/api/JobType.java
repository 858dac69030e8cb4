// Stand-in for the platform's kd.bos.schedule.api.JobType.
package kd.bos.schedule.api;

public enum JobType {
    BIZ, REALTIME
}
