// Stand-in for the platform's BI meta (host program, not rebuilt): the columns a data provider offers, in order.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingMeta {
    private final List<Field> columns = new ArrayList<>();

    public void addColumn(Field column) {
        columns.add(column);
    }

    public List<Field> getColumns() {
        return columns;
    }
}
