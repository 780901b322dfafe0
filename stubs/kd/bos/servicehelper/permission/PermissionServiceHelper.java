// Stand-in for the platform's permission service (host program, not rebuilt): the granted items of each user come
// from permission/grants.json, {"<userId>": ["<app>/<entity>/<permItemId>", ...]}; "*" grants everything.
package kd.bos.servicehelper.permission;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads the grants resource once, on first check and under the class lock, then answers every
 * check from that cached JSON; a user absent from it holds no permission.
 */
public class PermissionServiceHelper {
    private static JSONObject grants;

    private static synchronized JSONObject grants() {
        if (grants == null) {
            try (InputStream in = PermissionServiceHelper.class.getClassLoader().getResourceAsStream("permission/grants.json")) {
                grants = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return grants;
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        JSONArray items = grants().getJSONArray(String.valueOf(userId));
        return items != null && (items.contains("*") || items.contains(appId + "/" + entityNum + "/" + permItemId));
    }
}
