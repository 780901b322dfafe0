// Stand-in for the platform scheduler's cron plan (host program, not rebuilt): the fields of a quartz cron
// expression (seconds, minutes, hours, day of month, month, day of week), written out by toString.
package kd.bos.schedule.formplugin;

public class CronStruct {
    private final String[] fields;

    public CronStruct(String... fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        return String.join(" ", fields);
    }
}
