package stub;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in's endpoints for child tasks, progress reports and their history.
 */
class ReportApi {

    static void register(StubServer server) {
        // a task's child tasks, each with the student's last progress and its pictures
        server.api("sonTask", p -> {
            JSONObject user = server.user(p);
            if (user == null) {
                return StubServer.relogin();
            }
            String uid = user.getString("uid");
            if (!server.applied(p.optString("taskid"), uid)) {
                return StubServer.answer(400, "您未报名该任务");
            }
            JSONArray result = new JSONArray();
            JSONArray sons = server.seed.getJSONArray("childtasks");
            for (int i = 0; i < sons.length(); i++) {
                JSONObject son = sons.getJSONObject(i);
                if (son.getString("taskid").equals(p.optString("taskid"))) {
                    JSONObject last = null;
                    for (JSONObject r : server.reports) {
                        if (r.getString("uid").equals(uid) && r.getString("tasksonid").equals(son.getString("tasksonid"))) {
                            last = r;
                        }
                    }
                    result.put(new JSONObject(son.toString())
                            .put("upschedule", last == null ? "0" : last.getString("upschedule"))
                            .put("upimg", last == null ? "" : last.optString("upimg")));
                }
            }
            return StubServer.answer(200, "成功").put("result", result);
        });
        // saves a report: the child task's progress, stamped with the server's time
        server.api("upTask", p -> {
            JSONObject user = server.user(p);
            if (user == null) {
                return StubServer.relogin();
            }
            JSONObject son = server.find("childtasks", "tasksonid", p.optString("tasksonid"));
            if (son == null) {
                return StubServer.answer(400, "子任务不存在");
            }
            if (!server.applied(son.getString("taskid"), user.getString("uid"))) {
                return StubServer.answer(400, "您未报名该任务");
            }
            server.reports.add(new JSONObject().put("uid", user.getString("uid")).put("tasksonid", son.getString("tasksonid"))
                    .put("upschedule", String.valueOf(p.getInt("upschedule"))).put("upimg", "")
                    .put("addtime", String.valueOf(System.currentTimeMillis() / 1000)));
            return StubServer.answer(200, "保存成功");
        });
        // that student's reports on a child task, newest first
        server.api("storyplan", p -> {
            if (server.user(p) == null) {
                return StubServer.relogin();
            }
            JSONObject stu = server.users.get(p.optString("stuid"));
            JSONObject son = server.find("childtasks", "tasksonid", p.optString("tasksonid"));
            if (stu == null || son == null) {
                return StubServer.answer(400, "参数错误");
            }
            JSONArray result = new JSONArray();
            for (int i = server.reports.size() - 1; i >= 0; i--) {
                JSONObject r = server.reports.get(i);
                if (r.getString("uid").equals(stu.getString("uid")) && r.getString("tasksonid").equals(son.getString("tasksonid"))) {
                    result.put(new JSONObject().put("tasktitle", son.getString("tasktitle")).put("money", son.getString("money"))
                            .put("taskcontent", son.getString("taskcontent")).put("upschedule", r.getString("upschedule"))
                            .put("upimg", r.optString("upimg")).put("addtime", r.getString("addtime")));
                }
            }
            return StubServer.answer(200, "成功").put("result", result)
                    .put("stu", new JSONObject().put("name", stu.optString("name")).put("idimg", "/portrait/student.png"));
        });
    }
}
