package stub;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in's endpoints for my tasks, my favourites and recruit posts.
 */
class MineApi {

    static void register(StubServer server) {
        // type 1: the user's applied tasks not complete, with the latest progress reported on them; type 2: the complete ones
        server.api("checktask", p -> {
            JSONObject user = server.user(p);
            if (user == null) {
                return StubServer.relogin();
            }
            String uid = user.getString("uid");
            boolean done = p.optInt("type") == 2;
            JSONArray result = new JSONArray();
            JSONArray tasks = server.seed.getJSONArray("tasks");
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                String taskid = task.getString("taskid");
                if (server.applied(taskid, uid) && done == "2".equals(task.getString("type"))) {
                    String total = "0";
                    for (JSONObject r : server.reports) {
                        JSONObject son = server.find("childtasks", "tasksonid", r.getString("tasksonid"));
                        if (r.getString("uid").equals(uid) && son != null && son.getString("taskid").equals(taskid)) {
                            total = r.getString("upschedule");
                        }
                    }
                    result.put(done ? task : new JSONObject(task.toString()).put("totalrecord", total));
                }
            }
            return StubServer.answer(200, "成功").put("result", result);
        });
        // fav_type 1: favourite tasks; 2: favourite recruit posts
        server.api("mycollect", p -> {
            JSONObject user = server.user(p);
            if (user == null) {
                return StubServer.relogin();
            }
            Set<String> favourites = server.favourites.getOrDefault(user.getString("uid"), new HashSet<>());
            boolean tasks = p.optInt("fav_type") == 1;
            JSONArray list = server.seed.getJSONArray(tasks ? "tasks" : "recruits");
            JSONArray result = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                if (favourites.contains(tasks ? "1:" + item.getString("taskid") : "2:" + item.getString("id"))) {
                    result.put(tasks ? item : recruit(server, item));
                }
            }
            return StubServer.answer(200, "成功").put("result", result);
        });
        server.api("detailsRecruit", p -> {
            if (server.user(p) == null) {
                return StubServer.relogin();
            }
            JSONObject recruit = server.find("recruits", "id", p.optString("id"));
            return recruit == null ? StubServer.answer(400, "招聘信息不存在")
                    : StubServer.answer(200, "成功").put("result", recruit(server, recruit));
        });
    }

    /** the post with its company's name */
    private static JSONObject recruit(StubServer server, JSONObject recruit) throws Exception {
        JSONObject company = server.find("companies", "companyid", recruit.getString("companyid"));
        return new JSONObject(recruit.toString()).put("companyname", company == null ? "" : company.getString("companyname"));
    }
}
