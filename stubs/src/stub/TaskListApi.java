package stub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in's endpoints for the task lists (screenTask).
 */
class TaskListApi {

    private static final String[] FIELDS = {"taskid", "title", "content", "money", "address", "type", "paymethod"};

    static void register(StubServer server) {
        // the seed's tasks whose title holds title and whose address names city, of the given screen
        // category if any, in seed order, pages of 10; "" past the last page
        server.api("screenTask", p -> {
            JSONArray tasks = server.seed.getJSONArray("tasks");
            JSONArray found = new JSONArray();
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                if (task.getString("title").contains(p.optString("title")) && task.getString("address").contains(p.optString("city"))
                        && (p.optString("screen").isEmpty() || p.optString("screen").equals(task.getString("screen")))) {
                    found.put(new JSONObject(task, FIELDS));
                }
            }
            JSONArray page = new JSONArray();
            for (int i = (Math.max(p.optInt("page", 1), 1) - 1) * 10; i < found.length() && page.length() < 10; i++) {
                page.put(found.get(i));
            }
            return StubServer.answer(200, "获取成功").put("result", page.length() == 0 ? "" : page);
        });
    }
}
