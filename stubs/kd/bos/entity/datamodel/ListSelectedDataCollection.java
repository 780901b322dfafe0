// Stand-in for the platform's selected list data of an operation (host program, not rebuilt).
package kd.bos.entity.datamodel;

public class ListSelectedDataCollection extends ListSelectedRowCollection {
}
