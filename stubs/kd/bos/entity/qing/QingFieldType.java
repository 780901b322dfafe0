// Stand-in for the platform's BI value types (host program, not rebuilt).
package kd.bos.entity.qing;

public enum QingFieldType {
    String, Int, Number, Date, Boolean
}
