// Stand-in for the consolidation app's cube server (outside server, not rebuilt): the cells of a model's cube are
// read from olap/<cube number>.csv on the class path (a header of dimension numbers and "value", then one leaf cell
// a line) and queried in process. A member that has members below it (in the model's bcm_* member trees) stands
// for the sum of its leaf members.
package kd.bcm.olap;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class OlapCubeServer {

    /** One answer cell: the member number of each dimension and the value. */
    public static class Cell {
        private final Map<String, String> members;
        private final BigDecimal value;

        Cell(Map<String, String> members, BigDecimal value) {
            this.members = members;
            this.value = value;
        }

        public Map<String, String> getMembers() {
            return members;
        }

        public BigDecimal getValue() {
            return value;
        }

        @Override
        public String toString() {
            return members + "=" + value;
        }
    }

    /**
     * The cells for every combination of the given members (member numbers per dimension number) that has data;
     * a dimension not given keeps the members of the stored cells. Cells come in the order of the data file.
     */
    public static List<Cell> query(String cube, Map<String, ? extends Collection<String>> members) {
        List<String[]> rows = read(cube);
        String[] dims = rows.get(0);
        Map<String, Map<String, Set<String>>> leaves = new HashMap<>();
        members.forEach((dim, numbers) -> leaves.put(dim, leavesOf(cube, dim, numbers)));
        Map<Map<String, String>, BigDecimal> sums = new LinkedHashMap<>();
        for (String[] row : rows.subList(1, rows.size())) {
            List<Map<String, String>> keys = new ArrayList<>();
            keys.add(new LinkedHashMap<>());
            for (int d = 0; d < dims.length - 1; d++) {
                Map<String, Set<String>> wanted = leaves.get(dims[d]);
                List<Map<String, String>> next = new ArrayList<>();
                for (Map<String, String> key : keys) {
                    if (wanted == null) {
                        next.add(with(key, dims[d], row[d]));
                    } else {
                        for (Map.Entry<String, Set<String>> w : wanted.entrySet()) {
                            if (w.getValue().contains(row[d])) {
                                next.add(with(key, dims[d], w.getKey()));
                            }
                        }
                    }
                }
                keys = next;
            }
            BigDecimal value = new BigDecimal(row[dims.length - 1]);
            keys.forEach(k -> sums.merge(k, value, BigDecimal::add));
        }
        List<Cell> cells = new ArrayList<>();
        sums.forEach((k, v) -> cells.add(new Cell(k, v)));
        return cells;
    }

    private static Map<String, String> with(Map<String, String> key, String dim, String member) {
        Map<String, String> m = new LinkedHashMap<>(key);
        m.put(dim, member);
        return m;
    }

    /** Each asked member with the leaf members below it or itself; an unknown member stands for itself. */
    private static Map<String, Set<String>> leavesOf(String cube, String dimNumber, Collection<String> numbers) {
        List<DynamicObject> all = new ArrayList<>();
        for (DynamicObject model : DataStore.get().query("bcm_model", new QFilter("number", "=", cube).toArray())) {
            for (DynamicObject dim : DataStore.get().query("bcm_dimension",
                    new QFilter("model", "=", model.getPkValue()).and("number", "=", dimNumber).toArray())) {
                all.addAll(DataStore.get().query(dim.getString("membermodel"),
                        new QFilter("dimension", "=", dim.getPkValue()).toArray()));
            }
        }
        Map<String, Set<String>> result = new LinkedHashMap<>();
        for (String number : numbers) {
            Set<String> set = new HashSet<>();
            set.add(number);
            all.stream().filter(m -> number.equals(m.getString("number"))).forEach(m -> {
                String path = m.getString("longnumber");
                all.stream().filter(x -> x.getBoolean("isleaf") && (x.getString("longnumber").equals(path)
                        || x.getString("longnumber").startsWith(path + "!"))).forEach(x -> set.add(x.getString("number")));
            });
            result.put(number, set);
        }
        return result;
    }

    private static List<String[]> read(String cube) {
        try (InputStream in = OlapCubeServer.class.getClassLoader().getResourceAsStream("olap/" + cube + ".csv")) {
            if (in == null) {
                throw new IllegalArgumentException("no cube " + cube);
            }
            List<String[]> rows = new ArrayList<>();
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
                if (!line.isBlank()) {
                    rows.add(line.trim().split(","));
                }
            }
            return rows;
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
