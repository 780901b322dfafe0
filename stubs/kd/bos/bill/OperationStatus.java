// Stand-in for the platform's form status (host program, not rebuilt).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
