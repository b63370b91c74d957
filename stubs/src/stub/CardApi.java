package stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in's endpoints for bank cards and feedback.
 */
class CardApi {

    static void register(StubServer server) {
        // the user's cards, each {"0": bank, "1": card name, "2": card type, blank_img (where it has one), cardno}; "" for none
        server.api("selectCard", p -> {
            JSONObject user = server.user(p);
            if (user == null) {
                return StubServer.relogin();
            }
            JSONArray list = new JSONArray();
            for (JSONObject c : server.cards.getOrDefault(user.getString("uid"), new ArrayList<>())) {
                list.put(new JSONObject().put("0", c.getString("bank")).put("1", c.getString("cardname"))
                        .put("2", c.getString("cardtype")).put("blank_img", c.opt("blank_img")).put("cardno", c.getString("cardno")));
            }
            return StubServer.answer(200, "成功").put("cardno", list.length() == 0 ? "" : list);
        });
        // binds a card: its bank from the seed's prefix table; a card bound already is refused
        server.api("addCard", p -> {
            JSONObject user = server.user(p);
            if (user == null) {
                return StubServer.relogin();
            }
            String cardno = p.optString("cardNo");
            for (List<JSONObject> list : server.cards.values()) {
                for (JSONObject c : list) {
                    if (c.getString("cardno").equals(cardno)) {
                        return StubServer.answer(400, "该银行卡已绑定");
                    }
                }
            }
            JSONArray prefixes = server.seed.getJSONArray("cardprefixes");
            for (int i = 0; i < prefixes.length(); i++) {
                JSONObject prefix = prefixes.getJSONObject(i);
                if (cardno.startsWith(prefix.getString("prefix"))) {
                    JSONObject card = new JSONObject(prefix.toString()).put("cardno", cardno);
                    card.remove("prefix");
                    server.cards.computeIfAbsent(user.getString("uid"), k -> new ArrayList<>()).add(card);
                    return StubServer.answer(200, "绑定成功");
                }
            }
            return StubServer.answer(400, "暂不支持该银行卡");
        });
        server.api("delcard", p -> {
            JSONObject user = server.user(p);
            if (user == null) {
                return StubServer.answer(400, "请重新登录");
            }
            if (server.cards.getOrDefault(user.getString("uid"), new ArrayList<>()).removeIf(c -> c.optString("cardno").equals(p.optString("cardNo")))) {
                return StubServer.answer(200, "删除成功");
            }
            return StubServer.answer(400, "银行卡不存在");
        });
        // keeps the feedback
        server.api("survey", p -> {
            JSONObject user = server.user(p);
            if (user == null) {
                return StubServer.answer(400, "请重新登录");
            }
            server.feedback.add(new JSONObject().put("uid", user.getString("uid")).put("title", p.optString("Title")).put("content", p.getString("Content")));
            return StubServer.answer(200, "反馈成功");
        });
    }
}
