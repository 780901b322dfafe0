// Stand-in for the consolidation app's cube server (outside server, not rebuilt): the cells of a model are read from
// olap/<model number>.csv on the class path (one column per dimension, then "value"); a query names members per
// dimension and gets one cell per combination of the asked members that has data, each value the sum of the data
// cells at that member or below it in the dimension's member tree (bcm_* member records). Dimensions not asked
// keep the members of the data cells.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class CubeServer {
    public static final String VALUE = "value";

    public static List<Map<String, Object>> query(String cube, Map<String, ? extends Collection<String>> members) {
        Map<List<String>, Map<String, Object>> result = new LinkedHashMap<>();
        List<String[]> lines = read(cube);
        if (lines.isEmpty()) {
            return new ArrayList<>();
        }
        String[] dims = Arrays.copyOf(lines.get(0), lines.get(0).length - 1);
        Map<String, Map<String, List<String>>> paths = new HashMap<>();
        for (String dim : dims) {
            if (members.get(dim) != null && !members.get(dim).isEmpty()) {
                paths.put(dim, memberPaths(cube, dim));
            }
        }
        for (String[] line : lines.subList(1, lines.size())) {
            List<List<String>> matches = new ArrayList<>();
            matches.add(new ArrayList<>());
            for (int i = 0; i < dims.length && !matches.isEmpty(); i++) {
                Collection<String> asked = members.get(dims[i]);
                List<String> hits = new ArrayList<>();
                if (asked == null || asked.isEmpty()) {
                    hits.add(line[i]);
                } else {
                    List<String> path = paths.get(dims[i]).getOrDefault(line[i], List.of(line[i]));
                    asked.stream().filter(path::contains).forEach(hits::add);
                }
                List<List<String>> next = new ArrayList<>();
                for (List<String> m : matches) {
                    for (String hit : hits) {
                        List<String> more = new ArrayList<>(m);
                        more.add(hit);
                        next.add(more);
                    }
                }
                matches = next;
            }
            BigDecimal value = new BigDecimal(line[dims.length]);
            for (List<String> key : matches) {
                Map<String, Object> cell = result.computeIfAbsent(key, k -> {
                    Map<String, Object> c = new LinkedHashMap<>();
                    for (int i = 0; i < dims.length; i++) {
                        c.put(dims[i], k.get(i));
                    }
                    c.put(VALUE, BigDecimal.ZERO);
                    return c;
                });
                cell.put(VALUE, ((BigDecimal) cell.get(VALUE)).add(value));
            }
        }
        return new ArrayList<>(result.values());
    }

    private static List<String[]> read(String cube) {
        List<String[]> lines = new ArrayList<>();
        InputStream in = CubeServer.class.getClassLoader().getResourceAsStream("olap/" + cube + ".csv");
        if (in == null) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!line.isBlank()) {
                    lines.add(line.split(",", -1));
                }
            }
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return lines;
    }

    /** Each member of the dimension with the member numbers on its path from the root, itself included. */
    private static Map<String, List<String>> memberPaths(String cube, String dim) {
        Map<String, List<String>> paths = new HashMap<>();
        DataStore store = DataStore.get();
        for (DynamicObject model : store.query("bcm_model", new QFilter("number", "=", cube).toArray())) {
            for (DynamicObject d : store.query("bcm_dimension", new QFilter("model", "=", model.getPkValue())
                    .and("number", "=", dim).toArray())) {
                for (DynamicObject m : store.query(d.getString("membermodel"),
                        new QFilter("dimension", "=", d.getPkValue()).toArray())) {
                    paths.put(m.getString("number"), Arrays.asList(m.getString("longnumber").split("!")));
                }
            }
        }
        return paths;
    }
}
