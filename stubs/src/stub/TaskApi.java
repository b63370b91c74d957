package stub;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The stand-in's endpoints for a task's details, applying, the real-name gate and favourites.
 */
class TaskApi {

    static void register(StubServer server) {
        server.api("detailsTask", p -> {
            JSONObject user = server.user(p);
            if (user == null) {
                return StubServer.relogin();
            }
            JSONObject task = server.find("tasks", "taskid", p.optString("TaskId"));
            if (task == null) {
                return StubServer.answer(400, "任务不存在");
            }
            String taskid = task.getString("taskid");
            Set<String> applied = applicants(server, taskid);
            String message = "2".equals(task.getString("type")) ? "任务已完成"
                    : applied.contains(user.getString("uid")) ? "汇报任务进度" : "报名申请";
            JSONObject company = server.find("companies", "companyid", task.getString("companyid"));
            return StubServer.answer(200, message)
                    .put("result", task)
                    .put("companyname", new JSONObject().put("companyname", company == null ? "" : company.getString("companyname")))
                    .put("application", String.valueOf(applied.size()))
                    .put("favo", favourites(server, user).contains("1:" + taskid) ? 1 : 2);
        });
        server.api("planTask", p -> {
            JSONObject user = server.user(p);
            if (user == null) {
                return StubServer.relogin();
            }
            return user.optString("name").isEmpty() ? StubServer.answer(400, "请先实名认证") : StubServer.answer(200, "已实名认证");
        });
        server.api("entryTask", p -> {
            JSONObject user = server.user(p);
            if (user == null) {
                return StubServer.relogin();
            }
            JSONObject task = server.find("tasks", "taskid", p.optString("TaskId"));
            if (task == null) {
                return StubServer.answer(400, "任务不存在");
            }
            if (!applicants(server, task.getString("taskid")).add(user.getString("uid"))) {
                return StubServer.answer(400, "您已报名该任务");
            }
            return StubServer.answer(200, "报名成功");
        });
        server.api("collectWeb", p -> {
            JSONObject user = server.user(p);
            if (user == null) {
                return StubServer.relogin();
            }
            if (!p.has("fav_id")) {
                return StubServer.answer(400, "缺少参数fav_id");
            }
            return favourites(server, user).add(p.optString("fav_type") + ":" + p.optString("fav_id"))
                    ? StubServer.answer(200, "收藏成功") : StubServer.answer(400, "已收藏");
        });
        server.api("cancleWeb", p -> {
            JSONObject user = server.user(p);
            if (user == null) {
                return StubServer.relogin();
            }
            if (!p.has("fav_id")) {
                return StubServer.answer(400, "缺少参数fav_id");
            }
            return favourites(server, user).remove(p.optString("fav_type") + ":" + p.optString("fav_id"))
                    ? StubServer.answer(200, "已取消收藏") : StubServer.answer(400, "未收藏");
        });
    }

    private static Set<String> applicants(StubServer server, String taskid) {
        return server.applicants.computeIfAbsent(taskid, k -> new HashSet<>());
    }

    private static Set<String> favourites(StubServer server, JSONObject user) throws Exception {
        return server.favourites.computeIfAbsent(user.getString("uid"), k -> new HashSet<>());
    }
}
