// Stand-in for the platform's bill show parameter (host program, not rebuilt): a pk opens a stored bill.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
}
