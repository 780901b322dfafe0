// Stand-in for the platform's form status (host program, not rebuilt): a new record, or a stored one.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
