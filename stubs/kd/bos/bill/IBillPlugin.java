// Stand-in for the platform's bill plug-in type (host program, not rebuilt): the bill events the view sends to plug-ins of this type.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.BizDataEventArgs;

public interface IBillPlugin {
    default void createNewData(BizDataEventArgs e) {
    }

    default void afterLoadData(EventObject e) {
    }
}
