// Stand-in for the sibling framework's BI page reader builder (outside code, not to be had here). The reader it
// builds puts each row's values at the positions of the start parameter's BI fields and, since the rows come
// ordered by the order fields and newest version first, keeps only the first row of each order-field key.
package kd.data.disf.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.data.disf.qing.IDataQingDataProviderCacheParam;

public class IDataSetRowDataPageReaderBuilder {
    private final int pageSize;
    private final IDataQingDataProviderCacheParam cacheParam;

    public IDataSetRowDataPageReaderBuilder(int pageSize, IDataQingDataProviderCacheParam cacheParam) {
        this.pageSize = pageSize;
        this.cacheParam = cacheParam;
    }

    public IDataSetRowDataPageReader build() {
        return new KeyedPageReader(pageSize, cacheParam.getQingAPITableBuilder().buildIndexMap(),
                cacheParam.getFactTableOrderFields());
    }

    private static final class KeyedPageReader implements IDataSetRowDataPageReader {
        private final int pageSize;
        private final Map<String, Integer> indexMap;
        private final String[] keyFields;
        private final List<Object[]> values = new ArrayList<>();
        private String lastKey;

        private KeyedPageReader(int pageSize, Map<String, Integer> indexMap, String[] keyFields) {
            this.pageSize = pageSize;
            this.indexMap = indexMap;
            this.keyFields = keyFields;
        }

        @Override
        public int fetchFromDataRow(Row row) {
            StringBuilder key = new StringBuilder();
            for (String field : keyFields) {
                key.append(row.get(field)).append('\u0001');
            }
            if (key.toString().equals(lastKey)) {
                // an older version of the row just taken: used up, it never fills the page
                return Math.min(values.size(), pageSize - 1);
            }
            if (values.size() >= pageSize) {
                return pageSize;
            }
            lastKey = key.toString();
            Object[] v = new Object[indexMap.size()];
            indexMap.forEach((field, i) -> v[i] = row.get(field));
            values.add(v);
            return values.size() - 1;
        }

        @Override
        public List<Object[]> getPageValues() {
            return values;
        }

        @Override
        public List<Object[]> flush() {
            return values;
        }
    }
}
