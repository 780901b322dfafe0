// Stand-in for the platform's new operation (host program, not rebuilt).
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class New extends FormOperate {
    public New(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}
