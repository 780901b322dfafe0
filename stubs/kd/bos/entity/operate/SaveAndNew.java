// Stand-in for the platform's save-and-new operation (host program, not rebuilt): a save followed by "new".
package kd.bos.entity.operate;

import kd.bos.form.IFormView;

public class SaveAndNew extends Save {
    public SaveAndNew(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}
