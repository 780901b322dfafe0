// Stand-in for the platform's "do nothing" operation (host program, not rebuilt): an operation that only runs the
// plug-ins' events; forms name theirs under "operations" in their metadata.
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}
